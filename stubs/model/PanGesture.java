/*
 * Stand-in for the gesture library's one-finger pan (the library is not to be had here): how far
 * the finger moved since the last event, with y growing upward. Called members only.
 */
package model;

public final class PanGesture extends ja.a_2 {
    public final ga.c_2 translation;

    public PanGesture(ga.c_2 translation) {
        this.translation = translation;
    }
}
