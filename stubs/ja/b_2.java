/*
 * Stand-in for the gesture library's gesture controller (the library is not to be had here): it
 * joins its recognizer, takes or declines each gesture that begins (a), hears it begin (e), move
 * (d) and end (c), and lets it go (g). Called members only.
 */
package ja;

import android.view.View;

public abstract class b_2 {
    public final View view;
    public final d_2 recognizer;

    public b_2(View view, d_2 recognizer) {
        this.view = view;
        this.recognizer = recognizer;
        recognizer.add(this);
    }

    public abstract boolean a(a_2 gesture);

    public abstract void e(a_2 gesture);

    public abstract void d(a_2 gesture);

    public abstract void c();

    public final void g() {
        recognizer.release(this);
    }
}
