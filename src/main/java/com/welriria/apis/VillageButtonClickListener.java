/*
 * Handles taps on the village map's contact set buttons. It marks the tapped button selected and
 * clears the others, saves the matching contacts entry under "RT-VillageMapContactSet", then has
 * the controller rebuild its contact display and redraw the map.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.Button;

import app.account.AppPrefs;

import java.util.ArrayList;

public final class VillageButtonClickListener implements View.OnClickListener {
    public final VillageScrollViewController controller;
    public final View rootView;
    public final ArrayList contacts;

    public VillageButtonClickListener(VillageScrollViewController controller, View rootView, ArrayList contacts) {
        this.controller = controller;
        this.rootView = rootView;
        this.contacts = contacts;
    }

    @Override
    public final void onClick(View v) {
        // i pairs each button id with the contacts entry at the same position, so contacts must
        // hold a String, in buttonIds() order, for every button up to the one tapped.
        int i = 0;
        for (int id : VillageScrollViewController.buttonIds()) {
            Button button = rootView.findViewById(id);
            // Matching is by id; a view that is none of these buttons deselects them all and saves
            // nothing.
            if (button.getId() == v.getId()) {
                button.setSelected(true);
                AppPrefs.putString("RT-VillageMapContactSet", (String) contacts.get(i));
            } else {
                button.setSelected(false);
            }
            i++;
        }
        controller.configureContactDisplay();
        controller.mapView.invalidate();
    }
}
