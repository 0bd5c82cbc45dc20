/*
 * The resort server stand-in's route for the access gate: the app posts the address a user gives
 * ({"address": ...}); the server keeps every address it has been given and answers whether this
 * one is new and how many it holds. An address that is missing or not of the form name@host.domain
 * is refused with 400.
 */
package server;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class WebRoutes {
    private WebRoutes() {}

    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** The addresses given so far, in lower case, kept while the process runs. */
    public static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void register(ResortServer s) {
        s.route("POST /api/v1/access", request -> {
            Object body = request.body == null || request.body.isEmpty() ? null : TicketRoutes.Json.parse(request.body);
            Object address = body instanceof Map ? ((Map<?, ?>) body).get("address") : null;
            if (!(address instanceof String) || !ADDRESS.matcher(((String) address).trim()).matches()) {
                return ResortServer.Reply.error(400, "no valid address");
            }
            boolean isNew = addresses.add(((String) address).trim().toLowerCase(Locale.ROOT));
            return ResortServer.Reply.json(200, "{\"address\":" + TicketRoutes.Json.write(((String) address).trim())
                    + ",\"new\":" + isNew + ",\"count\":" + addresses.size() + "}");
        });
    }
}
