/*
 * Lets pages in the controller's web view open new windows by making a fresh WebView and handing
 * it back through the platform's transport message.
 */
package com.welriria.apis;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebWindowChromeClient extends WebChromeClient {
    public final WebViewController controller;

    public WebWindowChromeClient(WebViewController viewController) {
        controller = viewController;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(controller.getContext());
        newWebView.getSettings().setJavaScriptEnabled(true);
        // The new view shares this client, so it can itself open further windows, and uses a
        // ControllerWebViewClient of kind 1 for its page loads.
        newWebView.setWebChromeClient(this);
        newWebView.setWebViewClient(new ControllerWebViewClient(controller, 1));
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The message carries the WebViewTransport; setting the view and sending the message
        // completes the window, and returning true tells WebView that one was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

}
