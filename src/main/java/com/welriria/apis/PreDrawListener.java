package com.welriria.apis;

import android.view.ViewTreeObserver;

/**
 * Runs once, just before the first draw, when the layout's sizes are known. Kind 1 stretches a
 * link list's rows to fill its view (WebListViewController.computeHeightScale), skipping that
 * draw when the rows change.
 */
public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final Object target;
    public final int kind;

    public PreDrawListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onPreDraw() {
        switch (kind) {
            case 1: {
                WebListViewController controller = (WebListViewController) target;
                controller.mView.getViewTreeObserver().removeOnPreDrawListener(this);
                return controller.computeHeightScale();
            }
            default:
                return true;
        }
    }
}
