/*
 * The lifts and trails area of the resort server stand-in. The lifts and trails reports are the
 * data files api/v1/resorts/<resort>/lifts.json and trails.json; this adds each resort's wait-time
 * setting, which needs the app token and is on while any lift of its report has a "waitTime".
 */
package server;

import java.io.File;

public final class LiftsRoutes {

    public static void register(ResortServer s) {
        File[] resorts = new File(s.dataDir, "api/v1/resorts").listFiles(File::isDirectory);
        if (resorts == null) return;
        for (File resort : resorts) {
            String id = resort.getName();
            s.route("GET /api/v1/resorts/" + id + "/wait_times", request -> {
                if (!s.authorized(request)) return ResortServer.Reply.error(401, "unauthorized");
                String lifts = s.data("api/v1/resorts/" + id + "/lifts.json");
                boolean waitTimes = lifts != null && lifts.contains("\"waitTime\"");
                return ResortServer.Reply.json(200, "{\"disable_wait_times\":" + !waitTimes + "}");
            });
        }
    }
}
