/*
 * Tab selection handler shared by two screens. Mode 0 stores the tab index on a PushViewController
 * and rebuilds its adapter. Any other mode sets a ProfileDialogFragment's display mode from the
 * tab index and refreshes its fields.
 */
package com.welriria.apis;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
	
	public final int mode;
	public final Fragment target;
	
	public TabSelectionListener(Fragment target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onTabReselected(TabLayout.Tab tab) {
        // Only mode 0 treats a reselected tab as a new selection and rebuilds again; other modes
        // ignore it.
        switch(mode) {
        case 0:
        	onTabSelected(tab);
        	break;
        }
    }
	
	@Override
	public final void onTabSelected(TabLayout.Tab tab) {
		switch(mode) {
		case 0:
			PushViewController ctrl = (PushViewController) target;
			ctrl.activeTabIndex = tab.getPosition();
			ctrl.resetAdapter();
			break;
			
		default:
			ProfileDialogFragment pctrl = (ProfileDialogFragment) target;
			pctrl.displayMode = tab.getPosition();
			pctrl.updateMode();
		}
    }
	
	@Override
	public final void onTabUnselected(TabLayout.Tab tab) {
	}
	
}
