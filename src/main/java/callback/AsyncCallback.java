package callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The answer to an HTTP request, delivered on the main thread: the body text on success, the HTTP
 * status otherwise, or the failure. A failure reaches onFailure, which passes it on to onError
 * unless overridden.
 */
public abstract class AsyncCallback implements okhttp3.Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onSuccess(Object result) {}
    public void onHttpError(int status) {}
    public void onFailure(Exception error) { onError(error); }
    public void onError(Exception error) {}

    @Override
    public void onFailure(Call call, IOException e) {
        mainHandler.post(() -> onFailure(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            if (r.isSuccessful()) {
                String body = r.body() == null ? null : r.body().string();
                mainHandler.post(() -> onSuccess(body));
            } else {
                int status = r.code();
                mainHandler.post(() -> onHttpError(status));
            }
        } catch (IOException e) {
            mainHandler.post(() -> onFailure(e));
        }
    }
}
