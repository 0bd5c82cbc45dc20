/*
 * Row holder for a label with a switch, inflated from listrow_switch; the holder listens to its
 * own switch, so subclasses supply onCheckedChanged to react to each toggle.
 */
package com.welriria.apis;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.SNT.R;

public abstract class SwitchRowHolder extends BaseCellViewHolder
	implements CompoundButton.OnCheckedChangeListener {

	public final TextView labelView;
	public final SwitchCompat switchView;

	// region CREATION

	public SwitchRowHolder(GroupedListController adapter) {
		super(adapter, adapter.vInflater.inflate(R.layout.listrow_switch,
			adapter.recyclerView, false));

		labelView = itemView.findViewById(R.id.switchText);
		switchView = itemView.findViewById(R.id.switchButton);
		switchView.setOnCheckedChangeListener(this);
		setItemEnabled(false);
	}

	//endregion
}
