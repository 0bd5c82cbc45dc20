/*
 * Stand-in for the gesture library's two-finger drag (the library is not to be had here): i is
 * the fingers' movement since the last event, with y growing upward. Called members only.
 */
package ja;

public final class c_2 extends a_2 {
    public final ga.c_2 i;

    public c_2(ga.c_2 i) {
        this.i = i;
    }
}
