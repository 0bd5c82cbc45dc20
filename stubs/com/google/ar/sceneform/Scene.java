/*
 * Stand-in for Sceneform's Scene (Sceneform, a renderer, is not served here): keeps its nodes,
 * its camera and its touch listener. Called members only.
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    public interface OnTouchListener {
        boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final Camera camera = new Camera();
    private final List<Node> children = new ArrayList<>();
    private OnTouchListener onTouchListener;

    public Camera getCamera() { return camera; }
    public List<Node> getChildren() { return children; }
    public void addChild(Node node) { node.setParent(this); }
    public void setOnTouchListener(OnTouchListener listener) { onTouchListener = listener; }
    public OnTouchListener getOnTouchListener() { return onTouchListener; }

    void attach(Node node) { if (!children.contains(node)) children.add(node); }
    void detach(Node node) { children.remove(node); }
}
