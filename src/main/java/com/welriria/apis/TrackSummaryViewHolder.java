/*
 * Binds one list row in one of two layouts, chosen by mode: a four-slot summary of tracked stats
 * for the selected period, or one day of the forecast. Mode 0 reads the row's key list from the
 * track controller and the totals and best-day records from the shared provider's stats. Mode 1
 * reads the day and its icon by row index from the shared forecast manager. The mode 0 constructor
 * inflates the summary layout and fills the four-element view arrays; the other constructor sets
 * only the mode.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.ForecastManager;
import app.account.ProviderHolder;
import app.account.TrackStats;

import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class TrackSummaryViewHolder extends BaseCellViewHolder {
	// 0: track summary row, 1: forecast day row; the view fields are reused by both modes
	public final int mode;
	/**
	 * The TrackViewController in mode 0; the TextView for the maximum temperature in mode 1.
	 */
	public Object controller;
	/**
	 * Four metric icons in mode 0; the single forecast icon view in mode 1.
	 */
	public Object pictures;
	/**
	 * Four metric labels in mode 0; the day's summary text in mode 1.
	 */
	public Object metricNames;
	/**
	 * Four best-day labels in mode 0, hidden together with the best values; the "Min:" label in
	 * mode 1.
	 */
	public Object bestDayViews;
	/**
	 * Four totals in mode 0; the minimum temperature in mode 1.
	 */
	public Object metricValues;
	/**
	 * Four "value on date" texts in mode 0; the "Max:" label in mode 1.
	 */
	public Object bestValues;
	/**
	 * The row heading: the period title plus " Summary" in mode 0, the day name in mode 1.
	 */
	public TextView title;

	public TrackSummaryViewHolder(GroupedListController groupedListController, View view) {
        super(groupedListController, view);
        this.mode = 1;

    }

    @Override
	public final void bindRow(IndexPath indexPath)
    {
        switch (this.mode) {
            case 0:
                TextView[] metricNameViews = (TextView[]) this.metricNames;
                TextView[] bestValueViews = (TextView[]) this.bestValues;
                TextView[] metricValueViews = (TextView[]) this.metricValues;
                // The row map supplies the slot list under "keys" and an optional accentColor.
                DataMap rowData = TrackViewController.rowDictionary((TrackViewController) this.controller, indexPath);
                ProviderHolder provider = ProviderHolder.instance;
                String period = ProviderHolder.periodTitle();
                // Period titles starting with "All" get a date pattern that includes the year; all
                // others show only month and day.
                DateFormat dateFormat = new SimpleDateFormat(period.startsWith("All") ? "MMM d y" : "MMM d");
                TrackStats trackStats = provider.stats;
                DataList keys = rowData.getList("keys");
                // Uses the row's accentColor when that key is present and the theme color
                // otherwise; the totals and best values both take this color.
                int colorFromWebColor = rowData.map.containsKey("accentColor") ? ApiUtils.parseColor(rowData.getString("accentColor")) : AppContext.resources.getColor(R.color.themeColor);
                this.title.setText(period + " Summary");
                // Each key fills the slot with the same index, so keys must hold at most four
                // entries to fit the four-element arrays. Slots past the key count keep whatever
                // they showed before.
                int size = keys.list.size();
                for (int index = 0; index < size; index++) {
                    DataMap item = (DataMap) keys.get(index);
                    ((ImageView[]) this.pictures)[index].setImageDrawable(AppContext.drawableNamed(item.getString("image")));
                    // hideBest hides both the best-day label and the best value for this slot.
                    int bestVisibility = item.getBoolean("hideBest") ? View.GONE : View.VISIBLE;
                    ((TextView[]) this.bestDayViews)[index].setVisibility(bestVisibility);
                    bestValueViews[index].setVisibility(bestVisibility);
                    metricValueViews[index].setTextColor(colorFromWebColor);
                    bestValueViews[index].setTextColor(colorFromWebColor);
                    // type picks the label, total and best record. "days" has no best record, and
                    // a type that matches none of the four branches leaves the label and total
                    // unchanged.
                    String type = item.getString("type");
                    String bestValue = null;
                    String bestDate = null;
                    if (type.equals("days")) {
                        metricNameViews[index].setText("Days");
                        metricValueViews[index].setText(String.format("%d", trackStats.days));
                    } else if (type.equals("vertical")) {
                        metricNameViews[index].setText("Vertical");
                        metricValueViews[index].setText(ApiUtils.formatVertical(trackStats.vertical, true));
                        // A best value is shown only when its date is set; with no recorded best,
                        // the text is cleared below.
                        if (trackStats.bestVerticalDate != null) {
                            bestValue = ApiUtils.formatVertical(trackStats.bestVertical, true);
                            bestDate = dateFormat.format(trackStats.bestVerticalDate);
                        }
                    } else if (type.equals("runs")) {
                        metricNameViews[index].setText("Lifts/Runs");
                        metricValueViews[index].setText(String.format("%d", trackStats.runs));
                        if (trackStats.bestRunsDate != null) {
                            bestValue = "" + trackStats.bestRuns;
                            bestDate = dateFormat.format(trackStats.bestRunsDate);
                        }
                    } else if (type.equals("distance")) {
                        metricNameViews[index].setText("Distance");
                        // The stored distance is divided by 1000 before formatting, so 12500 is
                        // passed as 12.5; the best distance is scaled the same way.
                        metricValueViews[index].setText(ApiUtils.formatDistance(trackStats.distance / 1000.0f, true));
                        if (trackStats.bestDistanceDate != null) {
                            bestValue = ApiUtils.formatDistance(trackStats.bestDistance / 1000.0f, true);
                            bestDate = dateFormat.format(trackStats.bestDistanceDate);
                        }
                    }
                    if (bestValue != null) {
                        // For example, a best of 14 runs becomes "14 on " followed by the date in
                        // the pattern chosen above.
                        bestValueViews[index].setText(bestValue + " on " + bestDate);
                    } else {
                        bestValueViews[index].setText(null);
                    }
                }
                return;
            default:
                // A row index past the end of the days list binds nothing, so the row keeps its
                // previous contents.
                if (ForecastManager.shared().days.list.size() <= indexPath.row) {
                    return;
                }
                DataMap day = ForecastManager.shared().days.getMap(indexPath.row);

                // The icon array may be null or have a null slot; in either case the image view
                // keeps its previous drawable.
                if (ForecastManager.shared().icons != null) {
                    Drawable drawable = ForecastManager.shared().icons[indexPath.row];
                    if (drawable != null) {
                        ((ImageView) this.pictures).setImageDrawable(drawable);
                    }
                }
                ((TextView) this.bestDayViews).setText("Min:");
                ((TextView) this.bestValues).setText("Max:");
                // A null day map leaves the heading, summary and temperatures unchanged, though
                // the Min and Max labels are already set.
                if (day != null) {
                    this.title.setText(day.getString("dayName"));
                    ((TextView) this.metricNames).setText(day.getString("summary"));
                    // The setting is inverted: when hideForecastDecimal is off, both temperatures
                    // are formatted with their decimal.
                    boolean showDecimal = !ForecastManager.shared().settings.getBoolean("hideForecastDecimal");
                    ((TextView) this.metricValues).setText(ForecastManager.shared().formatTemperature(day.getString("min"), showDecimal));
                    ((TextView) this.controller).setText(ForecastManager.shared().formatTemperature(day.getString("max"), showDecimal));
                    return;
                }

                return;
        }
    }

	// mode: 0
    public TrackSummaryViewHolder(TrackViewController trackViewController) {
        super(trackViewController, trackViewController.vInflater.inflate(R.layout.listrow_track_summary, trackViewController.recyclerView, false));
        View view = this.itemView;
        this.mode = 0;
        this.controller = trackViewController;

        // Four slots per column, one for each stack in the summary layout.
        this.pictures = new ImageView[4];
        this.metricNames = new TextView[4];
        this.bestDayViews = new TextView[4];
        this.metricValues = new TextView[4];
        this.bestValues = new TextView[4];
        this.title = (TextView) view.findViewById(R.id.title);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.mainStack0);
        RelativeLayout relativeLayout2 = (RelativeLayout) view.findViewById(R.id.mainStack1);
        RelativeLayout relativeLayout3 = (RelativeLayout) view.findViewById(R.id.mainStack2);
        RelativeLayout relativeLayout4 = (RelativeLayout) view.findViewById(R.id.mainStack3);
        RelativeLayout relativeLayout5 = (RelativeLayout) view.findViewById(R.id.rightStack0);
        RelativeLayout relativeLayout6 = (RelativeLayout) view.findViewById(R.id.rightStack1);
        RelativeLayout relativeLayout7 = (RelativeLayout) view.findViewById(R.id.rightStack2);
        RelativeLayout relativeLayout8 = (RelativeLayout) view.findViewById(R.id.rightStack3);
        ((ImageView[]) this.pictures)[0] = (ImageView) view.findViewById(R.id.picture0);
        ((ImageView[]) this.pictures)[1] = (ImageView) view.findViewById(R.id.picture1);
        ((ImageView[]) this.pictures)[2] = (ImageView) view.findViewById(R.id.picture2);
        ((ImageView[]) this.pictures)[3] = (ImageView) view.findViewById(R.id.picture3);
        ((TextView[]) this.metricNames)[0] = (TextView) view.findViewById(R.id.metricName0);
        ((TextView[]) this.metricNames)[1] = (TextView) view.findViewById(R.id.metricName1);
        ((TextView[]) this.metricNames)[2] = (TextView) view.findViewById(R.id.metricName2);
        ((TextView[]) this.metricNames)[3] = (TextView) view.findViewById(R.id.metricName3);
        ((TextView[]) this.bestDayViews)[0] = (TextView) view.findViewById(R.id.bestDay0);
        ((TextView[]) this.bestDayViews)[1] = (TextView) view.findViewById(R.id.bestDay1);
        ((TextView[]) this.bestDayViews)[2] = (TextView) view.findViewById(R.id.bestDay2);
        ((TextView[]) this.bestDayViews)[3] = (TextView) view.findViewById(R.id.bestDay3);
        ((TextView[]) this.metricValues)[0] = (TextView) view.findViewById(R.id.metricValue0);
        ((TextView[]) this.metricValues)[1] = (TextView) view.findViewById(R.id.metricValue1);
        ((TextView[]) this.metricValues)[2] = (TextView) view.findViewById(R.id.metricValue2);
        ((TextView[]) this.metricValues)[3] = (TextView) view.findViewById(R.id.metricValue3);
        ((TextView[]) this.bestValues)[0] = (TextView) view.findViewById(R.id.bestValue0);
        ((TextView[]) this.bestValues)[1] = (TextView) view.findViewById(R.id.bestValue1);
        ((TextView[]) this.bestValues)[2] = (TextView) view.findViewById(R.id.bestValue2);
        ((TextView[]) this.bestValues)[3] = (TextView) view.findViewById(R.id.bestValue3);
        // A disabled view ignores clicks, so the summary row does not respond to taps.
        view.setEnabled(false);
    }
}
