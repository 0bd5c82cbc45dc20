/*
 * The resort server stand-in's account routes: the users' profiles (display name, email address,
 * picture), kept in ResortServer.users from data/accounts/users.json and what is posted. A user
 * signs in with register (its uid from the sign-in service) and gets a user token; users/me reads
 * and changes that user's profile; display names and email addresses can be checked for use.
 */
package server;

import static server.ResortServer.Reply.error;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.ResortServer.Reply;
import server.ResortServer.Request;
import server.TicketRoutes.Json;

public final class AccountRoutes {
    private AccountRoutes() {}

    /** The fields of a user that its owner may set. */
    private static final String[] FIELDS = { "display_name", "email_address", "profile_image", "hide_display_name", "pushwoosh_user_id" };

    public static void register(ResortServer s) {
        try {
            for (Object item : (List<?>) Json.parse(s.data("accounts/users.json"))) {
                Map<String, Object> user = new LinkedHashMap<>(Json.map(item));
                s.users.put((String) user.get("uid"), user);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Asked before any sign-in, with the app token.
        s.route("GET /api/v1/users/check_display_name", request -> !s.authorized(request) ? error(401, "No app token")
                : Reply.json(200, String.valueOf(taken(s, "display_name", request.params.get("display_name"), null))));

        s.route("GET /api/v1/users/check_user_attributes", request -> !s.authorized(request) ? error(401, "No app token")
                : Reply.json(200, "{\"display_name_exists\":" + taken(s, "display_name", request.params.get("display_name"), null)
                + ",\"email_address_exists\":" + taken(s, "email_address", request.params.get("email_address"), null) + "}"));

        // Signs a user in, created with its display name the first time, and gives it a new token.
        s.route("POST /api/v1/users/register", request -> {
            Map<String, Object> body = Json.map(Json.parse(request.body));
            String uid = (String) body.get("uid");
            if (uid == null) return error(400, "A uid is needed");
            Map<String, Object> user = s.users.get(uid);
            if (user == null) {
                if (body.get("display_name") == null) return error(404, "No such user");
                user = new LinkedHashMap<>();
                user.put("id", (double) (s.users.size() + 1));
                user.put("uid", uid);
                user.put("hide_display_name", false);
            }
            Reply refused = update(s, user, body);
            if (refused != null) return refused;
            s.users.put(uid, user);
            String token = UUID.randomUUID().toString();
            s.userTokens.put(token, uid);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("token", token);
            account.put("user", user);
            return Reply.json(200, Json.write(account));
        });

        s.route("GET /api/v1/users/me", request -> {
            Map<String, Object> user = signedIn(s, request);
            return user == null ? error(401, "Not signed in") : Reply.json(200, Json.write(user));
        });

        s.route("PUT /api/v1/users/me", request -> {
            Map<String, Object> user = signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            Reply refused = update(s, user, Json.map(Json.parse(request.body)));
            return refused != null ? refused : Reply.json(200, Json.write(user));
        });
    }

    /** The user the request's token signed in, or null. */
    public static Map<String, Object> signedIn(ResortServer s, Request request) {
        String uid = request.token == null ? null : s.userTokens.get(request.token);
        return uid == null ? null : s.users.get(uid);
    }

    /** Sets the fields given; a display name or email address another user has is refused. */
    private static Reply update(ResortServer s, Map<String, Object> user, Map<String, Object> body) {
        if (taken(s, "display_name", (String) body.get("display_name"), user.get("uid")))
            return error(409, "That display name is in use");
        if (taken(s, "email_address", (String) body.get("email_address"), user.get("uid")))
            return error(409, "That email address is in use");
        // A picture sent as a list of byte values is kept as Base64, as one sent as text.
        if (body.get("profile_image") instanceof List) {
            List<?> values = (List<?>) body.get("profile_image");
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) values.get(i)).byteValue();
            body.put("profile_image", Base64.getEncoder().encodeToString(bytes));
        }
        for (String field : FIELDS) if (body.containsKey(field)) user.put(field, body.get(field));
        return null;
    }

    /** Whether a user other than uid has that value (letter case aside); never for an empty value. */
    static boolean taken(ResortServer s, String field, String value, Object uid) {
        if (value == null || value.trim().isEmpty()) return false;
        for (Map<String, Object> user : s.users.values()) {
            if (!user.get("uid").equals(uid) && value.trim().equalsIgnoreCase((String) user.get(field))) return true;
        }
        return false;
    }
}
