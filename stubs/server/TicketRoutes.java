/*
 * The resort server stand-in's ticket routes: a ticket code is looked up in data/tickets/passes.json
 * and answered with the ticket, its state worked out from its dates on the day asked. Also holds
 * the small JSON reader and writer the account routes use.
 */
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TicketRoutes {
    private TicketRoutes() {}

    public static void register(ResortServer s) {
        s.route("GET /api/v1/tickets/*", request -> {
            if (!s.authorized(request)) return ResortServer.Reply.error(401, "no app token");
            String code = request.path.substring(request.path.lastIndexOf('/') + 1);
            for (Object item : (List<?>) Json.parse(s.data("tickets/passes.json"))) {
                Map<String, Object> ticket = new LinkedHashMap<>(Json.map(item));
                if (code.equalsIgnoreCase((String) ticket.get("code"))) {
                    ticket.put("code", code);
                    ticket.put("status", status(ticket, s.today()));
                    return ResortServer.Reply.json(200, Json.write(ticket));
                }
            }
            return ResortServer.Reply.error(404, "no such ticket");
        });
    }

    /** BLOCKED, PENDING before its first day, EXPIRED after its last, else ACTIVE. */
    static String status(Map<String, Object> ticket, LocalDate day) {
        Object from = ticket.get("validFrom"), to = ticket.get("validTo");
        if (Boolean.TRUE.equals(ticket.remove("blocked"))) return "BLOCKED";
        if (from != null && day.isBefore(LocalDate.parse((String) from))) return "PENDING";
        if (to != null && day.isAfter(LocalDate.parse((String) to))) return "EXPIRED";
        return "ACTIVE";
    }

    /** Reads JSON into maps, lists, strings, doubles, booleans and null, and writes them back. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static double number(Object value) { return value instanceof Number ? ((Number) value).doubleValue() : 0; }

        static Object parse(String text) { return new Json(text).value(); }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object value) { return (Map<String, Object>) value; }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') { at++; return map; }
                do { String key = (String) value(); next(); map.put(key, value()); } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (peek() == ']') { at++; return list; }
                do list.add(value()); while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (char d; (d = text.charAt(at++)) != '"'; ) {
                    if (d != '\\') { sb.append(d); continue; }
                    d = text.charAt(at++);
                    if (d == 'u') { sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                    else sb.append(d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d);
                }
                return sb.toString();
            }
            int start = at - 1;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : (Object) Double.valueOf(word);
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        private char next() {
            char c = peek();
            at++;
            return c;
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : (List<?>) value) sb.append(sb.length() > 1 ? "," : "").append(write(item));
                return sb.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
            return String.valueOf(value);
        }
    }
}
