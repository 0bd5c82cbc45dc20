package app.account;

import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.welriria.apis.IndexPath;
import com.welriria.cells.MultiActionReceiver;

import java.util.Date;

import callbacks.ResponseCallback;
import data.DataList;
import data.DataMap;

/**
 * The events list, asked for with the last ETag and kept for the next start, and the events'
 * images.
 */
public final class EventManager {
    /** eventUpdatedAction: an image came; noteIndex is the kind asked with, noteTag the row. */
    public static final String eventsUpdatedAction = ".eventsUpdated", eventUpdatedAction = ".eventUpdated",
            ACTION = eventUpdatedAction;
    private static EventManager instance;

    public String url = AppSession.url("events");
    /** The feed's "settings" ("titleFirst"). */
    public DataMap settings = new DataMap();
    /** Groups of events: "title" and "events" (each with "eventTitle", "eventDisplayDate", "eventImageURL", "eventLink" or "eventDetail"). */
    public DataList eventGroups = new DataList();
    public boolean fetching;
    public Date lastUpdate;

    private EventManager() {
        DataMap cached = (DataMap) AppPrefs.getObject("RT-EventsList");
        if (cached != null) setEvents(cached);
        IntentFilter filter = new IntentFilter(".appToForeground");
        filter.addAction(".networkOn");
        filter.addAction(".switchSeason");
        AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(this, 9), filter);
        fetchEvents(false);
    }

    public static synchronized EventManager getInstance() {
        if (instance == null) instance = new EventManager();
        return instance;
    }
    public static EventManager shared() { return getInstance(); }

    public void setEvents(DataMap feed) {
        settings = feed.getMap("settings") != null ? feed.getMap("settings") : new DataMap();
        eventGroups = feed.getList("eventGroups") != null ? feed.getList("eventGroups") : new DataList();
    }

    /** Asks for the events, unless a request is under way or, not forced, the last answer is recent. */
    public void fetchEvents(boolean force) {
        if (fetching || !force && lastUpdate != null
                && System.currentTimeMillis() < lastUpdate.getTime() + ForecastManager.refreshInterval("RT-RefreshIntervalEvents")) return;
        fetching = true;
        HttpClient.enqueue(HttpClient.conditional(url, "RT-EventsList", "RT-EventsLastETag"), new ResponseCallback(this, 14));
    }

    public void reloadEvents() { fetchEvents(true); }

    /** The image, or null while it is fetched (eventUpdatedAction with kind and row follows). */
    public Bitmap getCachedImage(String url, int kind, IndexPath row) {
        return ImageDownloadHandler.cachedImage(url, eventUpdatedAction, kind, row);
    }
    public static Bitmap imageForUrl(String url, int kind, IndexPath row) { return shared().getCachedImage(url, kind, row); }
}
