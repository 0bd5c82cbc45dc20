package com.welriria.apis;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

/**
 * Keeps the 3D map in view when the scene's size changes: the camera backs off so the map, one
 * unit wide, fits the narrower side.
 */
public final class SceneLayoutListener implements View.OnLayoutChangeListener {
    public final TrackMapFragment fragment;

    public SceneLayoutListener(TrackMapFragment fragment) { this.fragment = fragment; }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0 || (width == oldRight - oldLeft && height == oldBottom - oldTop)) return;
        float distance = width < height ? (float) height / width : 1f;
        fragment.sceneView.getScene().getCamera().setWorldPosition(new Vector3(0f, 0f, distance));
    }
}
