/*
 * Stand-in for Sceneform's Color (Sceneform, a renderer, is not served here). Called members
 * only.
 */
package com.google.ar.sceneform.rendering;

public class Color {
    public float r, g, b, a;

    /** From an Android colour int (ARGB). */
    public Color(int argb) {
        a = (argb >>> 24) / 255f;
        r = ((argb >> 16) & 0xff) / 255f;
        g = ((argb >> 8) & 0xff) / 255f;
        b = (argb & 0xff) / 255f;
    }
}
