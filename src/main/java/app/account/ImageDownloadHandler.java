package app.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

import callback.AsyncCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Fetches one image, picked by kind. Kinds 0 and 1 save it to the target file and redraw the row
 * in the tag (0 a leaderboard row, 1 a track screen row). Kind 2 hands the decoded bitmap to the
 * target AsyncCallback. Kind 3 keeps the bitmap in memory under its URL (the target) and sends the
 * action it was asked for with its index and tag, so the screen redraws the row that shows it.
 */
public final class ImageDownloadHandler implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Kind 3's images by URL, and the URLs being fetched; both used on the main thread only. */
    private static final HashMap<String, Bitmap> images = new HashMap<>();
    private static final HashSet<String> loading = new HashSet<>();

    public final Object target;
    public final Object tag;
    public final int kind;
    public String action;
    public int index;

    public ImageDownloadHandler(Object target, Object tag, int kind) {
        this.target = target;
        this.tag = tag;
        this.kind = kind;
    }

    /**
     * The image at the URL, or null while it is fetched; once it is here, the action goes out with
     * the index and tag (the row to redraw). A failed fetch is tried again on the next call.
     */
    public static Bitmap cachedImage(String url, String action, int index, Serializable tag) {
        if (url == null) return null;
        Bitmap bitmap = images.get(url);
        if (bitmap == null && loading.add(url)) {
            ImageDownloadHandler handler = new ImageDownloadHandler(url, tag, 3);
            handler.action = action;
            handler.index = index;
            HttpClient.download(url, handler);
        }
        return bitmap;
    }

    /** Drops the kept image, so the next call fetches it anew. */
    public static void forget(String url) { images.remove(url); }

    @Override
    public void onFailure(Call call, IOException e) {
        mainHandler.post(() -> {
            if (kind == 2) ((AsyncCallback) target).onError(e);
            else if (kind == 3) loading.remove(target);
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            if (!r.isSuccessful() || r.body() == null) {
                int status = r.code();
                mainHandler.post(() -> {
                    if (kind == 2) ((AsyncCallback) target).onHttpError(status);
                    else if (kind == 3) loading.remove(target);
                });
                return;
            }
            byte[] bytes = r.body().bytes();
            switch (kind) {
                case 0:
                case 1: {
                    File file = (File) target;
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                    String rowAction = kind == 0 ? LeaderboardService.rowUpdatedAction : LeaderboardService.trackRowUpdatedAction;
                    mainHandler.post(() -> AppContext.broadcast(rowAction, kind, (Serializable) tag));
                    break;
                }
                case 2: {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mainHandler.post(() -> ((AsyncCallback) target).onSuccess(bitmap));
                    break;
                }
                default: {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mainHandler.post(() -> {
                        loading.remove(target);
                        if (bitmap != null) images.put((String) target, bitmap);
                        AppContext.broadcast(action, index, (Serializable) tag);
                    });
                    break;
                }
            }
        } catch (IOException e) {
            onFailure(call, e);
        }
    }
}
