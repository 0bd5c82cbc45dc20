/*
 * Forwards an OkHttp call's failure or response unchanged to the AsyncCallback it was built with,
 * on whichever thread OkHttp calls back on.
 */
package net;

import java.io.IOException;

import callback.AsyncCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands an HTTP call's answer to an AsyncCallback.
 */
public final class CallbackAdapter implements Callback {
    public final AsyncCallback callback;

    public CallbackAdapter(AsyncCallback callback) { this.callback = callback; }

    @Override public void onFailure(Call call, IOException e) { callback.onFailure(call, e); }
    @Override public void onResponse(Call call, Response response) { callback.onResponse(call, response); }
}
