/*
 * The leaderboard area of the resort server stand-in: the scores posted from track logs (one
 * summary a user and day, seeded from data/leaderboard/scores.json), the leaderboard ranked from
 * them for a span of days, the users' groups and memberships, location sharing within a group and
 * the users' profile images. Users and user tokens are ResortServer's (AccountRoutes keeps them).
 * Every route is under /api/v1/resorts/<resort>/ for each resort of the data folder, except the
 * profile images (/api/v1/users/<id>/profile_image, with the app token).
 */
package server;

import static server.ResortServer.Reply.error;
import static server.TicketRoutes.Json.number;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ResortServer.Reply;
import server.ResortServer.Request;
import server.TicketRoutes.Json;

/**
 * One instance, made by register and kept in last, holds every score, group, membership and shared
 * position, and the routes of all resorts share it, so a group made under one resort is seen under
 * every other. Each handler finds its caller through AccountRoutes.signedIn and the users of
 * ResortServer, and rejects unsigned requests before reading the body. Ids are stored as doubles
 * and compared through id, so a path's text such as "3" matches a stored 3.0. Memberships link
 * groups to users, and the leaderboard folds each user's day summaries into one row and ranks the
 * rows.
 */
public final class LeaderboardRoutes {
    /** The statistics of a leaderboard row, summed over its days except the speeds. */
    private static final String[] STATS = { "total_distance_vertical", "total_distance_surface", "speed_average", "speed_max",
            "total_days_skied", "total_tracks" };

    private final ResortServer s;
    /** Each user's (uid) day summaries by date (yyyy-MM-dd). */
    private final Map<String, Map<String, Map<String, Object>>> scores = new LinkedHashMap<>();
    /**
     * Groups by integer id, each holding group_id (as a double) and group_name.
     */
    private final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    /** Memberships: id, group_id, uid, is_owner, status, is_sharing_location. */
    private final List<Map<String, Object>> memberships = new ArrayList<>();
    /** The last position of each sharing membership (by its id). */
    private final Map<Integer, Map<String, Object>> locations = new LinkedHashMap<>();
    /**
     * Both counters start at 1 for each server started and only grow, so a deleted group's or
     * membership's id is not handed out again.
     */
    private int nextGroupId = 1, nextMembershipId = 1;
    /** The routes of the server started last. */
    public static LeaderboardRoutes last;

    private LeaderboardRoutes(ResortServer s) { this.s = s; }

    public static void register(ResortServer s) {
        // Each register replaces last, so only the most recent server's state is reachable through
        // it.
        LeaderboardRoutes routes = last = new LeaderboardRoutes(s);
        try {
            String seed = s.data("leaderboard/scores.json");
            // A missing seed file gives no scores rather than an error.
            for (Object item : seed == null ? List.of() : (List<?>) Json.parse(seed)) {
                Map<String, Object> day = new LinkedHashMap<>(Json.map(item));
                String uid = (String) day.remove("uid");
                // Seeds give days_ago instead of a date, so they stay current: days_ago 0 becomes
                // today's date and 1 yesterday's, in yyyy-MM-dd form, which sorts as text in date
                // order.
                day.put("log_date", s.today().minusDays(((Number) day.remove("days_ago")).longValue()).toString());
                // A later seed for the same user and date replaces the earlier one.
                routes.scores.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put((String) day.get("log_date"), day);
            }
        } catch (Exception e) {
            // A malformed seed stops registration instead of leaving the scores partly loaded.
            throw new IllegalStateException(e);
        }
        File[] resorts = new File(s.dataDir, "api/v1/resorts").listFiles(File::isDirectory);
        // Without a resorts folder no per-resort routes exist, but the picture route below is
        // still registered.
        for (File resort : resorts == null ? new File[0] : resorts) routes.routes("/api/v1/resorts/" + resort.getName());

        s.route("GET /api/v1/users/*", request -> {
            if (!s.authorized(request)) return error(401, "No app token");
            // For /api/v1/users/7/profile_image the split gives "", api, v1, users, 7,
            // profile_image, so parts[4] is the user's id and parts[5] must be profile_image.
            String[] parts = request.path.split("/");
            Map<String, Object> user = routes.userById(parts[4]);
            if (user == null || user.get("profile_image") == null || parts.length < 6 || !parts[5].equals("profile_image"))
                return error(404, "No such picture");
            // The picture is kept as Base64 (AccountRoutes.update turns byte lists into it); the
            // MIME decoder also skips line breaks. The type is always sent as image/png.
            return new Reply(200, "image/png", Base64.getMimeDecoder().decode((String) user.get("profile_image")));
        });
    }

