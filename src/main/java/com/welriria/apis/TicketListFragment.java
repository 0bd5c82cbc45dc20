/*
 * Shows saved tickets in two sections: section 0 holds one row that opens the create-ticket
 * dialog, and section 1 lists TicketStore's tickets or one message row when there are none.
 * viewTypeAt picks 0, 1 or 2, and holderForType maps those to the create row, ticket rows and the
 * message row. The store is refreshed on resume and on pull, and a receiver filtered on
 * Ticket.updatedAction is attached to the controller.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.account.AppContext;
import app.account.TicketStore;
import tickets.Ticket;

public class TicketListFragment extends GroupedListController {
	public final ControllerReceiver refreshReceiver = new ControllerReceiver(this,16);
	
	@Override
	public final boolean canEditItemAt(IndexPath indexPath) {
		// Only real ticket rows can be swiped away; the placeholder row in an empty list cannot.
		return indexPath.section == 1&&TicketStore.instance().tickets.size() > 0;
	}
	
	@Override
	public final BaseCellViewHolder holderForType(int type) {
		if (type == 0) {
			return new TicketRowHolder(this,0);
		}
		if (type == 1) {
			return new TicketRowHolder(this,1);
		}
		return new MessageRowHolder(this,2);
	}
	
	@Override
	public final int numberOfRowsInSection(int section) {
		if (section == 0) return 1;
		// Example: 3 saved tickets give 3 rows; none gives 1 row for the message.
		return (TicketStore.instance().tickets.size() > 0)?
				TicketStore.instance().tickets.size():1;
	}
	
	@Override
	public final int numberOfSections() {
		return 2;
	}
	
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		lFilter = new IntentFilter(Ticket.updatedAction);
		lReceiver = refreshReceiver;
		configureFromDictionary(TicketStore.instance().config);
		refreshEnabled(true);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		TicketStore.instance().refresh();
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		AppContext.trackEvent("Action", "Tickets");
	}
	
	@Override
	public final void removeItemAt(IndexPath indexPath) {
		// The store list is edited, then saved, then the table is reloaded, so the removal
		// persists and is shown.
		Ticket ticket = (indexPath.section == 1)? TicketStore.instance().tickets.get(indexPath.row):null;
		TicketStore store = TicketStore.instance();
		
		store.tickets.remove(ticket);
		store.save();
		dataUpdated();
	}
	
	@Override
	public final void startRefresh() {
		// With no tickets there is nothing to refresh, so the refresh indicator is ended at once.
		if (TicketStore.instance().tickets.size() > 0) TicketStore.instance().refresh();
		else endRefresh();
	}
	
	@Override
	public final void tappedAt(IndexPath indexPath) {
		if (indexPath.section == 0) {
			TicketCodeDialogFragment fragment = new TicketCodeDialogFragment();
			Bundle bundle = new Bundle();
			fragment.setArguments(bundle);
			bundle.putString("pageTitle", "Create Ticket");
			host.presentFragment(fragment,"createTicket");
		} else if (indexPath.section == 1) {
			TicketDialogFragment fragment = new TicketDialogFragment();
			Bundle bundle = new Bundle();
			fragment.setArguments(bundle);
			bundle.putString("pageTitle", "Ticket");
			// The row index is passed as ticketID, so it indexes the store's list as it stands
			// when tapped.
			bundle.putInt("ticketID", indexPath.row);
			host.presentFragment(fragment,"showTicket");
		}
	}
	
	@Override
	public final String titleForHeaderInSection(int section) {
		if (section == 1) {
			return "Saved Tickets";
		} else {
			return null;
		}
	}
	
	@Override
	public final int viewTypeAt(IndexPath indexPath) {
		if (indexPath.section == 1) {
			return (TicketStore.instance().tickets.size() > 0)? 1:2;
		} else {
			return 0;
		}
	}
}
