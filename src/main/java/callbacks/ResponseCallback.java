/*
 * Receives OkHttp answers on a background thread and reads the status, the ETag header and, for a
 * successful reply, the body there. It then posts to the main thread, where done updates the
 * target manager, its stored copy in AppPrefs and the broadcast. Every kind first clears the
 * target's in-progress flag, so a new request can start whatever the outcome. A 200 or 304 stamps
 * the time of the last good check, and only a 200 with a body replaces data and stores the new
 * ETag. A network failure arrives as status 0, which clears the flag and, for kinds 12 to 14,
 * still broadcasts.
 */
package callbacks;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Date;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.CamsManager;
import app.account.ContactsSync;
import app.account.EventManager;
import app.account.ForecastManager;
import app.account.NoticeChecker;
import data.DataList;
import data.DataMap;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answers to conditional requests (sent with the last ETag), picked by kind: 12 the conditions
 * report, 13 the webcams, 14 the events, 15 the contacts directory, 17 the home notice. A 304
 * answer keeps what is cached.
 */
public final class ResponseCallback implements Callback {
    /**
     * One handler shared by all instances, so every done call runs on the main looper whichever
     * network thread the answer came from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must match the kind, because done casts it without a check: ForecastManager for 12,
     * CamsManager for 13, EventManager for 14, ContactsSync for 15 and NoticeChecker for any other
     * kind.
     */
    public final Object target;
    public final int kind;

    public ResponseCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A failure has no status, ETag or body; status 0 is neither 200 nor 304, so done only
        // clears the flag and broadcasts where its kind always does.
        mainHandler.post(() -> done(0, null, null));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // try-with-resources closes the response once the body has been read on this thread; only
        // plain values cross into the posted lambda.
        try (Response r = response) {
            int status = r.code();
            String etag = r.header("ETag");
            // The body is read only for a 2xx answer; a 304 carries none, so body stays null and
            // done keeps the cached data.
            String body = r.isSuccessful() && r.body() != null ? r.body().string() : null;
            mainHandler.post(() -> done(status, etag, body));
        }
    }

    private void done(int status, String etag, String body) {
        switch (kind) {
            case 12: {
                ForecastManager forecast = (ForecastManager) target;
                forecast.fetching = false;
                // A 304 also moves lastUpdate on, since it confirms that the stored report is
                // still current.
                if (status == 200 || status == 304) forecast.lastUpdate = new Date();
                if (status == 200 && body != null) {
                    DataMap report = (DataMap) ApiUtils.parse(body);
                    // Stored before setReport links the text sets to the stats.
                    AppPrefs.putObject(report, "RT-ForecastReport");
                    // The ETag is saved only together with the body it came with, so the next
                    // conditional request asks about the report that is stored.
                    if (etag != null) AppPrefs.putString("RT-ForecastLastETag", etag);
                    forecast.setReport(report);
                }
                // Sent on every outcome, failure included, so listeners hear about the end of each
                // request.
                AppContext.broadcast(ForecastManager.ACTION_UPDATED);
                break;
            }
            case 13: {
                CamsManager cams = (CamsManager) target;
                cams.fetching = false;
                if (status == 200 || status == 304) {
                    cams.lastUpdate = new Date();
                    // On a 304, feed is null and setCams is called with null; unlike the other
                    // kinds, the cams are set again on a 304 as well as on a 200.
                    DataMap feed = status == 200 && body != null ? (DataMap) ApiUtils.parse(body) : null;
                    if (feed != null) {
                        AppPrefs.putObject(feed, "RT-CamsList");
                        if (etag != null) AppPrefs.putString("RT-CamsLastETag", etag);
                    }
                    cams.setCams(feed);
                }
                AppContext.broadcast(CamsManager.camsUpdatedAction);
                break;
            }
            case 14: {
                EventManager events = (EventManager) target;
                events.fetching = false;
                if (status == 200 || status == 304) events.lastUpdate = new Date();
                if (status == 200 && body != null) {
                    DataMap feed = (DataMap) ApiUtils.parse(body);
                    AppPrefs.putObject(feed, "RT-EventsList");
                    if (etag != null) AppPrefs.putString("RT-EventsLastETag", etag);
                    events.setEvents(feed);
                }
                AppContext.broadcast(EventManager.eventsUpdatedAction);
                break;
            }
            case 15: {
                ContactsSync contacts = (ContactsSync) target;
                contacts.checking = false;
                // The directory keeps its last check time in AppPrefs rather than on the object.
                if (status == 200 || status == 304) AppPrefs.putDate("RT-ContactsLastCheck", new Date());
                if (status == 200 && body != null) {
                    contacts.cached = (DataList) ApiUtils.parse(body);
                    AppPrefs.putObject(contacts.cached, "RT-ContactsList");
                    if (etag != null) AppPrefs.putString("RT-ContactsLastETag", etag);
                    // Only a new list is broadcast; a 304 or a failure sends nothing for this
                    // kind.
                    AppContext.broadcast(ContactsSync.contactsUpdatedAction);
                }
                break;
            }
            // Every kind not listed above, 17 among them, lands here.
            default: {
                NoticeChecker checker = (NoticeChecker) target;
                checker.checking = false;
                if (status == 200 || status == 304) AppPrefs.putDate("RT-LastNoticeCheck", new Date());
                if (status == 200 && body != null) {
                    if (etag != null) AppPrefs.putString("RT-LastNoticeETag", etag);
                    // Unlike the other kinds, only the ETag is stored here; the parsed notice goes
                    // straight to update.
                    checker.update((DataMap) ApiUtils.parse(body));
                }
                break;
            }
        }
    }
}
