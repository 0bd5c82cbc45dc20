/*
 * The push service's part of the resort server stand-in (its JSON API, POST /json/1.3/<method>
 * with {"request": {...}}, answered as {"status_code", "status_message", "response"}). Each
 * application of data/push/applications.json has its API token ("auth") and its sent messages
 * ("messages": "title", "body", "url", "send_date" as "yyyy-MM-dd HH:mm" in UTC, where "{day-N}"
 * is the day N days before today). createMessage adds to those messages, getPushHistory gives the
 * newest; setTags and getTags keep each device's (hwid's) topics. The topics themselves are the
 * data file api/v1/resorts/<resort>/notification_tags.json.
 */
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ResortServer.Reply;
import server.TicketRoutes.Json;

public final class PushRoutes {
    private static final Pattern DAY = Pattern.compile("\\{day-(\\d+)\\}");
    private static final DateTimeFormatter SEND_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private PushRoutes() {}

    public static void register(ResortServer s) throws java.io.IOException {
        String text = s.data("push/applications.json");
        Map<String, Object> applications = text == null ? new LinkedHashMap<>() : Json.map(Json.parse(text));
        // The messages of each application, and each application's devices' tags.
        Map<String, List<Map<String, Object>>> messages = new HashMap<>();
        Map<String, Map<String, Map<String, Object>>> tags = new HashMap<>();
        for (Map.Entry<String, Object> e : applications.entrySet()) {
            List<Map<String, Object>> sent = new ArrayList<>();
            for (Object item : (List<?>) Json.map(e.getValue()).get("messages")) {
                Map<String, Object> message = new LinkedHashMap<>(Json.map(item));
                Matcher m = DAY.matcher((String) message.get("send_date"));
                if (m.find()) message.put("send_date", m.replaceFirst(LocalDate.now(ZoneOffset.UTC).minusDays(Integer.parseInt(m.group(1))).toString()));
                sent.add(message);
            }
            messages.put(e.getKey(), sent);
            tags.put(e.getKey(), new HashMap<>());
        }

        s.route("POST /json/1.3/createMessage", request -> {
            Map<String, Object> body = request(request);
            String code = (String) body.get("application");
            Reply refused = check(applications, code, body);
            if (refused != null) return refused;
            List<Object> ids = new ArrayList<>();
            for (Object item : (List<?>) body.get("notifications")) {
                Map<String, Object> notification = Json.map(item);
                Object content = notification.get("content");
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("title", notification.get("android_header"));
                message.put("body", content instanceof Map ? Json.map(content).get("en") : content);
                message.put("url", notification.get("link"));
                // The notification's own "send_date" is never read, so every message is stamped
                // with the current UTC minute and none is held back, whereas the push service uses
                // that field to schedule a message for later.
                message.put("send_date", LocalDateTime.now(ZoneOffset.UTC).format(SEND_DATE));
                message.put("devices", notification.get("devices"));
                synchronized (messages) { messages.get(code).add(message); }
                ids.add(code + "-" + messages.get(code).size());
            }
            return ok(Map.of("Messages", ids));
        });

        s.route("POST /json/1.3/getPushHistory", request -> {
            Map<String, Object> body = request(request);
            String code = (String) body.get("value");
            Reply refused = check(applications, code, body);
            if (refused != null) return refused;
            List<Map<String, Object>> newest;
            synchronized (messages) { newest = new ArrayList<>(messages.get(code)); }
            newest.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("send_date")).reversed());
            Object limit = body.get("limitMessages");
            int count = limit == null ? newest.size() : Math.min(newest.size(), ((Double) limit).intValue());
            return ok(Map.of("messages", newest.subList(0, count)));
        });

        s.route("POST /json/1.3/setTags", request -> {
            Map<String, Object> body = request(request);
            Map<String, Map<String, Object>> devices = tags.get((String) body.get("application"));
            if (devices == null || body.get("hwid") == null) return fail(400, "Application or device not found");
            synchronized (devices) {
                devices.computeIfAbsent((String) body.get("hwid"), k -> new LinkedHashMap<>()).putAll(Json.map(body.get("tags")));
            }
            return ok(null);
        });

        s.route("POST /json/1.3/getTags", request -> {
            Map<String, Object> body = request(request);
            Map<String, Map<String, Object>> devices = tags.get((String) body.get("application"));
            if (devices == null || body.get("hwid") == null) return fail(400, "Application or device not found");
            Map<String, Object> result;
            synchronized (devices) { result = new LinkedHashMap<>(devices.getOrDefault((String) body.get("hwid"), Map.of())); }
            return ok(Map.of("result", result));
        });
    }

    private static Map<String, Object> request(ResortServer.Request request) {
        Map<String, Object> body = Json.map(Json.map(Json.parse(request.body)).get("request"));
        if (body == null) throw new IllegalArgumentException("no request");
        return body;
    }

    /** An unknown application, or an API token that is not the application's, is refused. */
    private static Reply check(Map<String, Object> applications, String code, Map<String, Object> body) {
        Object application = code == null ? null : applications.get(code);
        if (application == null) return fail(400, "Application not found");
        if (!Json.map(application).get("auth").equals(body.get("auth"))) return fail(401, "Access denied or invalid auth token");
        return null;
    }

    private static Reply ok(Object response) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 200.0);
        answer.put("status_message", "OK");
        answer.put("response", response);
        return Reply.json(200, Json.write(answer));
    }

    private static Reply fail(int status, String message) {
        return Reply.json(status, "{\"status_code\":" + status + ",\"status_message\":" + Json.write(message) + "}");
    }
}
