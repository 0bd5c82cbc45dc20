/*
 * The tracking area of the resort server stand-in. Strava is not to be had here, so its part of
 * the OAuth flow and its uploads are kept here under /api/v1/strava/: the consent page (its
 * answer a page that leads to the app's redirect link with a code), the code traded for a token,
 * and the GPX activities uploaded with that token (kept by athlete; an external_id already
 * uploaded is refused as a duplicate, as Strava does). Also the track screen's milestones and
 * campaigns (data/tracking/milestones.json and campaigns.json), reached with the figures the
 * signed-in user posted to the leaderboard (LeaderboardRoutes) over all time or the campaign's
 * span of days.
 */
package server;

import static server.ResortServer.Reply.error;
import static server.TicketRoutes.Json.number;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import server.ResortServer.Reply;
import server.ResortServer.Request;
import server.TicketRoutes.Json;

public final class TrackingRoutes {
    private final ResortServer s;
    /** Consent codes not yet traded for a token: code to client_id. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access and refresh tokens: token to athlete id. */
    private final Map<String, Integer> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    /** The activities uploaded, in order. */
    public final List<Map<String, Object>> activities = new ArrayList<>();
    private int nextAthlete = 1, nextActivity = 1;
    /** The routes of the server started last. */
    public static TrackingRoutes last;

    private TrackingRoutes(ResortServer s) { this.s = s; }

    public static void register(ResortServer s) {
        TrackingRoutes routes = last = new TrackingRoutes(s);
        s.route("GET /api/v1/strava/oauth/authorize", routes::consentPage);
        s.route("POST /api/v1/strava/oauth/authorize", routes::consent);
        s.route("POST /api/v1/strava/oauth/token", routes::token);
        s.route("POST /api/v1/strava/uploads", routes::upload);
        s.route("GET /api/v1/strava/uploads/*", routes::uploadStatus);
        File[] resorts = new File(s.dataDir, "api/v1/resorts").listFiles(File::isDirectory);
        for (File resort : resorts == null ? new File[0] : resorts) {
            String base = "/api/v1/resorts/" + resort.getName();
            s.route("GET " + base + "/achievements", routes::achievements);
            s.route("GET " + base + "/campaigns", routes::campaigns);
        }
    }

    // Strava: OAuth

