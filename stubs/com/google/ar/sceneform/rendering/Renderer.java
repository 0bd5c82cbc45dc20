/*
 * Stand-in for Sceneform's Renderer (Sceneform, a renderer, is not served here): keeps the clear
 * colour and draws nothing. Called members only.
 */
package com.google.ar.sceneform.rendering;

public class Renderer {
    private Color clearColor = new Color(0);

    public void setClearColor(Color color) { clearColor = color; }
    public Color getClearColor() { return clearColor; }
}
