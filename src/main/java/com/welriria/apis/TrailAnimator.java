package com.welriria.apis;

/**
 * Settles the trail map after a gesture or a new path: the image is brought back to cover the
 * view wherever it is large enough to.
 */
public final class TrailAnimator {

    public static void advance(TrailMapView view) {
        float x = view.offsetX + view.originX, y = view.offsetY - view.originY;
        float minX = Math.min(0, view.getWidth() - view.imageWidth()), minY = Math.min(0, view.getHeight() - view.imageHeight());
        view.offsetX += Math.max(minX, Math.min(0, x)) - x;
        view.offsetY += Math.max(minY, Math.min(0, y)) - y;
        TrailMapView.redraw(view);
    }
}
