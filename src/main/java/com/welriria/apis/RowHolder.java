/*
 * Binds three kinds of list rows, chosen by the constructor and stored in kind. Kind 0 is a table
 * header with text and an image from a GroupedListController, kind 1 a day summary of tracked
 * runs, and kind 2 a big button with a caption for a WebListViewController. Each constructor
 * inflates its own layout and finds the views that bindRow fills later. bindRow casts owner back
 * according to kind.
 */
package com.welriria.apis;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNT.R;
import app.account.ApiUtils;
import app.account.AppContext;
import core.TrackStore;
import data.DataList;
import data.DataMap;
import data.Number;

import java.util.ArrayList;

public final class RowHolder extends BaseCellViewHolder {

    /**
     * Each kind maps detailText and primaryView to different view ids. primaryView is an ImageView
     * for kind 0, a TextView for kind 1 and a Button for kind 2, and the casts in bindRow rely on
     * this.
     */
    public final TextView detailText;
    public final View primaryView;
    public final int kind;
	public final Object owner;

	public RowHolder(WebListViewController webvc) {
		super(webvc, webvc.vInflater.inflate(R.layout.listrow_big_button, webvc.recyclerView, false));
		View itemView = this.itemView;
		kind = 2;
		owner = webvc;
		InputWatcher inputWatcher = new InputWatcher(this, 1);

		primaryView = itemView.findViewById(R.id.bigButton);
		// Button clicks go to this holder's inherited click handling.
		primaryView.setOnClickListener(this);

		detailText = itemView.findViewById(R.id.textDetail);
		detailText.addTextChangedListener(inputWatcher);
	}

	public RowHolder(TrackViewController trackVC) {
        super(trackVC, trackVC.vInflater.inflate(R.layout.listrow_track, trackVC.recyclerView, false));
        View itemView = this.itemView;
		kind = 1;
		owner = trackVC;

        detailText = itemView.findViewById(R.id.textLabel);
        primaryView = itemView.findViewById(R.id.textDetail);
        View button2d = itemView.findViewById(R.id.button2d);
        View button3d = itemView.findViewById(R.id.button3d);

        if (AppContext.supports3d) {
            // The tags let the shared click handler tell 2D from 3D. A button that is not
            // supported is removed from the layout with GONE instead.
            button3d.setTag("3d");
            button3d.setOnClickListener(this);
        } else
            button3d.setVisibility(View.GONE);
        if (TrackViewController.shows2d(trackVC)) {
            button2d.setTag("2d");
            button2d.setOnClickListener(this);
        } else
            button2d.setVisibility(View.GONE);

		ImageView disclosureButton = itemView.findViewById(R.id.cellImageAccessory);
		disclosureButton.setOnClickListener(this);
		disclosureButton.setImageDrawable(trackVC.moreImage);

		// Header and track rows are not selectable as items; their actions come from their
		// buttons.
		setItemEnabled(false);
	}

	public RowHolder(TableAdapter adapter) {
		super(adapter.owner, adapter.owner.vInflater.inflate(R.layout.listheader_table, adapter.owner.recyclerView, false));
		View itemView = this.itemView;
		kind = 0;
		owner = adapter;

		detailText = itemView.findViewById(R.id.headerText);
		primaryView = itemView.findViewById(R.id.headerImage);

		setItemEnabled(false);
	}

