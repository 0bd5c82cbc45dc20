package app.account;

import android.content.IntentFilter;

import com.welriria.cells.MultiActionReceiver;

import java.util.ArrayList;
import java.util.List;

import data.Attribute;
import data.DataList;
import data.DataMap;
import okhttp3.Request;
import tickets.Ticket;

/**
 * The saved lift tickets. A ticket is added by its ticket code, which the resort's server looks
 * up; the saved tickets are stored in the preferences ("RT-Tickets") and looked up again on
 * refresh, so their states stay current.
 */
public final class TicketStore {
    private static TicketStore instance;

    public final List<Ticket> tickets = new ArrayList<>();
    /** The tickets screen's settings from the resort's property list ("tickets"), or null. */
    public DataMap config;
    /** Lookups under way; the list is announced as updated once the last one answers. */
    public int pending;

    public static synchronized TicketStore getInstance() {
        if (instance == null) instance = new TicketStore();
        return instance;
    }
    public static TicketStore instance() { return getInstance(); }

    private TicketStore() {
        config = AppContext.resort == null ? null : AppContext.resort.getResort().getMap("tickets");
        AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(this, 15), new IntentFilter(".appToBackground"));
        Attribute saved = AppPrefs.getObject("RT-Tickets");
        if (saved instanceof DataList) {
            for (Object item : ((DataList) saved).items) tickets.add(new Ticket((DataMap) item));
        }
    }

    /** Looks the code up on the server and saves the ticket it names. */
    public void addTicketCode(String code) {
        lookup(code, -1);
    }

    /** Looks every saved ticket up again; the list is announced as updated when all have answered. */
    public void refresh() {
        if (pending > 0) return;
        for (int i = 0; i < tickets.size(); i++) lookup(tickets.get(i).code, i);
    }
    public void start() { refresh(); }

    /** index is the saved ticket to replace, or -1 for a new one. */
    private void lookup(String code, int index) {
        pending++;
        Request request = new Request.Builder().url(AppContext.baseUrl + "tickets/" + code).build();
        HttpClient.enqueueAuthorized(request, new TicketLookup(this, code, index));
    }

    /** A lookup's answer: a ticket's map, or null when the server had none or could not be asked. */
    void lookedUp(String code, int index, DataMap data, String error) {
        pending--;
        if (data != null) {
            Ticket ticket = new Ticket(data);
            // The list may have changed while the lookup was under way, so the code is checked.
            if (index >= 0 && index < tickets.size() && code.equals(tickets.get(index).code)) tickets.set(index, ticket);
            else if (index < 0) {
                for (int i = tickets.size() - 1; i >= 0; i--) if (code.equals(tickets.get(i).code)) tickets.remove(i);
                tickets.add(ticket);
            }
            save();
        } else if (index < 0) {
            AppContext.showAlert(0, "Ticket Not Added", error);
        }
        if (pending == 0 || index < 0) AppContext.broadcast(Ticket.ticketsUpdatedAction);
    }

    /** Stores the saved tickets as the server sent them. */
    public void save() {
        DataList list = new DataList();
        for (Ticket ticket : tickets) list.add(ticket.data);
        AppPrefs.putObject(list, "RT-Tickets");
    }

    /** Saves the tickets when the app goes to the background. */
    public void onAppBackground() { save(); }

    /** The answer to one ticket lookup. */
    static final class TicketLookup extends callback.AsyncCallback {
        final TicketStore owner;
        final String code;
        final int index;

        TicketLookup(TicketStore owner, String code, int index) {
            this.owner = owner;
            this.code = code;
            this.index = index;
        }

        @Override public void onSuccess(Object result) {
            owner.lookedUp(code, index, (DataMap) ApiUtils.parse((String) result), null);
        }

        @Override public void onHttpError(int status) {
            owner.lookedUp(code, index, null, status == 404 ? "No ticket has the code " + code.toUpperCase() + "."
                    : String.format("HTTP error: status %d", status));
        }

        @Override public void onError(Exception error) {
            owner.lookedUp(code, index, null, String.valueOf(error.getMessage()));
        }
    }
}
