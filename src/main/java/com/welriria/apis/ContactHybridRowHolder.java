/*
 * Binds one contact row that shows an image, a formatted name and the hours text for the current
 * time. Up to three action buttons follow the order of ContactsSync.actionKeys, and only keys
 * present in the contact's map get a button. An accessory button appears only when the contact has
 * more than one of the controller's detail fields. All buttons route clicks to this holder; the
 * image uses its own RowClickListener.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.ContactsSync;
import data.DataMap;

import com.welriria.SNT.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ContactHybridRowHolder extends BaseCellViewHolder {

		public final ImageView image;
		public final ImageButton accessoryButton;
		public final TextView title;
		public final TextView hours;
		public final ImageButton[] optionButtons = new ImageButton[3];
		public final ContactViewController controller;


		public ContactHybridRowHolder(ContactViewController tvc) {
			super(tvc, tvc.vInflater.inflate(R.layout.listrow_contact_hybrid, tvc.recyclerView, false));
			controller = tvc;
			image = (ImageView)itemView.findViewById(R.id.image);
			title = (TextView)itemView.findViewById(R.id.title);
			hours = (TextView)itemView.findViewById(R.id.hours);
			accessoryButton = (ImageButton)itemView.findViewById(R.id.cellImageAccessory);
			accessoryButton.setOnClickListener(this);
			optionButtons[0] = (ImageButton)itemView.findViewById(R.id.b0);
			optionButtons[1] = (ImageButton)itemView.findViewById(R.id.b1);
			optionButtons[2] = (ImageButton)itemView.findViewById(R.id.b2);
			// Every option button shares this holder as its click listener, and the tag set in
			// bindRow identifies which action was pressed.
			for (int i = 0; i < 3; i++) {
				optionButtons[i].setOnClickListener(this);
			}
			setItemEnabled(false);
			image.setOnClickListener(new RowClickListener(this, 3));
			if (tvc.prefersOpaqueCells)
				itemView.setBackgroundResource(R.drawable.background_listitem_opaque);
		}


		@Override
		public void bindRow(IndexPath ip) {
			DataMap contact = ContactViewController.contactAt(controller, ip);
			HashMap sm = contact.map;
			String displayName = ApiUtils.formatTitle(contact.getString("name"));
			title.setText(displayName);
			ContactsSync contactSync = ContactsSync.getInstance();
			final String hoursString = contactSync.hoursText(contact, new Date());
			hours.setText(hoursString);
			String imageSource = contact.getString("imageUrl");

			IndexPath callback = new IndexPath(ip);
			// The image lookup is given its own copy of the index path, which it can use when the
			// image becomes available after this bind.
			Bitmap b = contactSync.imageFor(imageSource, 0, callback);
			image.setImageBitmap(b);

			int num = 0;
			String[] keys = ContactsSync.actionKeys;
			int[] icons = ContactsSync.actionIcons;
			int index = 0;
			// actionKeys and actionIcons are parallel arrays, and index always equals i. For
			// example, if a contact has only the second and fourth keys, b0 gets icons[1], b1 gets
			// icons[3], and b2 is hidden.
			for (int i = 0; i < keys.length && num < optionButtons.length; i++) {
				String key = keys[i];
				if (num < 3 && sm.containsKey(key)) {
					optionButtons[num].setImageResource(icons[index]);
					optionButtons[num].setTag(key);
					optionButtons[num].setVisibility(View.VISIBLE);
					num++;
				}
				index++;
			}

			// Unused buttons are set to GONE, not INVISIBLE, so a recycled row with fewer actions
			// does not keep stale buttons or their space.
			while (num < optionButtons.length) {
				optionButtons[num++].setVisibility(View.GONE);
			}

			ArrayList<String> fields = ContactViewController.contactKeys(controller);
			int count = 0;
			for (String key : fields) {
				count += sm.containsKey(key)? 1 : 0;
			}
			// With zero or one of the controller's contact fields present there is nothing more to
			// show, so the accessory is hidden.
			accessoryButton.setVisibility(count <= 1 ? View.GONE : View.VISIBLE);
		}
	}
