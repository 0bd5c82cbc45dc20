/*
 * Renders the shared forecast manager's bulletin text as a single HTML paragraph with the bulletin
 * class, read fresh on every bind.
 */
package com.welriria.apis;

import app.account.ForecastManager;

public final class BulletinRow extends TextRowHolder
{
    public BulletinRow(final GroupedListController c, final int type) {
        super(c, type);
    }

    @Override
    public final void bindRow(final IndexPath path) {
        this.setHtml("<p class=\"bulletin\">" + ForecastManager.shared().bulletinText() + "</p>", null);
    }
}