    /** The consent page: what the app asks for, and buttons to allow or refuse it. */
    private Reply consentPage(Request request) {
        String client = request.params.get("client_id"), redirect = request.params.get("redirect_uri");
        if (client == null || client.isEmpty() || redirect == null || !"code".equals(request.params.get("response_type")))
            return error(400, "client_id, redirect_uri and response_type=code are needed");
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/api/v1/strava/oauth/authorize\">");
        for (String key : new String[] { "client_id", "redirect_uri", "scope", "state" }) {
            String value = request.params.get(key);
            if (value != null) form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(html(value)).append("\">");
        }
        form.append("<button name=\"approve\" value=\"yes\">Authorize</button> <button name=\"approve\" value=\"no\">Cancel</button></form>");
        return page("<h1>Authorize application " + html(client) + "</h1><p>It asks to " + html(String.valueOf(request.params.get("scope")))
                + " on your behalf: upload your activities.</p>" + form);
    }

    /** The consent given or refused: a page that goes on to the app's redirect link. */
    private Reply consent(Request request) {
        String redirect = request.params.get("redirect_uri"), state = request.params.get("state");
        if (redirect == null) return error(400, "redirect_uri is needed");
        String link;
        if ("yes".equals(request.params.get("approve"))) {
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, String.valueOf(request.params.get("client_id")));
            link = redirect + "?code=" + code + "&scope=" + enc(String.valueOf(request.params.get("scope")));
        } else link = redirect + "?error=access_denied";
        if (state != null) link += "&state=" + enc(state);
        return page("<meta http-equiv=\"refresh\" content=\"0; url=" + html(link) + "\"><a id=\"redirect\" href=\"" + html(link) + "\">Continue</a>");
    }

    /** A code (once) or a refresh token traded for a new token. */
    private Reply token(Request request) {
        Integer athlete;
        if ("authorization_code".equals(request.params.get("grant_type"))) {
            String client = codes.remove(String.valueOf(request.params.get("code")));
            if (client == null || !client.equals(request.params.get("client_id"))) return error(400, "Bad code");
            synchronized (this) { athlete = nextAthlete++; }
        } else if ("refresh_token".equals(request.params.get("grant_type"))) {
            athlete = refreshTokens.remove(String.valueOf(request.params.get("refresh_token")));
            if (athlete == null) return error(400, "Bad refresh token");
        } else return error(400, "Unknown grant_type");
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, athlete);
        refreshTokens.put(refresh, athlete);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token_type", "Bearer");
        answer.put("access_token", access);
        answer.put("refresh_token", refresh);
        answer.put("expires_at", (double) (System.currentTimeMillis() / 1000 + 6 * 3600));
        Map<String, Object> who = new LinkedHashMap<>();
        who.put("id", (double) athlete);
        who.put("firstname", "Athlete " + athlete);
        answer.put("athlete", who);
        return Reply.json(200, Json.write(answer));
    }

    // Strava: uploads

    /** A multipart upload of a GPX file: the activity is kept, with its tracks and points counted. */
    private Reply upload(Request request) {
        Integer athlete = request.token == null ? null : accessTokens.get(request.token);
        if (athlete == null) return error(401, "Authorization Error");
        Map<String, String> form = multipart(request);
        String gpx = form.get("file");
        if (gpx == null || !"gpx".equals(form.get("data_type"))) return error(400, "A GPX file is needed");
        Map<String, Object> upload = new LinkedHashMap<>();
        synchronized (this) {
            int id = nextActivity++;
            upload.put("id", (double) id);
            upload.put("id_str", Integer.toString(id));
            upload.put("external_id", form.get("external_id"));
            Map<String, Object> duplicate = null;
            for (Map<String, Object> a : activities) {
                if (a.get("external_id") != null && a.get("external_id").equals(form.get("external_id"))) duplicate = a;
            }
            int points = count(gpx, "<trkpt");
            if (duplicate != null) {
                upload.put("error", form.get("external_id") + " duplicate of activity " + ((Number) duplicate.get("id")).intValue());
                upload.put("status", "There was an error processing your activity.");
                upload.put("activity_id", null);
            } else if (!gpx.contains("<gpx") || points == 0) {
                upload.put("error", "The file is empty.");
                upload.put("status", "There was an error processing your activity.");
                upload.put("activity_id", null);
            } else {
                Map<String, Object> activity = new LinkedHashMap<>();
                activity.put("id", (double) id);
                activity.put("athlete", (double) athlete);
                activity.put("name", form.get("name"));
                activity.put("sport_type", form.get("sport_type"));
                activity.put("external_id", form.get("external_id"));
                activity.put("tracks", (double) count(gpx, "<trk>"));
                activity.put("points", (double) points);
                activities.add(activity);
                upload.put("error", null);
                upload.put("status", "Your activity is ready.");
                upload.put("activity_id", (double) id);
            }
        }
        return Reply.json(201, Json.write(upload));
    }

    private Reply uploadStatus(Request request) {
        if (request.token == null || !accessTokens.containsKey(request.token)) return error(401, "Authorization Error");
        String id = request.path.substring(request.path.lastIndexOf('/') + 1);
        for (Map<String, Object> a : activities) {
            if (id.equals(Integer.toString(((Number) a.get("id")).intValue()))) {
                Map<String, Object> upload = new LinkedHashMap<>();
                upload.put("id", a.get("id"));
                upload.put("external_id", a.get("external_id"));
                upload.put("error", null);
                upload.put("status", "Your activity is ready.");
                upload.put("activity_id", a.get("id"));
                return Reply.json(200, Json.write(upload));
            }
        }
        return error(404, "Record Not Found");
    }

    /** The text fields and the file of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(Request request) {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = String.valueOf(request.headers.get("content-type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return fields;
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String part : request.body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            int name = headers.indexOf("name=\"");
            if (name < 0) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            fields.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), content);
        }
        return fields;
    }

    // Milestones and campaigns

    /** Each milestone with the user's all-time figure: reached once the figure is at its threshold. */
    private Reply achievements(Request request) throws Exception {
        Map<String, Object> user = AccountRoutes.signedIn(s, request);
        if (user == null) return error(401, "Not signed in");
        Map<String, Object> totals = LeaderboardRoutes.last.totals(user, "0000-01-01", "9999-12-31");
        List<Object> list = new ArrayList<>();
        for (Object item : (List<?>) Json.parse(s.data("tracking/milestones.json"))) {
            Map<String, Object> milestone = new LinkedHashMap<>(Json.map(item));
            double value = number(totals.get(milestone.get("stat"))), threshold = number(milestone.remove("threshold"));
            milestone.remove("stat");
            milestone.put("subtype", 3.0);
            milestone.put("displayValue", String.format("%,d / %,d", Math.round(Math.min(value, threshold)), Math.round(threshold)));
            milestone.put("milestoneReached", value >= threshold);
            list.add(milestone);
        }
        return Reply.json(200, Json.write(Map.of("achievements", list)));
    }

    /**
     * The campaigns running today (from starts_days_ago before to ends_in_days after), each with
     * the user's figure over its span: the reward may be claimed once it reaches the threshold.
     */
    private Reply campaigns(Request request) throws Exception {
        Map<String, Object> user = AccountRoutes.signedIn(s, request);
        if (user == null) return error(401, "Not signed in");
        LocalDate today = s.today();
        List<Object> list = new ArrayList<>();
        for (Object item : (List<?>) Json.parse(s.data("tracking/campaigns.json"))) {
            Map<String, Object> campaign = new LinkedHashMap<>(Json.map(item));
            LocalDate start = today.minusDays((long) number(campaign.remove("starts_days_ago")));
            LocalDate end = today.plusDays((long) number(campaign.remove("ends_in_days")));
            Map<String, Object> totals = LeaderboardRoutes.last.totals(user, start.toString(), end.toString());
            double value = number(totals.get(campaign.remove("stat"))), threshold = number(campaign.remove("threshold"));
            campaign.put("displayDate", "ends " + end);
            campaign.put("displayValue", String.format("%,d / %,d", Math.round(Math.min(value, threshold)), Math.round(threshold)));
            campaign.put("rewardAllowed", value >= threshold);
            list.add(campaign);
        }
        return Reply.json(200, Json.write(Map.of("campaigns", list)));
    }

    // Helpers

    private static int count(String text, String what) {
        int n = 0;
        for (int at = text.indexOf(what); at >= 0; at = text.indexOf(what, at + what.length())) n++;
        return n;
    }


    private static String enc(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply page(String body) {
        return new Reply(200, "text/html", ("<!DOCTYPE html><html><head><title>Strava</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
