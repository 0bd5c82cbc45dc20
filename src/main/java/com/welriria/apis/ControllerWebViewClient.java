package com.welriria.apis;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of a window a page opens (kind 1): the window is never shown on its own, so the page it
 * asks for is loaded in the controller's web view, where back returns from it.
 */
public final class ControllerWebViewClient extends WebViewClient {
    public final WebViewController controller;
    public final int kind;

    public ControllerWebViewClient(WebViewController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        controller.wView.loadUrl(url);
        return true;
    }
}
