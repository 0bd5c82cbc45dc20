package common;

import java.io.IOException;

import app.account.AppContext;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Names the app and its version on every request that goes out.
 */
public final class ApiInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", AppContext.appName + "/" + AppContext.versionName + " (Android)").build());
    }
}