	@Override
	public final void bindRow(IndexPath pos) {
		switch(kind) {
			case 0: {
				TableAdapter adapter = (TableAdapter) owner;
				GroupedListController owner = adapter.owner;

				String text = GroupedListController.getHeaderText(owner);

				detailText.setText(text);
				String headerImage = GroupedListController.getHeaderImage(owner);
				((ImageView) primaryView).setImageDrawable(AppContext.drawableNamed(headerImage));

				break;
			}
			case 1: {
				TextView textView = (TextView) primaryView;

				DataList runList = TrackStore.current.days();
				boolean summaryHidden = TrackViewController.isSummaryHidden((TrackViewController) owner);
				int row = pos.row;
				// Without the summary row the first day sits at row 1
				DataMap day = (DataMap) runList.get(!summaryHidden ? row - 1 : row);
				String dayTitle = TrackStore.titleFor(day);
				// runCount counts every run, while the totals below add up enabled runs only.
				int runCount = ((DataList) day.get("logRuns")).items.size();
				ArrayList runs = ((DataList) day.get("logRuns")).items;
				int listSize = runs.size();
				float distance = 0.0F;
				double duration = 0.0;
				int index = 0;
				int enabledCount = 0;
				float drop = 0.0F;
				while (index < listSize) {
					DataMap run = (DataMap) runs.get(index);
					index++;
					if (run.getBool("trackEnabled")) {
						enabledCount++;
						drop += (float) ((Number) run.get("trackDrop")).value;
						distance += (float) ((Number) run.get("trackDistance")).value;
						duration += ((Number) run.get("trackDuration")).value;
					}
				}

				String unit;
				if (AppContext.settings.trackMode) {
					// The singular form is used only when runCount is 0 or 1.
					unit = runCount > 1 ? "tracks" : "track";
					// Distance is divided by 1000 before formatting.
					String distanceText = ApiUtils.formatDistance(distance / 1000.0F, true);
					// The label treats duration as seconds: 5430 gives 90 minutes, shown as "1 hr
					// 30 min".
					long minutes = (long) duration / 60L;
					textView.setText("Distance: " + distanceText + "\nTime: " + String.format("%d hr %d min", minutes / 60L, minutes % 60L));
				} else {
					unit = runCount > 1 ? "runs" : "run";
					textView.setText("Vertical: " + ApiUtils.formatVertical(drop, true) + "\nDistance: " + ApiUtils.formatDistance(distance / 1000.0F, true));
				}

				detailText.setTextColor(Color.BLACK);
				// For example, 3 runs with 2 enabled show "Title:  2 of 3 runs", and with all 3
				// enabled "Title:  3 runs".
				if (enabledCount == runCount)
					detailText.setText(String.format("%s:  %d %s", dayTitle, runCount, unit));
				else
					detailText.setText(String.format("%s:  %d of %d %s", dayTitle, enabledCount, runCount, unit));

				break;
			}
			default: {
				WebListViewController controller = (WebListViewController) owner;
				DataMap item = controller.dictionaryForSectionRow(pos);
				Button button = (Button) primaryView;
				button.setText(item.getString("name"));
				// The row index is stored as the button's tag so a click can find its item.
				button.setTag(Integer.valueOf(pos.row));
				detailText.setText(item.getString("caption"));

				View itemView = this.itemView;
				// The background is reset on every bind. The height is overridden only when
				// rowHeight is positive; otherwise the layout's own height stays.
				itemView.setBackgroundColor(Color.TRANSPARENT);
				if (WebListViewController.rowHeight(controller) > 0) {
					int height = WebListViewController.rowHeight(controller);
					ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
					layoutParams.height = height;
					itemView.setLayoutParams(layoutParams);
				}

				if (item.map.containsKey("image")) {
					Drawable image = AppContext.drawableNamed(item.getString("image"));
					boolean tint = WebListViewController.tintImages(controller);
					LayerDrawable wrapper = (LayerDrawable) AppContext.resources.getDrawable(R.drawable.button_image_wrapper);
					// Layer 0 of the wrapper is replaced by the item's image. Rows without an
					// image clear all drawables, so a recycled holder does not keep the previous
					// row's image.
					button.setCompoundDrawablesWithIntrinsicBounds(wrapper, null, null, null);
					wrapper.setDrawable(0, image);
					if (tint)
						wrapper.setTint(AppContext.resources.getColor(R.color.tintColor));
				} else {
					button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				break;
			}
		}
	}
}
