/*
 * Adapter that shows each map in a DataList as one onboarding page with a headline, body and
 * image. Pages are read by position from items, and the count is the list size.
 */
package com.welriria.apis;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNT.R;

import app.account.AppContext;
import data.DataList;
import data.DataMap;

public final class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final OnboardingDialogFragment owner;
    public final DataList items;

    public OnboardingAdapter(OnboardingDialogFragment fragment, DataList dataItems) {
        super();
        owner = fragment;
        items = dataItems;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragview_onboarding_item, parent, false);
        SimpleRowHolder holder = new SimpleRowHolder(itemView);
        holder.titleView = itemView.findViewById(R.id.headline);
        // Headlines are centered only when the owning fragment's key is set.
        if(owner.key != null)
            holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        holder.detailView = itemView.findViewById(R.id.body);
        holder.imageView = itemView.findViewById(R.id.image);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleRowHolder cell = (SimpleRowHolder)holder;
        DataMap dict = (DataMap)items.objectAt(position);
        // The literal tokens PushTitle and ColorSpell in the text are replaced with the string
        // resources of the same names.
        cell.titleView.setText(dict.stringForKey("headline").replace("PushTitle", owner.getString(R.string.PushTitle)));
        cell.detailView.setText(dict.stringForKey("body").replace("ColorSpell", owner.getString(R.string.ColorSpell)));
        // renderedImage chooses between a rendered drawable and a drawable looked up by name; both
        // use the image value.
        if(dict.boolForKey("renderedImage"))
            cell.imageView.setImageDrawable(AppContext.renderedDrawable(dict.stringForKey("image")));
        else
            cell.imageView.setImageDrawable(AppContext.drawableNamed(-1, dict.stringForKey("image")));
    }

    @Override
    public final int getItemCount() { return items.list.size(); }
}
