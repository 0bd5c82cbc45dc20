/*
 * Binds the "today" row of the track list: a title, a background image, up to three prompt/value
 * pairs and a switch that starts or stops tracking. bindRow reads the row's DataMap from the
 * TrackViewController, shows only the stacks the key count needs, colours the box and then calls
 * refreshSwitch. The switch follows TrackingController's tracking bit. A user toggle asks
 * TrackingController to change state, and refreshSwitch re-reads the mode afterwards.
 * refreshSwitch sets updatingSwitch while it works so that its own setChecked isn't taken as a
 * user toggle.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.ProviderHolder;
import app.account.TrackingController;
import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;
import com.welriria.app.AppManager;

public final class TrackTodayViewHolder extends BaseCellViewHolder implements CompoundButton.OnCheckedChangeListener {
  /**
   * Holds the row's keys. There must be at most three, because bindRow indexes the fixed
   * three-slot prompt and value arrays with them.
   */
  public DataList keyList;
  public int boxTintColor;
  public final RelativeLayout firstStack;
  public final ImageView backgroundImage;
  public final RelativeLayout secondStack;
  public final LinearLayout middleStackLayout;
  public final LinearLayout bottomStackLayout;
  /**
   * True only while refreshSwitch is setting the switch. setChecked calls onCheckedChanged
   * synchronously, so without this flag the refresh would feed back into a state change.
   */
  public boolean updatingSwitch;
  public final TextView bannerView;
  public final TextView[] promptViews = new TextView[3];
  public final SwitchCompat trackSwitch;
  public final TextView titleView;
  public final TrackViewController trackController;
  public final TextView[] valueViews = new TextView[3];

  public TrackTodayViewHolder(TrackViewController c) {
    this(c, c.vInflater.inflate(R.layout.listrow_track_today, c.recyclerView, false));
  }

  private TrackTodayViewHolder(TrackViewController c, View v) {
    super(c, v);
    this.trackController = c;
    this.titleView = (TextView) v.findViewById(R.id.title);
    ImageButton ib = (ImageButton) v.findViewById(R.id.button);
    ib.setTag("today");
    ib.setOnClickListener(this);
    this.bannerView = (TextView) v.findViewById(R.id.banner);
    this.trackSwitch = (SwitchCompat) v.findViewById(R.id.switchButton);
    this.trackSwitch.setOnCheckedChangeListener(this);
    this.promptViews[0] = (TextView) v.findViewById(R.id.prompt0);
    this.promptViews[1] = (TextView) v.findViewById(R.id.prompt1);
    this.promptViews[2] = (TextView) v.findViewById(R.id.prompt2);
    this.valueViews[0] = (TextView) v.findViewById(R.id.value0);
    this.valueViews[1] = (TextView) v.findViewById(R.id.value1);
    this.valueViews[2] = (TextView) v.findViewById(R.id.value2);
    this.firstStack = (RelativeLayout) v.findViewById(R.id.stack1);
    this.secondStack = (RelativeLayout) v.findViewById(R.id.stack2);
    this.middleStackLayout = (LinearLayout) v.findViewById(R.id.middleStack);
    this.bottomStackLayout = (LinearLayout) v.findViewById(R.id.bottomStack);
    this.backgroundImage = (ImageView) v.findViewById(R.id.backgroundImage);
    BaseCellViewHolder.setTextColorRecursive(v, AppContext.resources.getColor(R.color.tintColor));
  }

  @Override 
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Ignore changes made by refreshSwitch itself.
    if (!this.updatingSwitch) {
      // The request is off if the user unchecked the switch or if canTrack refuses. For example,
      // checking the switch while canTrack returns false gives on = false; if tracking is already
      // stopped no request is sent, and refreshSwitch flips the switch back.
      boolean on = true;
      boolean current = (TrackingController.getInstance().mode & AppManager.TRACKING) != 0;
      if (!isChecked || !TrackViewController.canTrack(this.trackController, this.trackSwitch)) {
        on = false;
      }
      if (current != on) {
        // State 4 is requested when turning on and 20 when turning off. The call is skipped when
        // the mode already matches.
        TrackingController.getInstance().setState(on ? 4 : 20);
      }
      // The switch always re-syncs from the real mode, so a refused or not-yet-applied request
      // leaves it showing the actual tracking state.
      refreshSwitch();
    }
  }

  @Override
  public void bindRow(IndexPath path) {
    DataMap item = TrackViewController.dictionaryAt(this.trackController, path);
    this.keyList = (DataList) item.get("keys");
    // One key hides both stacks, two keys hide only the second, and three show both.
    this.secondStack.setVisibility(this.keyList.items.size() < 3 ? View.GONE : View.VISIBLE);
    this.firstStack.setVisibility(this.keyList.items.size() < 2 ? View.GONE : View.VISIBLE);
    int visibility;
    if (item.getBoolean("hideValues")) {
      visibility = View.GONE;
    } else {
      visibility = View.VISIBLE;
    }
    this.middleStackLayout.setVisibility(visibility);
    setItemEnabled(false);
    // Without boxTintColor the theme tint is used. The chosen colour is also applied to the banner
    // text.
    if (item.get("boxTintColor") != null) {
      this.boxTintColor = ApiUtils.parseColor(item.getString("boxTintColor"));
    } else {
      this.boxTintColor = AppContext.resources.getColor(R.color.tintColor);
    }
    String title = item.getString("title");
    this.titleView.setText(title);
    this.bannerView.setTextColor(this.boxTintColor);
    // A rounded box takes priority over boxBackgroundColor; with neither, the theme colour is
    // used.
    if (item.getBoolean("boxRounded")) {
      this.bottomStackLayout.setBackgroundResource(R.drawable.roundedbackground_bordered);
    } else if (item.get("boxBackgroundColor") != null) {
      this.bottomStackLayout.setBackgroundColor(ApiUtils.parseColor(item.getString("boxBackgroundColor")));
    } else {
      this.bottomStackLayout.setBackgroundColor(AppContext.resources.getColor(R.color.themeColor));
    }
    this.backgroundImage.setImageDrawable(AppContext.drawableNamed(item.getString("image")));
    for (int i = 0; i < this.keyList.items.size(); i++) {
      DataMap keyDict = (DataMap) this.keyList.get(i);
      this.promptViews[i].setText(keyDict.getString("prompt"));
      this.valueViews[i].setText(ProviderHolder.shared.formattedValue(keyDict));
    }
    refreshSwitch();
  }

  public void refreshSwitch() {
    this.updatingSwitch = true;
    // The switch is checked exactly when the TRACKING bit is set in the mode, and the banner
    // offers the opposite action.
    this.trackSwitch.setChecked((TrackingController.getInstance().mode & AppManager.TRACKING) != 0);
    this.bannerView.setText(this.trackSwitch.isChecked() ? "Stop Tracking" : "Start Tracking");
    this.updatingSwitch = false;
  }
}
