/*
 * Stand-in for the gesture library's one-finger pan (the library is not to be had here): where
 * the finger is and how far it moved since the last event, with y growing upward from the view's
 * bottom. Called members only.
 */
package model;

public final class PanGesture extends ja.a_2 {
    public final ga.c_2 location, translation;

    public PanGesture(ga.c_2 location, ga.c_2 translation) {
        this.location = location;
        this.translation = translation;
    }
}
