/*
 * Stand-in for Sceneform's HitTestResult (Sceneform, a renderer, is not served here). Called
 * members only.
 */
package com.google.ar.sceneform;

public class HitTestResult {
}
