/*
 * Stand-in for Sceneform's Renderable (Sceneform, a renderer, is not served here). Called members
 * only.
 */
package com.google.ar.sceneform.rendering;

public class Renderable {
}
