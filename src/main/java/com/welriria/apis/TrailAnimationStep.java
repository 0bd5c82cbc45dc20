/*
 * Applies a gesture to a TrailMapView: kind 0 moves the map's offsets and any other kind moves its
 * origin, each by the gesture's translation scaled by progress, followed by a redraw. The boolean
 * override accepts an event only while the target is its container's active view, with the same
 * test for both kinds. Another override posts an UpdateRunnable on the main looper, tagged 1 for
 * kind 0 and 2 otherwise.
 */
package com.welriria.apis;

import android.os.Handler;
import android.os.Looper;

import model.PanGesture;

public final class TrailAnimationStep extends ja.b_2 {

    public TrailMapView target;
    public final int kind;
    /**
     * Multiplies each translation, so a value of 0 leaves the map still.
     */
    public float progress;

    public TrailAnimationStep(TrailMapView c, ja.d_2 e, int kind) {super(c,e); this.target = c; this.kind = kind;}

    @Override public final boolean a(ja.a_2 event) { switch (kind) {
    case 0: {
        final TrailMapView view = this.target;
        return view.container.activeView == view;
    }
    default: {
        final TrailMapView view = this.target;
        return view.container.activeView == view;
    }
    }}

    @Override public final void c() { switch (kind) {
    case 0: {
        g();
        new Handler(Looper.getMainLooper()).postDelayed(new UpdateRunnable(this, 1), 0L);
        break;
    }
    default: {
        g();
        new Handler(Looper.getMainLooper()).postDelayed(new UpdateRunnable(this, 2), 0L);
        break;
    }
    }}

    @Override public final void d(ja.a_2 event) { switch (kind) {
    case 0: {
        final PanGesture gesture = (PanGesture)event;
        final TrailMapView view = this.target;
        view.offsetX += gesture.translation.a * progress;
        // Y is subtracted for offsets but added for the origin below. A translation of (10, 4) at
        // progress 0.5 moves offsetX by +5 and offsetY by −2.
        view.offsetY -= gesture.translation.b * progress;
        TrailMapView.redraw(view);
        break;
    }
    default: {
        final ja.c_2 gesture = (ja.c_2)event;
        final double dy = gesture.i.b * progress;
        final double dx = gesture.i.a * progress;
        final TrailMapView view = this.target;
        view.originY += dy; view.originX += dx;
        TrailMapView.redraw(view);
        break;
    }
    }}

    @Override public final void e(ja.a_2 event) {}
}
