/*
 * Stand-in for the gesture library's recognizer (the library is not to be had here): it turns a
 * view's touches into gestures and hands each to the first of its controllers that takes it. With
 * one finger it makes pans (model.PanGesture), with two drags (ja.c_2); movements have y
 * growing upward, as the library measures them. Called members only.
 */
package ja;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class d_2 {
    public final int fingers;
    private final ArrayList<b_2> controllers = new ArrayList<>();
    private b_2 active;
    private float lastX, lastY;

    public d_2(int fingers) {
        this.fingers = fingers;
    }

    void add(b_2 controller) {
        controllers.add(controller);
    }

    void release(b_2 controller) {
        if (active == controller) active = null;
    }

    /** Feeds one of the view's touch events. */
    public void onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int p = 0; p < count; p++) {
            x += event.getX(p) / count;
            y += event.getY(p) / count;
        }
        if (active != null) {
            if (action == MotionEvent.ACTION_MOVE && count == fingers) {
                a_2 gesture = gesture(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                active.d(gesture);
            } else if (action != MotionEvent.ACTION_MOVE) {
                active.c();
            }
        } else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && count == fingers) {
            lastX = x;
            lastY = y;
            a_2 gesture = gesture(0, 0);
            for (b_2 controller : controllers) {
                if (controller.a(gesture)) {
                    active = controller;
                    controller.e(gesture);
                    break;
                }
            }
        }
    }

    private a_2 gesture(float dx, float dy) {
        if (fingers == 1) return new model.PanGesture(new ga.c_2(dx, -dy));
        return new c_2(new ga.c_2(dx, -dy));
    }
}
