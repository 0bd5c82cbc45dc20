package com.welriria.apis;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the list rows that show HTML. Kind 0 serves TextRowHolder's text rows, whose
 * WebView is only as large as the text: a link tapped in it opens in the browser, not in the row.
 */
public final class RowWebViewClient extends WebViewClient {
    public final Object target;
    public final int kind;

    public RowWebViewClient(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        return true;
    }
}
