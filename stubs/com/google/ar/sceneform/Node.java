/*
 * Stand-in for Sceneform's Node (Sceneform, a renderer, is not served here): a renderable with a
 * place and scale in the scene. Called members only.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node {
    private Scene parent;
    private Renderable renderable;
    private Vector3 localPosition = new Vector3(), localScale = new Vector3(1, 1, 1);

    public void setParent(Scene scene) {
        if (parent != null) parent.detach(this);
        parent = scene;
        if (scene != null) scene.attach(this);
    }
    public Scene getScene() { return parent; }

    public void setRenderable(Renderable renderable) { this.renderable = renderable; }
    public Renderable getRenderable() { return renderable; }

    public void setLocalPosition(Vector3 position) { localPosition = new Vector3(position); }
    public Vector3 getLocalPosition() { return new Vector3(localPosition); }
    public void setLocalScale(Vector3 scale) { localScale = new Vector3(scale); }
    public Vector3 getLocalScale() { return new Vector3(localScale); }
}
