/*
 * The conditions area of the resort server stand-in. The webcams, events, contacts and home notice
 * are the data files api/v1/resorts/<resort>/cams.json, events.json, contacts.json and
 * notice.json (with their images in the folders of those names); the forecast is forecast.json
 * with each "{day+N}" turned into the name of the day N days from today ("Today" for 0).
 */
package server;

import java.io.File;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConditionsRoutes {
    private static final Pattern DAY = Pattern.compile("\\{day\\+(\\d+)\\}");

    public static void register(ResortServer s) {
        File[] resorts = new File(s.dataDir, "api/v1/resorts").listFiles(File::isDirectory);
        if (resorts == null) return;
        for (File resort : resorts) {
            String path = "api/v1/resorts/" + resort.getName() + "/forecast";
            s.route("GET /" + path, request -> {
                String forecast = s.data(path + ".json");
                if (forecast == null) return ResortServer.Reply.error(404, "not found");
                LocalDate today = s.today();
                Matcher m = DAY.matcher(forecast);
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    int days = Integer.parseInt(m.group(1));
                    m.appendReplacement(out, days == 0 ? "Today" : today.plusDays(days).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
                }
                m.appendTail(out);
                return ResortServer.Reply.json(200, out.toString());
            });
        }
    }
}
