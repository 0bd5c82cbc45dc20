/*
 * Shows EventManager's eventGroups as sections, with each group's "events" list as the rows of
 * that section, and pushes an EventDetailController for a tapped event. lFilter and lReceiver give
 * the base list the events-updated and event-updated actions to listen for. A pull down calls
 * startRefresh, and the spinner stops in dataUpdated.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.account.AppContext;
import app.account.EventManager;
import data.DataMap;

/**
 * The events by group, each row with its date, title and picture; a tap opens the event. Pull
 * down to refresh.
 */
public class EventViewController extends GroupedListController {
    public final ControllerReceiver receiver = new ControllerReceiver(this, 8);

    /**
     * Section n is simply the nth entry of eventGroups, so group order on screen follows the
     * manager's list.
     */
    private DataMap group(int section) { return EventManager.getInstance().eventGroups.getMap(section); }

    public DataMap dictionaryForSectionRow(IndexPath path) { return group(path.section).getList("events").getMap(path.row); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lFilter = new IntentFilter(EventManager.eventsUpdatedAction);
        lFilter.addAction(EventManager.eventUpdatedAction);
        lReceiver = receiver;
        refreshEnabled(true);
        EventManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to the screen asks for events
        // again.
        EventManager.getInstance().fetchEvents(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Report", "Events");
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        // Every data update also ends the pull refresh, whether or not one was running.
        endRefresh();
    }

    @Override
    public void startRefresh() { EventManager.getInstance().reloadEvents(); }

    @Override public int numberOfSections() { return EventManager.getInstance().eventGroups.size(); }

    @Override public int numberOfRowsInSection(int section) { return group(section).getList("events").size(); }

    @Override public String titleForHeaderInSection(int section) { return group(section).getString("title"); }

    /**
     * Every row is an event row, so the type is not looked at.
     */
    @Override public BaseCellViewHolder holderForType(int type) { return new EventRowViewHolder(this); }

    @Override
    public void tappedAt(IndexPath path) {
        DataMap event = dictionaryForSectionRow(path);
        // The event's own map goes to the detail screen, and its eventTitle becomes the pushed
        // screen's title.
        host.pushFragment(new EventDetailController(event), event.getString("eventTitle"));
    }
}
