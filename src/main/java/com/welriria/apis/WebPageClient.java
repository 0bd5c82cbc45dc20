package com.welriria.apis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web page's own client (kind 1): web and bundled pages load in the page; other schemes
 * (mailto:, tel:, geo:, market:, ...) are handed to the app that takes them. The back and
 * forward buttons follow the page's history.
 */
public final class WebPageClient extends WebViewClient {
    public final WebViewController controller;
    public final int kind;

    public WebPageClient(WebViewController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("data")) {
            return false;
        }
        try {
            controller.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        updateButtons(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        updateButtons(view);
    }

    private void updateButtons(WebView view) {
        if (controller.bButton == null) return;
        controller.bButton.setEnabled(view.canGoBack());
        controller.fButton.setEnabled(view.canGoForward());
    }
}
