package app.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welriria.SNT.R;
import com.welriria.apis.IndexPath;
import com.welriria.apis.WebViewController;
import com.welriria.cells.MultiActionReceiver;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import data.DataList;
import data.DataMap;
import ui.HostActivity;

/**
 * The resort's contact directory, checked against the server with its ETag: groups ("tag",
 * "name", "contacts"), each contact with a "name" and any of the action keys, "imageUrl",
 * "hoursOfOperation" (seven "HH:mm-HH:mm" ranges from Sunday, "" when closed) and "z_detail".
 */
public final class ContactsSync {
    /** The directory changed; contactUpdatedAction: an image came (noteIndex the kind asked with, noteTag the row). */
    public static final String contactsUpdatedAction = ".contactsUpdated", contactUpdatedAction = ".contactUpdated",
            updateAction = contactUpdatedAction;
    /** The keys a contact can be reached by, and their icons, by index. */
    public static final String[] actionKeys = { "number", "sms", "email", "address", "url" }, keys = actionKeys;
    public static final int[] actionIcons = { R.drawable.phone, R.drawable.sms, R.drawable.email, R.drawable.map, R.drawable.web },
            iconIds = actionIcons;
    private static ContactsSync instance;

    public String url = AppSession.url("contacts");
    public DataList cached;
    public boolean checking;

    private ContactsSync() {
        cached = (DataList) AppPrefs.getObject("RT-ContactsList");
        MultiActionReceiver receiver = new MultiActionReceiver(this, 7);
        AppContext.broadcastManager.registerReceiver(receiver, new IntentFilter(".appToForeground"));
        // Checks at once, as on coming to the foreground.
        receiver.onReceive(AppContext.context, new Intent(".appToForeground"));
    }

    public static synchronized ContactsSync getInstance() {
        if (instance == null) instance = new ContactsSync();
        return instance;
    }
    public static ContactsSync shared() { return getInstance(); }

    /**
     * The directory's groups whose "tag" is among the tags, in the tags' order; with a filter (a
     * contact key), only the contacts that have it, and no group left empty. Null before the
     * directory is here.
     */
    public DataList groupsForTags(DataList tags, String filter) {
        if (cached == null) return null;
        DataList groups = new DataList();
        for (Object tag : tags.items) {
            for (Object item : cached.items) {
                DataMap group = (DataMap) item;
                if (!tag.toString().equals(group.getString("tag"))) continue;
                if (filter != null) {
                    DataList contacts = new DataList();
                    for (Object contact : group.getList("contacts").items)
                        if (((DataMap) contact).containsKey(filter)) contacts.add((DataMap) contact);
                    if (contacts.size() == 0) continue;
                    DataMap filtered = new DataMap();
                    filtered.map.putAll(group.map);
                    filtered.put(contacts, "contacts");
                    group = filtered;
                }
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Whether the contact is open at that time: "Open until 5:00 PM", "Opens at 8:00 AM", "Closed"
     * or "Closed today"; null without hours.
     */
    public String hoursText(DataMap contact, Date date) {
        DataList hours = contact.getList("hoursOfOperation");
        if (hours == null || hours.size() < 7) return null;
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        String[] range = hours.get(now.get(Calendar.DAY_OF_WEEK) - 1).toString().split("-");
        if (range.length != 2) return "Closed today";
        LocalTime time = LocalTime.of(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        LocalTime open = LocalTime.parse(range[0].trim()), close = LocalTime.parse(range[1].trim());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        if (time.isBefore(open)) return "Opens at " + open.format(format);
        if (time.isBefore(close)) return "Open until " + close.format(format);
        return "Closed";
    }

    /** The image, or null while it is fetched (contactUpdatedAction with kind and row follows). */
    public Bitmap loadImage(String url, int kind, IndexPath row) {
        return ImageDownloadHandler.cachedImage(url, contactUpdatedAction, kind, row);
    }
    public Bitmap imageFor(String url, int kind, IndexPath row) { return loadImage(url, kind, row); }

    /**
     * Reaches the contact by the key: calls its number, texts its sms number, writes to its email,
     * shows its address on a map or opens its web page. Other keys do nothing.
     */
    public void handleTap(String key, DataMap contact, HostActivity host) {
        String value = contact.getString(key), name = ApiUtils.formatName(contact.getString("name"));
        if (value == null) return;
        Intent intent;
        switch (key) {
            case "number": intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)); break;
            case "sms": intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value)); break;
            case "email": intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)); break;
            case "address": intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value))); break;
            case "url":
                host.pushFragment(WebViewController.newInstance(value, name));
                return;
            default:
                return;
        }
        AppContext.logEvent("Contact", key + ": " + name);
        try {
            host.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppContext.showAlert(0, name, "No app on this device can open " + value + ".");
        }
    }
}
