package app.account;

import android.content.Intent;
import android.content.IntentFilter;

import com.welriria.cells.MultiActionReceiver;

import data.DataMap;

/**
 * What the server holds for the home screen, checked with its ETag: a notice (its "title" and
 * "url"), the tiles' messages by tile key, and a popup message ("id", "title", "message", "url",
 * "imageUrl") shown once.
 */
public final class NoticeChecker {
    private static NoticeChecker instance;

    /** The notice URL with a %s for the language. */
    public String urlFormat = AppSession.url("notice?lang=%s");
    public DataMap notice, popupData, tileMessages;
    public boolean checking;

    private NoticeChecker() {
        notice = (DataMap) AppPrefs.getObject("RT-NoticeDictionary");
        tileMessages = (DataMap) AppPrefs.getObject("RT-TileMessages");
        popupData = (DataMap) AppPrefs.getObject("RT-HomePopupDictionary");
        IntentFilter filter = new IntentFilter(".appToForeground");
        filter.addAction(".networkOn");
        MultiActionReceiver receiver = new MultiActionReceiver(this, 13);
        AppContext.broadcastManager.registerReceiver(receiver, filter);
        // Checks at once, as on coming to the foreground.
        receiver.onReceive(AppContext.context, new Intent(".appToForeground"));
    }

    public static synchronized NoticeChecker getInstance() {
        if (instance == null) instance = new NoticeChecker();
        return instance;
    }
    public static NoticeChecker shared() { return getInstance(); }

    public boolean hasNotice() { return notice != null && notice.getString("url") != null; }

    /**
     * Takes the server's answer: the notice and the tiles' messages at once; a popup not seen
     * before once its image is here (TaggedCallback kind 3 stores it and tells the home screen).
     */
    public void update(DataMap answer) {
        notice = answer.getMap("notice");
        tileMessages = answer.getMap("tileMessages");
        store(notice, "RT-NoticeDictionary");
        store(tileMessages, "RT-TileMessages");
        AppContext.broadcast(".tileMessageUpdated");
        DataMap popup = answer.getMap("popup");
        if (popup == null || popupData != null && String.valueOf(popup.getString("id")).equals(popupData.getString("id"))) return;
        popupData = popup;
        if (popup.getString("imageUrl") != null) {
            HttpClient.download(popup.getString("imageUrl"), new ImageDownloadHandler(new TaggedCallback(this, 3), null, 2));
        } else {
            AppPrefs.putObject(popup, "RT-HomePopupDictionary");
            AppContext.broadcast(".popupMessageUpdated");
        }
    }

    private static void store(DataMap value, String key) {
        if (value != null) AppPrefs.putObject(value, key); else AppPrefs.remove(key);
    }
}
