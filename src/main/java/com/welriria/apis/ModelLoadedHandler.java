/*
 * Attaches each loaded model to the fragment's scene through a fresh Node, which keeps its default
 * position at the scene's origin.
 */
package com.welriria.apis;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;

import java.util.function.Consumer;

/**
 * Puts the loaded 3D map model into its TrackMapFragment's scene.
 */
public final class ModelLoadedHandler implements Consumer<ModelRenderable> {
    public final TrackMapFragment fragment;

    public ModelLoadedHandler(TrackMapFragment fragment) { this.fragment = fragment; }

    @Override
    public void accept(ModelRenderable renderable) {
        Node node = new Node();
        node.setRenderable(renderable);
        // The fragment's sceneView must already exist when loading completes, because it is read
        // only here.
        node.setParent(fragment.sceneView.getScene());
    }
}
