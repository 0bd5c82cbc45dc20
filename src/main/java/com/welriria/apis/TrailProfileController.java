/*
 * Single-section list of a trail profile's attributes. onCreate keeps only the keys of ROW_KEYS
 * that the profile fills in, and each row uses its own view type so holderForType can map it back
 * to a key. The description row, the slope row and every other row each get their own holder type.
 * Tapping any row opens a map screen for the profile.
 */
package com.welriria.apis;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import data.Attribute;
import data.DataMap;
import data.StringAttribute;

public final class TrailProfileController extends GroupedListController {
	
// ==============================================================
// model
	
	public static final String[] ROW_KEYS = { "hasPath", "hf_slope", "he_difficulty", "ha_elevation", "hb_verticalRise", "hc_miles", "hd_minutes", "hz_description", null };

	public final ArrayList<String> visibleRowKeys = new ArrayList<String>(6);
	public final DataMap profile;
	public boolean loaded;
	
	public TrailProfileController(DataMap profile) {
		super();
		this.profile = profile;
	}
	
	public final int numberOfSections() {
		return 1;
	}

	public final int numberOfRowsInSection(int section) {
		return visibleRowKeys.size();
	}
	
	public final int viewTypeAt(IndexPath r) {
		// The view type is the row index, so each row gets its own holder, built from the key at
		// that index.
		return r.row;
	}

	public final BaseCellViewHolder holderForType(int type) {
		// For example, visible keys [hasPath, hc_miles, hz_description] make type 2 a
		// DescriptionCellHolder and types 0 and 1 SummaryRowHolders.
		String key = visibleRowKeys.get(type);
		if (key.equals("hz_description")) {
			return new DescriptionCellHolder(this, 3);
		}
		if (key.equals("hf_slope")) {
			return new LiftCellHolder(this, 4);
		}
		else {
			return new SummaryRowHolder(this, 4);
		}
	}
      
    // ==========================================================================
    // Activity lifecycle
    //

	public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	for (int i = 0; true; ++i) {
    		String key = ROW_KEYS[i];
    		if (key == null) {
    			break;
    		}
    		
    		Attribute datum = profile.get(key);
			// A key is shown when its attribute exists and, for string attributes, is non-empty.
			if (datum != null && (!(datum instanceof StringAttribute) || !datum.toString().isEmpty())) {
				visibleRowKeys.add(ROW_KEYS[i]);
			}
    	}
	}

	// ==========================================================================
    // selection

    public final void tappedAt(IndexPath r) {
    	// Every row leads to the same screen: a map for this profile in mode 1, titled with the
    	// profile's name.
    	Fragment mvc = MapScrollViewController.newInstance(profile, 1);
    	mvc.getArguments().putString("pageTitle", profile.getString("name"));
    	Navigator.push(mvc);
    }
}
