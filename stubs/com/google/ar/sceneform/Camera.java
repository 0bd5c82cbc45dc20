/*
 * Stand-in for Sceneform's Camera (Sceneform, a renderer, is not served here): only its place in
 * the scene. Called members only.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class Camera {
    private Vector3 worldPosition = new Vector3();

    public void setWorldPosition(Vector3 position) { worldPosition = new Vector3(position); }
    public Vector3 getWorldPosition() { return new Vector3(worldPosition); }
}
