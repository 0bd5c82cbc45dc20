/*
 * Fills one list row, found by an IndexPath, from the data of the controller it belongs to,
 * writing into the label, icon and accessory views inherited from SimpleRowViewHolder. bindRow
 * reads the final kind on every call, so one holder keeps one binding for its whole life.
 */
package com.welriria.apis;

import android.widget.ImageView;

import app.account.ApiUtils;
import app.account.ForecastManager;

import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;

import java.util.ArrayList;

/**
 * kind selects the binding: 0 for an item list, 1 for a contact, anything else for conditions.
 * adapter must be the matching controller type or the cast throws.
 */
public final class ItemRowHolder extends SimpleRowViewHolder {

	public final int kind;

	public ItemRowHolder(GroupedListController adapter, int style) {
		super(adapter);
		kind = style;
	}

	@Override
	public final void bindRow(IndexPath n) {
		
		ImageView imageView;

		switch (kind) {
			case 0: {

				DataMap dict = (DataMap) ((ItemListController) adapter).items.get(n.row);
				label.setText(dict.getString("name"));

				imageView = accessoryIcon;
				imageView.setOnClickListener(this);
				imageView.setImageDrawable(owner.moreImage);

				setItemEnabled(false);
				break;
			}
			case 1: {

				ContactViewController controller = (ContactViewController) adapter;
				DataMap dict = ContactViewController.contactAt(controller, n);

				label.setText(ApiUtils.formatName(dict.getString("name")));
				imageView = accessoryIcon;
				// The accessory is cleared first, so a contact shows the more image only when the
				// key count below puts it back.
				imageView.setImageBitmap(null);

				// A contact with a number key gets the phone icon; every other contact gets the
				// sms icon.
				int imageId = dict.map.containsKey("number")
					? R.drawable.phone : R.drawable.sms;

				ImageView iconImage = icon;
				iconImage.setImageResource(imageId);
				iconImage.setColorFilter(controller.defaultTintColor);

				if (controller.prefersOpaqueCells) {
					itemView.setBackgroundResource(
						R.drawable.background_listitem_opaque);
				}

				if (!ContactViewController.hidesMoreButton(controller)) {

					// Counts how many of contactKeys the contact holds, stopping at two: a contact
					// with two matching keys gets the more image and sends its clicks to this
					// holder, while one with a single key gets no accessory.
					int score = 0;
					ArrayList nfKeys = ContactViewController.contactKeys(controller);

					for (Object nfKey : nfKeys) {
						if (dict.map.containsKey((String) nfKey)) {
							score++;
							if (score > 1)
								break;
						}
					}

					if (score > 1) {

						imageView = accessoryIcon;
						imageView.setOnClickListener(this);
						imageView.setImageDrawable(owner.moreImage);
					}
				}

				break;
			}
			default: {

				DataMap dict = (DataMap)
					ConditionsViewController.getSections((ConditionsViewController) adapter).get(n.section);

				// The section's displayKey selects a display config in ForecastManager, and the
				// row index then picks one entry from that config's webItems list.
				DataList items =
					ForecastManager.getInstance().displayConfigs.getMap(
						dict.getString("displayKey"))
						.getList("webItems");
				dict = items.getMap(n.row);

				label.setText(
					dict.getString("displayName"));
				break;
			}
		}
	}
}
