/*
 * Robolectric test that a SpinnerFragment shows its message text, and hides the message view when
 * the message is empty or null.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welriria.SNT.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpinnerFragmentTest {

    private TextView messageOf(String message) {
        // Each call builds a new activity and fragment, so the three cases do not share state.
        // commitNow creates the view at once, so requireView does not throw.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SpinnerFragment fragment = new SpinnerFragment();
        fragment.message = message;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView().findViewById(R.id.spinnerMessage);
    }

    @Test
    public void showsTheMessageAndHidesAnEmptyOne() {
        TextView shown = messageOf("Loading");
        assertEquals("Loading", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, messageOf("").getVisibility());
        assertEquals(View.GONE, messageOf(null).getVisibility());
    }
}
