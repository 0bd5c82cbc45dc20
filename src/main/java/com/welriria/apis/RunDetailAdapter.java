/*
 * Feeds a single-choice list of a run's values into a ListView: row n shows the entry keyed by the
 * string n in the "values" map, and its checkbox is ticked only when the map's "state" equals n.
 */
package com.welriria.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.welriria.SNT.R;

import data.DataMap;

@SuppressWarnings("ConstantConditions")
public final class RunDetailAdapter extends BaseAdapter {
	
	public final LayoutInflater inflater;
	public final ListDialogFragment owner;
	public final DataMap runData;
	
	public RunDetailAdapter(ListDialogFragment owner,DataMap runData) {
		super();
		
		this.owner = owner;
		this.runData = runData;
		inflater = LayoutInflater.from(owner.host);
	}
	
	@Override
	public final int getCount() {
		// The count assumes keys "0" through size minus 1; with three values, positions 0, 1 and 2
		// read keys "0", "1" and "2".
		return ((DataMap)runData.get("values")).dict.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return position;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position,View convertView,ViewGroup parent) {
		String key = Integer.toString(position);
		TagHolder holder;
		
		// Rows are recycled: a row is inflated and its views cached in a TagHolder only when no
		// old row is passed in.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listrow_rundetailcheck,parent,false);
			holder = new TagHolder();

			holder.label = ((convertView.findViewById(R.id.row1Text)));
			holder.checkBox = ((CheckBox)convertView.findViewById(R.id.checkBox));
			convertView.setTag(holder);
		} else {
			holder = ((TagHolder)convertView.getTag());
		}
		// A reused row answers for the position it now shows.
		holder.checkBox.setOnClickListener(new ClickHandler(this, position, 0));

		(holder.label).setText(((DataMap)runData.get("values")).getString(key));
		// Since state holds one index, at most one row is checked; a state outside 0 to count
		// minus 1 checks none.
		holder.checkBox.setChecked(runData.getInt("state") == position);
		return convertView;
	}
	
	@Override
	public final int getViewTypeCount() {
		return 1;
	}
}
