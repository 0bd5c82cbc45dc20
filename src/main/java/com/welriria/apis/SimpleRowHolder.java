package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.apis.SimpleRowViewHolder;

/**
 * Holder exposing title, detail and image views. This constructor leaves all three null.
 */
public final class SimpleRowHolder
		extends SimpleRowViewHolder {

	public TextView titleView;
	public TextView detailView;
	public ImageView imageView;


	public SimpleRowHolder(View v) {
		super(v);
	}
}
