package app.account;

import android.content.Intent;
import android.net.Uri;

import com.welriria.apis.TrackDetailController;

import callback.AsyncCallback;
import core.TrackStore;
import data.DataMap;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Strava: connecting the user's account (OAuth: the consent page, then the code traded for a
 * token, "RT-StravaAccessToken") and uploading a log's enabled runs as a GPX activity. Both go to
 * the resort's server under "strava/".
 */
public final class StravaService {
    public static final String connectedAction = ".stravaConnected", disconnectedAction = ".stravaDisconnected",
            errorAction = ".stravaError";
    /** Upload failures come as errors: the error action, under the name the log detail listens by. */
    public static final String uploadAction = errorAction;
    private static final StravaService instance = new StravaService();

    /** The log to upload once the account is connected. */
    public DataMap pendingLog;

    public static StravaService getInstance() { return instance; }
    public static StravaService shared() { return instance; }

    private static String url(String path) { return AppContext.baseUrl + "strava/" + path; }
    private static String clientId() { return AppContext.resort.getResort().getString("stravaClientId"); }

    /** Opens the consent page; its answer comes back to the app's link, then to handleRedirect. */
    public void connect() {
        Request page = new Request.Builder().url(Uri.parse(url("oauth/authorize")).buildUpon()
                .appendQueryParameter("client_id", clientId())
                .appendQueryParameter("redirect_uri", AppContext.urlScheme + "://strava")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", "auto")
                .appendQueryParameter("scope", "activity:write").build().toString()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HttpClient.local(page).url().toString()));
        AppContext.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The consent page's answer: a code, traded here for the token, or the error it ended with. */
    public void handleRedirect(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (code == null) {
            fail(ApiUtils.makeError("Strava", "The connection was not allowed (" + uri.getQueryParameter("error") + ")."));
            return;
        }
        Request request = new Request.Builder().url(url("oauth/token")).post(new FormBody.Builder()
                .add("client_id", clientId()).add("code", code).add("grant_type", "authorization_code").build()).build();
        HttpClient.enqueue(request, new AsyncCallback() {
            @Override public void onSuccess(Object body) {
                DataMap token = (DataMap) ApiUtils.parse((String) body);
                AppPrefs.putString("RT-StravaAccessToken", token.getString("access_token"));
                AppPrefs.putString("RT-StravaRefreshToken", token.getString("refresh_token"));
                DataMap athlete = token.getMap("athlete");
                if (athlete != null) AppPrefs.putString("RT-StravaAthlete", athlete.getString("firstname"));
                AppContext.broadcast(connectedAction);
                if (pendingLog != null) {
                    DataMap log = pendingLog;
                    pendingLog = null;
                    upload(log);
                }
            }
            @Override public void onHttpError(int status) { fail(ApiUtils.makeError("Strava", "Unable to connect (error " + status + ").")); }
            @Override public void onError(Exception error) { fail(error); }
        });
    }

    /**
     * Uploads the log's enabled runs as an activity of the chosen sport type. Without a token (or
     * with one Strava no longer takes) the account is connected first, and the upload follows.
     */
    public void upload(DataMap log) {
        String token = AppPrefs.getString("RT-StravaAccessToken");
        if (token == null) {
            pendingLog = log;
            connect();
            return;
        }
        DataMap sport = (DataMap) AppPrefs.get(AppContext.resort.summerMode ? "RT-StravaSummerSportType" : "RT-StravaWinterSportType");
        String sportType = sport.getMap("values").getString(sport.getString("state"));
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", log.getString("logName") + ".gpx",
                        RequestBody.create(TrackDetailController.gpxFor(log), MediaType.get("application/gpx+xml")))
                .addFormDataPart("data_type", "gpx")
                .addFormDataPart("name", AppContext.resort.displayName() + " " + TrackStore.titleFor(log))
                .addFormDataPart("sport_type", sportType)
                .addFormDataPart("external_id", AppContext.resort.getId() + "-" + log.getString("logName")).build();
        Request request = new Request.Builder().url(url("uploads")).header("Authorization", "Bearer " + token).post(body).build();
        AppContext.showProgress("Posting to Strava");
        HttpClient.enqueue(request, new AsyncCallback() {
            @Override public void onSuccess(Object answer) {
                AppContext.showProgress(null);
                DataMap upload = (DataMap) ApiUtils.parse((String) answer);
                if (upload.getString("error") != null) fail(ApiUtils.makeError("Strava", upload.getString("error")));
                else AppContext.showMessage(0, "Activity Posted to Strava");
            }
            @Override public void onHttpError(int status) {
                AppContext.showProgress(null);
                if (status == 401) {
                    AppPrefs.remove("RT-StravaAccessToken");
                    upload(log);
                } else fail(ApiUtils.makeError("Strava", "Unable to post the activity (error " + status + ")."));
            }
            @Override public void onError(Exception error) {
                AppContext.showProgress(null);
                fail(error);
            }
        });
    }

    private static void fail(Exception error) { AppContext.broadcast(errorAction, -1, error); }
}
