/*
 * Shows a DataList of item maps in one section without headers, each row bound by ItemRowHolder
 * kind 0. A tap on the row itself does nothing; only the accessory opens the item. The item is
 * first offered to host.handleItem, then opened as a web page or as text.
 */
package com.welriria.apis;

import android.os.Bundle;

import app.account.AppContext;
import data.DataList;
import data.DataMap;

/**
 * A list of items by "name", each opened by its more button: the view item it is, else its page
 * ("url"), else its text ("text").
 */
public class ItemListController extends GroupedListController {
    /**
     * Starts empty, so a list made without newInstance shows zero rows.
     */
    public DataList items = new DataList();

    public static ItemListController newInstance(DataList items) {
        ItemListController c = new ItemListController();
        // The caller's list itself is kept.
        c.items = items;
        return c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headersEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged under the pageTitle argument.
        AppContext.trackEvent("Activity", args.getString("pageTitle"));
    }

    @Override public int numberOfSections() { return 1; }

    @Override public int numberOfRowsInSection(int section) { return items.size(); }

    @Override public BaseCellViewHolder holderForType(int type) { return new ItemRowHolder(this, 0); }

    @Override public void tappedAt(IndexPath path) {}

    @Override
    public void tappedAccessoryAt(IndexPath path) {
        DataMap item = items.getMap(path.row);
        // handleItem gets the first chance; when it returns true nothing else opens.
        if (host.handleItem(item)) return;
        // url wins over text, and an item with neither does nothing on tap.
        if (item.getString("url") != null) host.pushFragment(WebViewController.newInstance(item.getString("url"), item.getString("name")));
        else if (item.getString("text") != null) host.pushFragment(WebViewController.newInstanceWithString(item.getString("text"), item.getString("name")));
    }
}
