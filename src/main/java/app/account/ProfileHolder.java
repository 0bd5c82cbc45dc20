package app.account;

import callback.Callback;
import data.Attribute;
import data.Number;
import okhttp3.Call;
import okhttp3.Request;

/**
 * A request to the account server made with the app token, kept so it can be sent again once a
 * rejected token has been renewed. Its callback hears the answer.
 */
public final class ProfileHolder {
    public Request request;
    public Call activeRequest;
    /** Hears the answer's body as the data family (a plain value such as true as its Java value), or the error. */
    public Callback callback;

    public ProfileHolder(Request request, Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    /** Sends the request with the current app token. */
    public void send() {
        activeRequest = HttpClient.enqueue(request.newBuilder()
                .header("Authorization", "Bearer " + AppPrefs.getString("RT-AppAuthToken")).build(), new TaggedCallback(this, 1));
    }

    /** The request is over: the body it answered with, or the error. */
    public void finish(String body, Exception error) {
        activeRequest = null;
        if (callback == null) return;
        if (error != null) {
            callback.onResult(null, error);
            return;
        }
        Attribute result = body == null || body.isEmpty() ? null : ApiUtils.parse(body);
        callback.onResult(result instanceof Number ? result.toJava() : result, null);
    }
}
