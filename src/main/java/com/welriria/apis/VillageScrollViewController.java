package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.welriria.SNT.R;

import java.util.ArrayList;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.ContactsSync;
import data.DataList;
import data.DataMap;
import data.StringAttribute;

/**
 * The village map, with a button for each of the resort's contact sets ("villageContactSets", tags
 * of the directory's groups): the chosen group's contacts show on the map.
 */
public class VillageScrollViewController extends MapScrollViewController {

    private static final int[] BUTTON_IDS = { R.id.villageButton1, R.id.villageButton2, R.id.villageButton3, R.id.villageButton4 };

    public static int[] buttonIds() {
        return BUTTON_IDS;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragview_village;
    }

    @Override
    protected String mapKey() {
        return "villageMap";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ArrayList<String> sets = new ArrayList<>();
        for (Object set : AppContext.resort.getResort().getList("villageContactSets").items) sets.add(set.toString());
        // The first set is shown until one is chosen.
        if (AppPrefs.getString("RT-VillageMapContactSet") == null && !sets.isEmpty()) AppPrefs.putString("RT-VillageMapContactSet", sets.get(0));
        String chosen = AppPrefs.getString("RT-VillageMapContactSet");
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            Button button = v.findViewById(BUTTON_IDS[i]);
            if (i < sets.size()) {
                button.setText(sets.get(i));
                button.setSelected(sets.get(i).equals(chosen));
                button.setOnClickListener(new VillageButtonClickListener(this, v, sets));
            } else {
                button.setVisibility(View.GONE);
            }
        }
        configureContactDisplay();
        return v;
    }

    /** The directory's contacts are marked again when it changes (its first arrival too). */
    @Override
    public void dataUpdated() {
        configureContactDisplay();
        super.dataUpdated();
    }

    /** Marks the contacts of the directory's group tagged with the chosen set that have a "latitude" and "longitude". */
    public void configureContactDisplay() {
        mapView.markers.clear();
        mapView.markerNames.clear();
        DataList groups = ContactsSync.shared().groupsForTags(new DataList(new StringAttribute(String.valueOf(AppPrefs.getString("RT-VillageMapContactSet")))), "latitude");
        if (groups == null) return;
        for (Object group : groups.items) {
            for (Object item : ((DataMap) group).getList("contacts").items) {
                DataMap contact = (DataMap) item;
                mapView.markers.add(mapView.project(contact.getNumber("latitude"), contact.getNumber("longitude")));
                mapView.markerNames.add(contact.getString("name"));
            }
        }
    }
}
