package tickets;

import app.account.ApiUtils;
import data.DataMap;

/**
 * A lift ticket, as the resort's server describes it for its ticket code. It is kept as the map
 * the server sent, so the saved tickets can be stored as they came.
 */
public final class Ticket {
    /** Sent when the saved tickets or their states changed. */
    public static final String ticketsUpdatedAction = ".ticketsUpdated", updatedAction = ticketsUpdatedAction;

    public final DataMap data;
    public final String name, code, status, serial, owner;

    public Ticket(DataMap data) {
        this.data = data;
        name = data.getString("name");
        code = data.getString("code");
        status = data.getString("status");
        serial = data.getString("serial");
        owner = data.getString("owner");
    }

    public String title() { return data.getString("title"); }
    public String type() { return data.getString("type"); }
    public String description() { return data.getString("description"); }

    /** The state in words, with the last day of use when there is one. */
    public String statusLabel() {
        String until = data.getString("validTo");
        return ApiUtils.formatTitle(status) + (until != null ? " (valid until " + until + ")" : "");
    }
}
