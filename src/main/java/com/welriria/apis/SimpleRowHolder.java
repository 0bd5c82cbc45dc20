/*
 * Plain row holder with three public view fields; the constructor sets none of them, so whoever
 * creates it must assign them.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SimpleRowHolder
		extends RecyclerView.ViewHolder {

	public TextView titleView;
	public TextView detailView;
	public ImageView imageView;


	public SimpleRowHolder(View v) {
		super(v);
	}
}
