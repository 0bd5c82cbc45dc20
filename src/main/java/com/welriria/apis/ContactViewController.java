package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.ContactsSync;
import data.DataList;
import data.DataMap;
import data.StringAttribute;

/**
 * The directory's groups named by the item's "tags" (comma separated), as collapsible sections,
 * with only the contacts that have the item's "groupFilter" key when it has one. Rows are drawn
 * by the item's "cellType": ImageCell, HybridCell, SimpleCell or a plain row with a call or text
 * icon. The action buttons reach the contact; the more button opens its detail.
 */
public class ContactViewController extends GroupedListController {
    /** The contact detail's rows, in order. */
    public static final String[] DETAIL_KEYS = { "imageUrl", "image", "z_detail", "hoursOfOperation", "number", "sms", "email", "address", "url" };
    public final ControllerReceiver receiver = new ControllerReceiver(this, 6);
    private final DataMap data = new DataMap();
    /** The keys that make a detail worth opening when a contact has two or more of them. */
    private final ArrayList<String> contactKeys = new ArrayList<>(Arrays.asList("number", "sms", "email", "address", "url", "hoursOfOperation", "z_detail"));
    private String cellType, groupFilter;
    private boolean hidesMoreButton;

    public static DataMap getData(ContactViewController c) { return c.data; }
    public static String getGroupFilter(ContactViewController c) { return c.groupFilter; }
    public static boolean hidesMoreButton(ContactViewController c) { return c.hidesMoreButton; }
    public static ArrayList<String> contactKeys(ContactViewController c) { return c.contactKeys; }

    public static DataMap contactAt(ContactViewController c, IndexPath path) { return c.group(path.section).getList("contacts").getMap(path.row); }

    private DataList groups() {
        DataList groups = data.getList("contactGroups");
        return groups != null ? groups : new DataList();
    }

    private DataMap group(int section) { return groups().getMap(section); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cellType = String.valueOf(args.getString("cellType"));
        groupFilter = args.getString("groupFilter");
        hidesMoreButton = args.getBoolean("hidesMoreButton");
        DataList tags = new DataList();
        for (String tag : String.valueOf(args.getString("tags")).split(","))
            if (!tag.trim().isEmpty()) tags.add(new StringAttribute(tag.trim()));
        data.put(tags, "tags");
        DataList groups = ContactsSync.shared().groupsForTags(tags, groupFilter);
        if (groups != null) data.put(groups, "contactGroups");
        lFilter = new IntentFilter(ContactsSync.contactsUpdatedAction);
        lFilter.addAction(ContactsSync.contactUpdatedAction);
        lReceiver = receiver;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Report", "Contacts");
    }

    /** The open sections stay open; with one group only, it is open. */
    @Override
    public void dataUpdated() {
        boolean[] open = collapsibleSections;
        collapsibleSections = Arrays.copyOf(open, numberOfSections());
        if (collapsibleSections.length == 1) collapsibleSections[0] = true;
        super.dataUpdated();
    }

    @Override
    public void resetAdapter() {
        super.resetAdapter();
        if (collapsibleSections.length == 1) {
            collapsibleSections[0] = true;
            dataUpdated();
        }
    }

    /** A contact's picture may come after its section was closed: a row no longer shown is not redrawn. */
    @Override
    public void reloadRow(IndexPath path) {
        if (path.section < numberOfSections() && path.row < numberOfRowsInSection(path.section)) super.reloadRow(path);
    }

    @Override public int numberOfSections() { return groups().size(); }

    @Override
    public int numberOfRowsInSection(int section) {
        return collapsibleSections != null && collapsibleSections[section] ? group(section).getList("contacts").size() : 0;
    }

    @Override public int headerTypeForSection(int section) { return -1; }

    @Override public BaseCellViewHolder headerForType(int type) { return new HeaderHolder(this); }

    @Override public String titleForHeaderInSection(int section) { return ApiUtils.formatTitle(group(section).getString("name")); }

    @Override
    public BaseCellViewHolder holderForType(int type) {
        switch (cellType) {
            case "ImageCell": return new ImageCellBinder(this, 2);
            case "HybridCell": return new ContactHybridRowHolder(this);
            case "SimpleCell": return new MessageCellHolder(this);
            default: return new ItemRowHolder(this, 1);
        }
    }

    /** A plain row calls the contact, or texts it when it has no number; a picture opens the detail. */
    @Override
    public void tappedAt(IndexPath path) {
        DataMap contact = contactAt(this, path);
        if (cellType.equals("ImageCell")) tappedAccessoryAt(path);
        else ContactsSync.shared().handleTap(contact.containsKey("number") ? "number" : "sms", contact, host);
    }

    @Override
    public void tappedButtonAt(IndexPath path, String key) { ContactsSync.shared().handleTap(key, contactAt(this, path), host); }

    @Override
    public void tappedAccessoryAt(IndexPath path) {
        DataMap contact = contactAt(this, path);
        SectionedListAdapter detail = new SectionedListAdapter(new DataList(contact), new ArrayList<>(Arrays.asList(DETAIL_KEYS)));
        host.pushFragment(detail, ApiUtils.formatName(contact.getString("name")));
    }
}
