package app.account;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.welriria.cells.MultiActionReceiver;

import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import callback.AsyncCallback;
import data.DataList;
import data.DataMap;
import data.DateValue;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The push topics and the notification messages. The topics come from the resort's topics URL
 * once a day (MultiActionReceiver kind 14, TaggedCallback's default kind); the device's choice of
 * topics is kept in prefs (a tag's value above 0 is on) and sent to the push service as its tags.
 * The message history comes from the push service, in sections by day.
 */
public final class PushState {
    /** The topics or the messages are loaded; a noteIndex of 0 or more tells of a failed load. */
    public static final String updateAction = ".pushTopicsLoaded";
    public static final String notificationsLoadedAction = updateAction;
    /** The link of the push message the user opened, for the dialogs it leads to. */
    public static String pendingUrl;
    private static final DateTimeFormatter SEND_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static PushState instance;

    public String topicsUrl, authToken;
    public DataList topics = new DataList();
    /** The recent messages, a list of messages for each day, newest first. */
    public DataList messageSections = new DataList(new DataList());
    public Date lastFetch = new Date(0);
    public boolean fetching;
    /** The device's topics, by tag name. */
    public SharedPreferences prefs;

    private PushState() {
        DataMap resort = AppContext.resort.getResort();
        authToken = resort.getString("pushAuthToken");
        topicsUrl = resort.getString("pushTopicsUrl");
        prefs = AppContext.context.getSharedPreferences("RT-PushTags", Context.MODE_PRIVATE);
        // The push service's id for this device.
        if (AppPrefs.getString("RT-PushDeviceID") == null) AppPrefs.putString("RT-PushDeviceID", UUID.randomUUID().toString());
        DataList cached = (DataList) AppPrefs.getObject("RT-PushTopics");
        if (cached != null) topics = cached;
        IntentFilter filter = new IntentFilter(".appToForeground");
        filter.addAction(".networkOn");
        filter.addAction(".appTokenRenewed");
        MultiActionReceiver receiver = new MultiActionReceiver(this, 14);
        AppContext.broadcastManager.registerReceiver(receiver, filter);
    }

    public static synchronized PushState getInstance() {
        if (instance == null) instance = new PushState();
        return instance;
    }

    /** Shows the topics as loaded. */
    public void refresh() { AppContext.broadcast(updateAction); }

    /** Whether the user lets the app show notifications. */
    public boolean notificationsAllowed() {
        return NotificationManagerCompat.from(AppContext.context).areNotificationsEnabled();
    }

    /**
     * Keeps each topic's switch as the device's tags and sends them to the push service. The
     * distance topic is the "RT-InResortPushAllowed" setting instead.
     */
    public void saveTopics() {
        DataMap tags = new DataMap();
        SharedPreferences.Editor editor = prefs.edit();
        for (Object o : topics.items) {
            DataMap topic = (DataMap) o;
            String tag = topic.getString("pw_notification_tag_name");
            boolean enabled = topic.getBoolean("enabled");
            if ("basedistance".equals(tag)) {
                // Away from the resort its switch shows off whatever the choice: only one turned on there is a choice.
                if (enabled || LocationMonitor.nearbyIndex != -1) AppPrefs.putBoolean("RT-InResortPushAllowed", enabled);
                continue;
            }
            editor.putInt(tag, enabled ? 1 : 0);
            tags.put(enabled ? 1 : 0, tag);
        }
        editor.apply();
        DataMap params = new DataMap();
        params.putString(((DataMap) AppContext.resort.settings.get("pushCode")).getString("productionCode"), "application");
        params.putString(AppPrefs.getString("RT-PushDeviceID"), "hwid");
        params.put(tags, "tags");
        DataMap request = new DataMap();
        request.put(params, "request");
        postRequest(request, "https://cp.pushwoosh.com/json/1.3/setTags");
    }

    /**
     * Posts the body as JSON to the push service. The answer to a history request becomes the
     * message sections and is told with the loaded action (noteIndex 0 when it failed); other
     * answers are only logged when they fail.
     */
    public void postRequest(DataMap body, String url) {
        final boolean history = url.endsWith("getPushHistory");
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(new JSONObject((Map<?, ?>) body.toJava()).toString(), MediaType.get("application/json")))
                .build();
        HttpClient.enqueue(request, new AsyncCallback() {
            @Override public void onSuccess(Object result) {
                if (!history) return;
                lastFetch = new Date();
                DataMap answer = (DataMap) ApiUtils.parse((String) result);
                DataMap response = answer.getMap("response");
                setMessages(response != null ? response.getList("messages") : null);
                AppContext.broadcast(notificationsLoadedAction);
            }
            @Override public void onHttpError(int status) { failed(history, "HTTP error: status " + status); }
            @Override public void onError(Exception error) { failed(history, String.valueOf(error.getMessage())); }
        });
    }

    private static void failed(boolean history, String reason) {
        android.util.Log.e("PushState", reason);
        if (history) AppContext.broadcast(notificationsLoadedAction, 0, null);
    }

    /**
     * Puts the messages ("title", "body", "url", "send_date" as "yyyy-MM-dd HH:mm" in UTC) in sections by
     * day, newest first, each with its "date"; with none there is one empty section.
     */
    public void setMessages(DataList messages) {
        DataList sections = new DataList();
        DataList section = null;
        if (messages != null) {
            for (Object o : messages.items) {
                DataMap message = (DataMap) o;
                Date date = Date.from(LocalDateTime.parse(message.getString("send_date"), SEND_DATE).toInstant(ZoneOffset.UTC));
                message.put(new DateValue(date), "date");
                if (section == null || !ApiUtils.isSameDay(date, ((DataMap) section.get(0)).getDate("date"))) {
                    section = new DataList();
                    sections.add(section);
                }
                section.add(message);
            }
        }
        if (sections.size() == 0) sections.add(new DataList());
        messageSections = sections;
    }
}
