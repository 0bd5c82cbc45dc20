package app.account;

import java.util.List;

import callback.AsyncCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the app's HTTP requests through the one shared client. When the system property
 * "resort.server" names a server (such as http://127.0.0.1:8765), every request goes to it, whatever
 * host its URL names.
 */
public final class HttpClient {
    public static OkHttpClient okHttp;
    /** Requests this client keeps track of. */
    public List<Object> entries;

    /** The request, aimed at the local server when one is set. */
    static Request local(Request request) {
        String server = System.getProperty("resort.server");
        if (server == null || server.isEmpty()) return request;
        HttpUrl to = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        return request.newBuilder().url(url).build();
    }

    public static Call enqueue(Request request, Callback callback) {
        Call call = okHttp.newCall(local(request));
        call.enqueue(callback);
        return call;
    }

    /** The tag marks the call, so it can be told apart among those running. */
    public static Call enqueue(int tag, Request request, Callback callback) {
        return enqueue(request.newBuilder().tag(Integer.class, tag).build(), callback);
    }

    /** Fetches the URL's content. */
    public static Call download(String url, Callback callback) {
        return enqueue(new Request.Builder().url(url).build(), callback);
    }

    /** A GET of the URL that sends the stored ETag along, while the answer it came with is stored. */
    public static Request conditional(String url, String storedKey, String etagKey) {
        Request.Builder builder = new Request.Builder().url(url);
        if (AppPrefs.prefs.contains(storedKey) && AppPrefs.prefs.contains(etagKey)) builder.header("If-None-Match", AppPrefs.getString(etagKey));
        return builder.build();
    }

    /**
     * Sends the request with the app token, first getting one when there is none or it has
     * expired.
     */
    public static void enqueueAuthorized(Request request, AsyncCallback callback) {
        AppContext.renewAppToken(false, (result, error) -> {
            if (error != null) {
                callback.onFailure(error);
                return;
            }
            enqueue(request.newBuilder().header("Authorization", "Bearer " + AppPrefs.getString("RT-AppAuthToken")).build(), callback);
        });
    }
}
