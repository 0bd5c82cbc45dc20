/*
 * Fills a two-text row in one of three layouts chosen by kind: 0 is the create-ticket prompt, 1 is
 * a saved ticket read from TicketStore by row, and any other value is a season summary from the
 * current provider's WorkSummary.
 */
package com.welriria.apis;

import android.graphics.Color;
import android.widget.TextView;

import java.util.List;

import app.account.TicketStore;
import app.account.ProviderHolder;
import app.account.WorkSummary;
import app.account.AppContext;
import app.account.ApiUtils;
import tickets.Ticket;

public final class TicketRowHolder extends TextRowHolder {
	
	public final int kind;
	
	public TicketRowHolder(GroupedListController listController, int kind) {
		super(listController, 0);
		this.kind = kind;
	}
	
	@Override
	public final void bindRow(IndexPath indexPath) {
		switch (kind) {
			default:
				TextView detailField = (TextView)detailView;
				WorkSummary stats = ProviderHolder.current.runSummary;
				// Singular wording for exactly one day: a label Season with 1 day gives "Season (1
				// day total)", with 4 gives "Season (4 days total)".
				String statsText = String.format((stats.daysRode == 1)? "%s (%d day total)" : "%s (%d days total)",
							ProviderHolder.label(), stats.daysRode);
				TextView contentField = (TextView)contentView;
				contentField.setText(statsText);
				contentField.setTextColor(Color.BLUE);
				
				// Imperial settings show distance and trek count only; otherwise vertical drop is
				// added. runLength is divided by 1000 before formatting, so 12500 becomes 12.5.
				if (AppContext.settings.imperial) {
					detailField.setText(String.format("Distance: %s, Treks: %d",
							ApiUtils.formatDistance(stats.runLength/1000.0f,true),stats.trekCount));
				} else {
					detailField.setText(String.format("Vertical: %s, Distance: %s, Lifts/Runs: %d",
						ApiUtils.formatVertical(stats.verticalDrop,true),ApiUtils.formatDistance(stats.runLength/1000.0f,true), stats.trekCount));
				}
				break;
			case 0:
				((TextView)contentView).setText("Create Ticket From Ticket Code");
				((TextView)detailView).setText("");
				break;
			case 1:
				detailField = (TextView)detailView;
				contentField = (TextView)contentView;
				Ticket ticket = null;
				if(indexPath.section == 1){
					TicketStore store = TicketStore.instance();
					List<Ticket> tickets = store.tickets;
					ticket = tickets.get(indexPath.row);
				}
				if (ticket.name != null) {
					contentField.setText(ticket.title() + "\n" + ticket.name + " [" + ticket.code + "]");
				} else {
					contentField.setText(ticket.title() + "\n[" + ticket.code + "]");
				}
				// Only a status of exactly "ACTIVE" enables the row and adds the tap hint; every
				// other status disables it.
				if (ticket.status.equals("ACTIVE")) {
					detailField.setText(ticket.statusLabel() + "\nTap to open your Direct-To-Lift code");
					setItemEnabled(true);
				} else {
					detailField.setText(ticket.statusLabel());
					setItemEnabled(false);
				}
				break;
		}
	}
}
