package com.welriria.apis;

import android.view.View;

/**
 * The web page's buttons: kind 0 goes forward, kind 1 goes back, kind 2 (done, shown only when
 * the page is a dialog) closes the page.
 */
public final class WebButtonListener implements View.OnClickListener {
    public final WebViewController controller;
    public final int kind;

    public WebButtonListener(WebViewController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                controller.wView.goForward();
                break;
            case 1:
                controller.wView.goBack();
                break;
            default:
                controller.dismiss();
                break;
        }
    }
}