    private void routes(String base) {
        // Needs no sign-in; a signed-in caller only gets its own row added.
        s.route("GET " + base + "/leaderboard", this::leaderboard);

        s.route("POST " + base + "/scores", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            Map<String, Object> day = new LinkedHashMap<>(Json.map(Json.parse(request.body)));
            // log_date keys the day, so posting the same date again replaces that day's summary;
            // its form is not checked here, and totals compares it as text.
            if (!(day.get("log_date") instanceof String)) return error(400, "A log_date is needed");
            scores.computeIfAbsent((String) user.get("uid"), k -> new LinkedHashMap<>()).put((String) day.get("log_date"), day);
            return Reply.json(200, Json.write(day));
        });

        s.route("GET " + base + "/user_groups", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            List<Object> list = new ArrayList<>();
            // One entry per membership of the caller, pending invitations included.
            for (Map<String, Object> mine : memberships) {
                if (mine.get("uid").equals(user.get("uid"))) list.add(group(mine));
            }
            return Reply.json(200, Json.write(Map.of("user_groups", list)));
        });

        s.route("POST " + base + "/user_groups", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            String name = (String) Json.map(Json.parse(request.body)).get("group_name");
            // Only the length is checked, so two groups may share a name.
            if (name == null || name.length() < 6) return error(400, "A group name needs at least 6 characters");
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("group_id", (double) nextGroupId);
            group.put("group_name", name);
            groups.put(nextGroupId++, group);
            // The creator becomes the owner at once, ACTIVE and not sharing its location.
            Map<String, Object> owner = membership(group, user, true, "ACTIVE");
            return Reply.json(200, Json.write(group(owner)));
        });

        s.route("DELETE " + base + "/user_groups/*", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            // With base and its slash removed, user_groups/3 splits into two parts and
            // user_groups/3/user_group_memberships/9 into four, so parts[1] is the group and
            // parts[3] the membership.
            String[] parts = request.path.substring(base.length() + 1).split("/");
            // Any membership counts, a pending invitation too, so an invited user can decline by
            // removing itself.
            Map<String, Object> mine = own(parts[1], user);
            if (mine == null) return error(404, "No such group");
            if (parts.length == 2) {
                if (!Boolean.TRUE.equals(mine.get("is_owner"))) return error(403, "Only the group's owner may delete it");
                groups.remove(id(parts[1]));
                // Removes every membership of the group, the owner's included.
                memberships.removeIf(m -> m.get("group_id").equals(mine.get("group_id")));
                return Reply.json(200, "{}");
            }
            Map<String, Object> member = membershipById(parts[3]);
            if (member == null || !member.get("group_id").equals(mine.get("group_id"))) return error(404, "No such member");
            // The owner can only delete the whole group, never leave it.
            if (Boolean.TRUE.equals(member.get("is_owner"))) return error(403, "The group's owner cannot leave it");
            // A member may remove itself; removing anyone else takes the owner.
            if (member != mine && !Boolean.TRUE.equals(mine.get("is_owner"))) return error(403, "Only the group's owner may remove members");
            memberships.remove(member);
            // Dropping the position keeps locations to current memberships.
            locations.remove(id(member.get("id")));
            return Reply.json(200, "{}");
        });

        s.route("GET " + base + "/user_groups/*", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            String[] parts = request.path.substring(base.length() + 1).split("/");
            Map<String, Object> mine = own(parts[1], user);
            // A third path part is needed: user_group_memberships lists the members, anything else
            // returns the shared positions.
            if (mine == null || parts.length < 3) return error(404, "No such group");
            if (parts[2].equals("user_group_memberships")) return Reply.json(200, Json.write(Map.of("user_group_memberships", members(mine.get("group_id")))));
            List<Object> shared = new ArrayList<>();
            for (Map<String, Object> m : memberships) {
                Map<String, Object> at = locations.get(id(m.get("id")));
                // Leaves out the caller's own position and any member that has turned sharing off
                // or never sent a position.
                if (m == mine || at == null || !m.get("group_id").equals(mine.get("group_id")) || !Boolean.TRUE.equals(m.get("is_sharing_location"))) continue;
                Map<String, Object> entry = new LinkedHashMap<>(at);
                // The posted position's fields are kept, but id is set to the membership's,
                // replacing any id the body carried.
                entry.put("id", m.get("id"));
                entry.put("display_name", userByUid(m.get("uid")).get("display_name"));
                shared.add(entry);
            }
            return Reply.json(200, Json.write(Map.of("locations", shared)));
        });

        s.route("POST " + base + "/user_groups/*", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            String[] parts = request.path.substring(base.length() + 1).split("/");
            Map<String, Object> mine = own(parts[1], user);
            if (mine == null || parts.length < 3) return error(404, "No such group");
            Map<String, Object> body = Json.map(Json.parse(request.body));
            // Sending a position shares it with the group (an invitation's member accepts so).
            if (parts[2].equals("locations")) {
                // Posting a position switches sharing on and turns a pending invitation ACTIVE;
                // the body is stored whole as the position.
                mine.put("is_sharing_location", true);
                mine.put("status", "ACTIVE");
                locations.put(id(mine.get("id")), body);
                return Reply.json(200, Json.write(body));
            }
            if (!Boolean.TRUE.equals(mine.get("is_owner"))) return error(403, "Only the group's owner may add members");
            Map<String, Object> group = groups.get(id(parts[1]));
            // member_emails must be a list; each address is matched ignoring letter case and
            // surrounding spaces, and when several users match the last one found wins.
            for (Object email : (List<?>) body.get("member_emails")) {
                Map<String, Object> member = null;
                for (Map<String, Object> u : s.users.values()) {
                    if (String.valueOf(email).trim().equalsIgnoreCase((String) u.get("email_address"))) member = u;
                }
                // An unknown address stops the rest of the list, but invitations already made for
                // earlier addresses stay.
                if (member == null) return error(404, "No user has the email address " + email);
                // A user already in the group, in any status, is not invited twice.
                if (own(parts[1], member) == null) membership(group, member, false, "PENDING_USER_ACCEPTANCE");
            }
            return Reply.json(200, Json.write(Map.of("user_group_memberships", members(group.get("group_id")))));
        });

        // A member's own change (sharing on or off) also accepts the invitation.
        s.route("PUT " + base + "/user_groups/*", request -> {
            Map<String, Object> user = AccountRoutes.signedIn(s, request);
            if (user == null) return error(401, "Not signed in");
            String[] parts = request.path.substring(base.length() + 1).split("/");
            Map<String, Object> mine = own(parts[1], user);
            // The path must end in the caller's own membership id, so no one can change another
            // member's.
            if (mine == null || parts.length < 4 || !id(parts[3]).equals(id(mine.get("id")))) return error(404, "No such membership");
            Object sharing = Json.map(Json.parse(request.body)).get("is_sharing_location");
            // Only a real boolean changes the flag; leaving it out keeps the flag as it was.
            if (sharing instanceof Boolean) mine.put("is_sharing_location", sharing);
            // Any value but true still drops the stored position, so a body without the flag also
            // hides it from the group.
            if (!Boolean.TRUE.equals(sharing)) locations.remove(id(mine.get("id")));
            mine.put("status", "ACTIVE");
            return Reply.json(200, Json.write(mine));
        });
    }

    /**
     * The users with days in the span (start_date to end_date, by their first ten characters; the
     * group's accepted members only, with user_group_id), ranked by order_by, then by each of
     * sort_by, most first; the signed-in user's row is "user".
     */
    private Reply leaderboard(Request request) {
        // order_by defaults to total_days_skied and always ranks first; sort_by adds tie-breakers
        // in the order given, e.g. order_by=speed_max&sort_by=total_tracks,total_days_skied.
        String order = request.params.getOrDefault("order_by", "total_days_skied");
        List<String> keys = new ArrayList<>(List.of(order));
        for (String key : request.params.getOrDefault("sort_by", "").split(",")) if (!key.isEmpty()) keys.add(key);
        // Dates are cut to yyyy-MM-dd and compared as text; a missing or short date leaves that
        // end open, since 0000-00-00 sorts before and 9999-99-99 after any real date.
        String start = day(request.params.get("start_date"), "0000-00-00"), end = day(request.params.get("end_date"), "9999-99-99");
        Object groupId = request.params.get("user_group_id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> user : s.users.values()) {
            if (groupId != null) {
                Map<String, Object> member = own((String) groupId, user);
                // With a group given, only its ACTIVE members rank; invited users do not.
                if (member == null || !"ACTIVE".equals(member.get("status"))) continue;
            }
            Map<String, Object> row = totals(user, start, end);
            // Users with no days in the span are left out of the list.
            if (((Double) row.get("total_days_skied")) > 0) rows.add(row);
        }
        // A comparator that finds every row equal, giving the chain a start to add thenComparing
        // to.
        Comparator<Map<String, Object>> ranking = Comparator.comparing(row -> 0.0);
        // Negated so larger values rank first: speed_max 30 gives -30, which sorts before 25's
        // -25.
        for (String key : keys) ranking = ranking.thenComparing(row -> -number(row.get(key)));
        // Rows equal on every key are ordered by their shown name.
        rows.sort(ranking.thenComparing(row -> String.valueOf(row.get("display_name"))));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("leaderboard", rows);
        Map<String, Object> me = AccountRoutes.signedIn(s, request);
        for (int i = 0; i < rows.size(); i++) {
            // Rank is the position in the sorted list, so tied rows still get different ranks.
            rows.get(i).put("rank", (double) (i + 1));
            // total repeats the statistic ranked by.
            rows.get(i).put("total", rows.get(i).get(order));
            // Rows are matched to the caller by urr_id, the text form of the user's numeric id.
            if (me != null && rows.get(i).get("urr_id").equals(urrId(me))) answer.put("user", rows.get(i));
        }
        // A signed-in caller who is not on the list (no days in the span, or not an active member)
        // still gets its row, ranked with an en dash.
        if (me != null && !answer.containsKey("user")) {
            Map<String, Object> row = totals(me, start, end);
            row.put("rank", "\u2013");
            row.put("total", row.get(order));
            answer.put("user", row);
        }
        return Reply.json(200, Json.write(answer));
    }

    /** The user's row: who it is and the statistics of its days in the span. */
    Map<String, Object> totals(Map<String, Object> user, String start, String end) {
        double vertical = 0, surface = 0, duration = 0, max = 0, days = 0, tracks = 0;
        for (Map<String, Object> day : scores.getOrDefault((String) user.get("uid"), Map.of()).values()) {
            String date = (String) day.get("log_date");
            // Both ends of the span are inclusive.
            if (date.compareTo(start) < 0 || date.compareTo(end) > 0) continue;
            vertical += number(day.get("total_distance_vertical"));
            surface += number(day.get("total_distance_surface"));
            // duration is summed only to derive the average speed; it is not put in the row.
            duration += number(day.get("duration"));
            // The top speed is the highest of the days, not a sum.
            max = Math.max(max, number(day.get("speed_max")));
            tracks += number(day.get("total_tracks"));
            days++;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("urr_id", urrId(user));
        String name = (String) user.get("display_name");
        // A user hiding its name shows its initials instead, e.g. Ann Lee gives AL.
        row.put("display_name", Boolean.TRUE.equals(user.get("hide_display_name")) ? initials(name) : name);
        // An empty picture string counts as no picture.
        row.put("has_profile_image", user.get("profile_image") != null && !"".equals(user.get("profile_image")));
        row.put("is_private", Boolean.TRUE.equals(user.get("is_private")));
        row.put("force_hide_display_name", Boolean.TRUE.equals(user.get("force_hide_display_name")));
        // Average speed is total surface distance over total duration, e.g. 6000 over 1200 gives
        // 5, and 0 with no duration; the values follow the order of STATS.
        double[] values = { vertical, surface, duration > 0 ? surface / duration : 0, max, days, tracks };
        for (int i = 0; i < STATS.length; i++) row.put(STATS[i], values[i]);
        return row;
    }

    /** The group as its member sees it: its own membership ("id", "status"), owner and members. */
    private Map<String, Object> group(Map<String, Object> mine) {
        // A copy, so the member's fields added below never change the stored group.
        Map<String, Object> group = new LinkedHashMap<>(groups.get(id(mine.get("group_id"))));
        group.put("id", mine.get("id"));
        group.put("is_owner", mine.get("is_owner"));
        group.put("status", mine.get("status"));
        List<Map<String, Object>> members = members(mine.get("group_id"));
        // owner_name is left out when no membership of the group is the owner's.
        for (Map<String, Object> member : members) if (Boolean.TRUE.equals(member.get("is_owner"))) group.put("owner_name", member.get("display_name"));
        group.put("leadGroupMembers", members);
        return group;
    }

    private List<Map<String, Object>> members(Object groupId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : memberships) {
            if (!m.get("group_id").equals(groupId)) continue;
            Map<String, Object> user = userByUid(m.get("uid"));
            Map<String, Object> member = new LinkedHashMap<>(m);
            // Members see a display name and push id in place of the uid.
            member.remove("uid");
            member.put("display_name", user.get("display_name"));
            member.put("pushwoosh_user_id", user.get("pushwoosh_user_id"));
            list.add(member);
        }
        return list;
    }

    private Map<String, Object> membership(Map<String, Object> group, Map<String, Object> user, boolean owner, String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Stored as a double like group_id; id turns either into an Integer for comparison.
        m.put("id", (double) nextMembershipId++);
        m.put("group_id", group.get("group_id"));
        m.put("uid", user.get("uid"));
        m.put("is_owner", owner);
        m.put("status", status);
        m.put("is_sharing_location", false);
        memberships.add(m);
        return m;
    }

    /** The user's membership of the group, or null. */
    private Map<String, Object> own(String groupId, Map<String, Object> user) {
        for (Map<String, Object> m : memberships) {
            // Both sides go through id, so a path's "3" matches a stored 3.0; a path part that
            // cannot be parsed gives -1, which no id here has, as ids start at 1.
            if (id(m.get("group_id")).equals(id(groupId)) && m.get("uid").equals(user.get("uid"))) return m;
        }
        return null;
    }

    private Map<String, Object> membershipById(String membershipId) {
        for (Map<String, Object> m : memberships) if (id(m.get("id")).equals(id(membershipId))) return m;
        return null;
    }

    private Map<String, Object> userByUid(Object uid) { return s.users.get(uid); }

    private Map<String, Object> userById(String urrId) {
        for (Map<String, Object> user : s.users.values()) if (urrId(user).equals(urrId)) return user;
        return null;
    }

    /**
     * A stored id 7.0 gives "7", the form used in paths and rows.
     */
    private static String urrId(Map<String, Object> user) { return String.valueOf(((Number) user.get("id")).longValue()); }

    /** A number given as a number or as text (a path's part); -1 when it is neither. */
    private static Integer id(Object value) {
        try {
            // Text such as "3.0" or a null value fails to parse and gives -1.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return -1;
        }
    }


    /**
     * Only the first ten characters count, so a timestamp starting with a date works like that
     * date.
     */
    private static String day(String date, String none) { return date == null || date.length() < 10 ? none : date.substring(0, 10); }

    private static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        // Words are split on runs of white space and the first character of each kept, letter case
        // unchanged.
        for (String word : String.valueOf(name).trim().split("\\s+")) if (!word.isEmpty()) sb.append(word.charAt(0));
        return sb.toString();
    }
}
