/*
 * Stand-in for the gesture library's two-dimensional vector (the library is not to be had here):
 * a is x and b is y. Called members only.
 */
package ga;

public final class c_2 {
    public final float a, b;

    public c_2(float a, float b) {
        this.a = a;
        this.b = b;
    }
}
