/*
 * Stand-in for the gesture library's base gesture (the library is not to be had here): what a
 * recognizer (ja.d_2) hands its controllers (ja.b_2). Called members only.
 */
package ja;

public abstract class a_2 {
}
