/*
 * Fills a single text row in one of three modes. Modes 0 and 1 show the footer or header title
 * that the adapter's owner gives for the row's section. Mode 2 shows the trail open and groomed
 * counts from the forecast report. The TableAdapter constructor serves modes 0 and 1 and keeps the
 * adapter in source. The view constructor always gives mode 2 and keeps the view itself in source,
 * so in that mode source and textView are the same TextView.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.TextView;

import data.DataMap;
import app.account.AppContext;
import app.account.ForecastManager;

public final class TrailStatusHolder extends BaseCellViewHolder {

    public Object source;
    public final int mode;
    public TextView textView;

    public TrailStatusHolder(TableAdapter c, TextView view, int mode) {
        super(c.owner, view);
        this.mode = mode;
        source = c;
        this.textView = view;
        // Header and footer views are disabled; the mode 2 constructor leaves the enabled state
        // alone.
        view.setEnabled(false);
    }

    public TrailStatusHolder(GroupedListController owner, View ul) {
        super(owner, ul);
        this.mode = 2;
        source = ul;
        this.textView = (TextView) ul;
    }

    @Override
    public final void bindRow(IndexPath ip) {
        switch (mode) {
            case 0:
                TableAdapter tableAdapter0 = (TableAdapter)source;
                textView.setText( tableAdapter0.owner.titleForFooterInSection(ip.section) );
                break;
            case 1:
                TableAdapter tableAdapter1 = (TableAdapter)source;
                textView.setText( tableAdapter1.owner.titleForHeaderInSection(ip.section) );
                break;
            default: {
                TextView view = (TextView) source;
                // The open summary is set first as a fallback and stays only when both counts
                // below come back null.
                textView.setText( ForecastManager.getInstance().openSummary(" open") );
                ForecastManager mgr = ForecastManager.getInstance();
                DataMap v = (DataMap) mgr.report.getMap("trailsOpen");
                String s1 = mgr.formatCount( v.getString("value"), " open");
                String slashLast;
                // hideGroomed drops the groomed part entirely.
                if (AppContext.resort.hideGroomed) {
                    slashLast = null;
                } else {
                    ForecastManager groomedMgr = ForecastManager.getInstance();
                    slashLast = groomedMgr.formatCount(groomedMgr.report.getMap("trailsGroomed").getString("value"), " groomed");
                }
                // When both parts are present they are joined with a comma; otherwise whichever
                // one is non-null is shown.
                if (s1 != null)
                    view.setText( (slashLast != null) ? s1 + ", " + slashLast : s1 );
                else if (slashLast != null)
                    view.setText(slashLast);
                break;
            }
        }
    }

}
