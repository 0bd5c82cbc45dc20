/*
 * Fragment showing a progress layout with an optional message line below it.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.SNT.R;

public class SpinnerFragment extends Fragment {
    /**
     * Read only in onCreateView, so it must be set before the view is created; later changes show
     * only after the view is rebuilt.
     */
    public String message;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_spinner, container, false);
        TextView messageView = view.findViewById(R.id.spinnerMessage);
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        } else {
            // A null or empty message hides the text with GONE, so it also takes no space.
            messageView.setVisibility(View.GONE);
        }
        setHasOptionsMenu(false);
        return view;
    }

}
