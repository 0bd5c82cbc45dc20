/*
 * Stand-in for Sceneform's SceneView (Sceneform, a renderer, is not served here). A plain surface
 * that keeps its scene and renderer and draws nothing. Called members only.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends SurfaceView {
    private final Scene scene = new Scene();
    private final Renderer renderer = new Renderer();
    /** Whether the view is between resume and pause, and whether it has been destroyed. */
    public boolean resumed, destroyed;

    public SceneView(Context context) { super(context); }
    public SceneView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Scene getScene() { return scene; }
    public Renderer getRenderer() { return renderer; }

    public void resume() throws CameraNotAvailableException { resumed = true; }
    public void pause() { resumed = false; }
    public void destroy() { destroyed = true; }
}
