/*
 * Feeds a ListView either label/value rows describing one lift or icon/title/explanation rows for
 * a menu, switching every callback on the final mode field. In mode 0 the row count and row order
 * come from the shared session's detailKeys list, while each value is read from the lift map, so
 * every listed key should have a value there. In mode 1 the DataList supplies both the count and
 * each row's content. getView reuses recycled rows by keeping a holder in the view tag. getItem
 * and getItemId return the position.
 */
package com.welriria.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppSession;

import data.DataList;
import data.DataMap;
import data.Number;

import com.welriria.SNT.R;

import ui.HostActivity;
import ui.MasterDetailHolder;

/**
 * Mode 0 lists lift details: source is the lift DataMap and data a LayoutInflater. Mode 1 lists
 * menu items: source is the HostActivity and data a DataList. Only the constructors set the
 * mode.
 */
public final class DetailListAdapter extends BaseAdapter {

	public final Object source;
	public final Object data;
	public final int mode;
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both cases cast source, data and the recycled view's tag to the types their constructor
		// stored, which is safe because mode never changes after construction.
		switch(mode) {
			case 0:
				DataMap liftDetail = (DataMap)source;
				// The key at this position in the session's detailKeys decides which lift field
				// the row shows, so reordering that list reorders the rows.
				String keyName = AppSession.getInstance().detailKeys.get(position).toString();
				TextViewPair holder;
				// Inflate and look up the two TextViews only for a new row; a recycled row brings
				// its holder back through the tag.
				if (convertView == null) { 
					LayoutInflater mInflater = (LayoutInflater)data;
					convertView= mInflater.inflate(R.layout.listrow_lift_detail, parent, false);
					holder = new TextViewPair();
					holder.labelView = (TextView)convertView.findViewById(R.id.textLabel);
					holder.valueView = (TextView)convertView.findViewById(R.id.textDetail);
					convertView.setTag(holder);
				} else {
					holder = (TextViewPair)convertView.getTag();
				}
				// A key that matches none of these branches sets no text, so the row keeps
				// whatever the inflated or recycled view already held.
				if (keyName.equals("status")) {
					holder.labelView.setText("Status");
					// Status is stored as a number used as an index, e.g. a status of 2 shows
					// STATUS_LABELS[2].
					holder.valueView.setText(AppSession.STATUS_LABELS[(int)((Number)liftDetail.objectForKey("status")).longValue]);
				} else if (keyName.equals("times")) {
					holder.labelView.setText("Hours");
					// Prefers the liftHours string and falls back to the times string when
					// liftHours is absent.
					holder.valueView.setText(liftDetail.getString("liftHours") != null ? 
						liftDetail.getString("liftHours") : liftDetail.getString("times"));
				} else if (keyName.equals("duration")) {
					holder.labelView.setText("Travel Time");
					// %.2g keeps two significant digits, e.g. 7.5 gives "7.5 Minutes" and 125
					// gives "1.3e+02 Minutes".
					holder.valueView.setText(String.format("%.2g Minutes", 
						(float)((Number)liftDetail.objectForKey("duration")).doubleValue));
				} else if (keyName.equals("rise")) {
					holder.labelView.setText("Vertical Rise");
					// Rise and length share this formatting, which uses the session's current
					// units.
					holder.valueView.setText(ApiUtils.formatDistance((float)((Number)liftDetail.objectForKey("rise")).doubleValue, 
						AppSession.getInstance().units));
				} else if (keyName.equals("length")) {
					holder.labelView.setText("Length");
					holder.valueView.setText(ApiUtils.formatDistance((float)((Number)liftDetail.objectForKey("length")).doubleValue, 
						AppSession.getInstance().units));
				} else if (keyName.equals("type")) {
					holder.labelView.setText("Type");
					holder.valueView.setText(AppContext.typeName(liftDetail.getString("type")));
				} else if (keyName.equals("capacity")) {
					holder.labelView.setText("Capacity");
					holder.valueView.setText(liftDetail.getString("capacity") + " Passengers");
				} else if (keyName.equals("restaurant")) {
					holder.labelView.setText("Food");
					// Restaurant and restroom codes both index getServiceKeys(), while ski patrol
					// indexes getPatrolOptions().
					holder.valueView.setText(LiftsViewController.getServiceKeys()[(int)((Number)liftDetail.objectForKey("restaurant")).longValue]);
				} else if (keyName.equals("skipatrol")) {
					holder.labelView.setText("Ski Patrol");
					holder.valueView.setText(LiftsViewController.getPatrolOptions()[(int)((Number)liftDetail.objectForKey("skipatrol")).longValue]);
				} else if (keyName.equals("restroom")) {
					holder.labelView.setText("Restrooms");
					holder.valueView.setText(LiftsViewController.getServiceKeys()[(int)((Number)liftDetail.objectForKey("restroom")).longValue]);
				}
				return convertView;
			case 1:
				HostActivity host = (HostActivity)source;
				View view;
				MasterDetailHolder hold;
				if (convertView == null) {
					LayoutInflater inflater = host.getLayoutInflater();				
					view = inflater.inflate(R.layout.listrow_master_detail, parent, false);					
					hold = new MasterDetailHolder();
					hold.mainText = (TextView)view.findViewById(R.id.mainText);
					hold.detailText = (TextView)view.findViewById(R.id.detailText);
					hold.icon = (ImageView)view.findViewById(R.id.listIcon);
					view.setTag(hold);
				} else {
					view = convertView;
					hold = (MasterDetailHolder)view.getTag();
				}
				// Each menu entry is a DataMap holding the image name, title, explanation text and
				// the keepIconColor flag.
				DataMap item = (DataMap)((DataList)data).get(position);
				// Icons are tinted with the host's iconTint unless the entry sets keepIconColor.
				if (item.getFlag("keepIconColor")) {
					hold.icon.setImageDrawable(AppContext.rawIcon(item.getString("image")));
				} else {
					hold.icon.setImageDrawable(AppContext.tintedIcon(host.iconTint, item.getString("image")));
				}
				hold.mainText.setText(item.getString("fragmentTitle"));
				String detail = item.getString("explainText");
				// The explanation line is hidden when null or empty and made visible again
				// otherwise, since a recycled row may arrive hidden.
				if (detail != null && detail.length() > 0) {
					hold.detailText.setVisibility(View.VISIBLE);						
					hold.detailText.setText(detail);
				}  else {
					hold.detailText.setVisibility(View.GONE);
				}
				return view;
		}
		return null;
	}

    @Override
    public int getCount() {
    	switch(mode) {
    		case 1:
    			return ((DataList)data).list.size();
    		case 0:
    			// Counts detail keys, not lift map entries, so keys missing from the map still
    			// produce rows.
    			return AppSession.getInstance().detailKeys.list.size();
    	}
    	return 0;
    }
        
    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the lift field or menu entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public DetailListAdapter(HostActivity activity, DataMap liftData) {
    	mode = 0;
    	source = liftData;
    	// The inflater is built once here and reused for every new row in getView.
    	data = LayoutInflater.from(activity);
    }
    
    public DetailListAdapter(HostActivity activity, DataList list) {
    	mode = 1;
    	source = activity;
    	data = list;
    }
    
}
