/*
 * Builds its visible sections from the report held by ForecastManager, keeping only those whose
 * type is known and that have at least one row, and rebuilds them in dataUpdated. A section's type
 * picks both its row count and its view type (its index in TYPES), so the order of TYPES, the
 * cases in rowCount and the cases in holderForType must stay in step. Resuming calls fetchForecast
 * with false, and pulling down calls it with true.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriria.SNT.R;

import java.util.Arrays;
import java.util.List;

import app.account.AppContext;
import app.account.ForecastManager;
import data.DataList;
import data.DataMap;

/**
 * The conditions report in the sections the report lists ("sections", each with a "type" and a
 * "title"): the forecast days, the text sets, the bulletin, and web items (a section's
 * "displayKey" names its list among the report's display configs). Pull down to refresh.
 */
public class ConditionsViewController extends GroupedListController {
    /** The section types, by view type. */
    public static final List<String> TYPES = Arrays.asList("forecast", "textSets", "bulletin", "webItems");
    /**
     * Kind 4 of the shared receiver class; onCreate hands it to the base class as lReceiver.
     */
    public final ControllerReceiver receiver = new ControllerReceiver(this, 4);
    /**
     * Only the sections that pass buildSections; the list's section indices refer to this list,
     * not to the report's.
     */
    private DataList sections = new DataList();

    public static DataList getSections(ConditionsViewController c) { return c.sections; }

    /** The forecast days' section, or -1 when none is shown. */
    public static int forecastSection(ConditionsViewController c) {
        // The index is into the shown sections, so a forecast section with no days, which
        // buildSections drops, gives -1.
        for (int i = 0; i < c.sections.size(); i++)
            if ("forecast".equals(c.sections.getMap(i).getString("type"))) return i;
        return -1;
    }

    /** The report's sections that have rows to show. */
    private void buildSections() {
        // A new list replaces the old one rather than clearing it, so a list already returned by
        // getSections keeps its old contents.
        sections = new DataList();
        DataList listed = ForecastManager.getInstance().report.getList("sections");
        // A report with no "sections" list yields no sections rather than an error.
        for (int i = 0; listed != null && i < listed.size(); i++) {
            DataMap section = listed.getMap(i);
            // Example: a report listing forecast, bulletin and an unknown type "map", with no
            // bulletin text, ends with only the forecast section.
            if (TYPES.contains(section.getString("type")) && rowCount(section) > 0) sections.add(section);
        }
    }

    private int rowCount(DataMap section) {
        ForecastManager forecast = ForecastManager.getInstance();
        // The cases follow the order of TYPES; buildSections checks the type before calling this,
        // so in practice only "webItems" reaches default.
        switch (TYPES.indexOf(section.getString("type"))) {
            case 0: return forecast.days.size();
            case 1: return forecast.report.getList("textSets") == null ? 0 : forecast.report.getList("textSets").size();
            case 2: return forecast.bulletinText() == null ? 0 : 1;
            default: {
                // String.valueOf turns a missing displayKey into the text "null", so a section
                // without a key counts no rows unless a config is keyed by that text.
                DataMap config = forecast.displayConfigs.getMap(String.valueOf(section.getString("displayKey")));
                return config == null || config.getList("webItems") == null ? 0 : config.getList("webItems").size();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for both forecast broadcasts, so either one leads to a rebuild.
        lFilter = new IntentFilter(ForecastManager.ACTION_UPDATED);
        lFilter.addAction(ForecastManager.forecastUpdatedAction);
        lReceiver = receiver;
        refreshEnabled(true);
        // Sections are built at creation, so the first layout shows whatever report
        // ForecastManager already holds before any fetch answers.
        buildSections();
    }

    @Override
    public void onResume() {
        super.onResume();
        ForecastManager.getInstance().fetchForecast(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Report", "Conditions");
    }

    @Override
    public void dataUpdated() {
        // Rebuilt before the base class reloads, so the counts the list asks for match the new
        // report.
        buildSections();
        super.dataUpdated();
        // The refresh control is ended on every update, whether or not the user pulled down.
        endRefresh();
    }

    @Override
    public void startRefresh() { ForecastManager.getInstance().fetchForecast(true); }

    @Override public int numberOfSections() { return sections.size(); }

    @Override public int numberOfRowsInSection(int section) { return rowCount(sections.getMap(section)); }

    /**
     * The view type is the type's index in TYPES: 0 forecast, 1 textSets, 2 bulletin, 3 webItems,
     * matching the cases of holderForType.
     */
    @Override public int viewTypeAt(IndexPath path) { return TYPES.indexOf(sections.getMap(path.section).getString("type")); }

    @Override public String titleForHeaderInSection(int section) { return sections.getMap(section).getString("title"); }

    @Override
    public BaseCellViewHolder holderForType(int type) {
        switch (type) {
            case 0: {
                // The holder's fields are filled with the forecast day row's views by id; the
                // binding code reads them by field, so each field must keep the view it is given
                // here.
                View view = vInflater.inflate(R.layout.listrow_forecast_day, recyclerView, false);
                TrackSummaryViewHolder holder = new TrackSummaryViewHolder(this, view);
                holder.title = view.findViewById(R.id.title);
                holder.pictures = view.findViewById(R.id.picture);
                holder.metricNames = view.findViewById(R.id.summary);
                holder.bestDayViews = view.findViewById(R.id.minLabel);
                holder.metricValues = view.findViewById(R.id.minValue);
                holder.bestValues = view.findViewById(R.id.maxLabel);
                holder.controller = view.findViewById(R.id.maxValue);
                // Forecast and text set rows take no taps, and tappedAt also ignores every type
                // but webItems.
                holder.setItemEnabled(false);
                return holder;
            }
            case 1: {
                View view = vInflater.inflate(R.layout.listrow_text_set, recyclerView, false);
                EventRowViewHolder holder = new EventRowViewHolder(this, view);
                // A text set row has exactly four name and value lines, with the ids paired by
                // index.
                int[] rows = { R.id.row0, R.id.row1, R.id.row2, R.id.row3 }, names = { R.id.name0, R.id.name1, R.id.name2, R.id.name3 },
                        values = { R.id.value0, R.id.value1, R.id.value2, R.id.value3 };
                RelativeLayout[] rowViews = new RelativeLayout[4];
                TextView[] nameViews = new TextView[4], valueViews = new TextView[4];
                for (int i = 0; i < 4; i++) {
                    rowViews[i] = view.findViewById(rows[i]);
                    nameViews[i] = view.findViewById(names[i]);
                    valueViews[i] = view.findViewById(values[i]);
                }
                holder.title = view.findViewById(R.id.title);
                holder.controller = rowViews;
                holder.picture = nameViews;
                holder.subtitle = valueViews;
                holder.setItemEnabled(false);
                return holder;
            }
            case 2:
                return new BulletinRow(this, 1);
            default:
                return new ItemRowHolder(this, 2);
        }
    }

    /** A web item opens the view item it is, else its page. */
    @Override
    public void tappedAt(IndexPath path) {
        DataMap section = sections.getMap(path.section);
        // Only web item rows react; a tap on any other section type does nothing.
        if (!"webItems".equals(section.getString("type"))) return;
        // A row exists only when rowCount found this config with items, so the lookup here finds
        // it for any real key.
        DataMap item = ForecastManager.getInstance().displayConfigs.getMap(section.getString("displayKey")).getList("webItems").getMap(path.row);
        // handleItem gets the first chance; when it returns false, the item opens as a web page
        // titled by its displayName.
        if (!host.handleItem(item)) host.pushFragment(WebViewController.newInstance(item.getString("url"), item.getString("displayName")));
    }
}
