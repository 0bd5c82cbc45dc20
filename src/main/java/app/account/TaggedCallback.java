/*
 * Routes the outcome of an asynchronous request to one of several targets, with kind deciding both
 * how target is cast and what is done with the result. Kind 0 stores a renewed app token and its
 * expiration, 1 completes a ProfileHolder, 2 refreshes an AppSession's wait-time flag, 3 shrinks
 * and caches a popup image for a NoticeChecker, and any other value caches push topics on a
 * PushState. String results are parsed into a DataMap with ApiUtils.parse; kind 1 passes the raw
 * string on, and kind 3 expects a Bitmap. Failures go through the matching branch of onError or
 * onHttpError.
 */
package app.account;

import android.graphics.Bitmap;
import android.util.Log;

import callback.Callback;
import data.ByteData;
import data.DataList;
import data.DataMap;
import callback.AsyncCallback;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public final class TaggedCallback extends AsyncCallback {
    // Selects which kind of target this callback serves and how results are handled.
    public final int kind;
    /**
     * Its runtime type must match kind, or the first callback throws ClassCastException; only the
     * kind 0 branches check it for null.
     */
    public final Object target;
    public TaggedCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                // Every kind 0 path, whether success, error or HTTP error, clears the pending
                // token request first, before any parsing that could throw.
                AppContext.pendingTokenRequest = null;
                final DataMap resultData = (DataMap)ApiUtils.parse((String) result);
                AppPrefs.putString("RT-AppAuthToken", resultData.getString("token"));
                final String timeStamp = resultData.getString("expiration");
                AppPrefs.putString("RT-AppAuthTokenDate", timeStamp);
                AppContext.postNotification(".appTokenRenewed");
                final Callback callback = (Callback) target;
                if (callback != null) {
                    // Two null arguments signal success to the caller; the failure paths put the
                    // exception in the second argument.
                    callback.onResult(null, null);
                }
                break;
            }
            case 1: {
                final ProfileHolder holder = (ProfileHolder) target;
                holder.finish((String) result, null);
                break;
            }
            case 2: {
                final DataMap data = (DataMap)ApiUtils.parse((String) result);
                final AppSession owner = (AppSession) target;
                // Stored as the inverse of the server's disable_wait_times flag, and lastUpdate
                // records when this refresh landed.
                owner.waitTimesEnabled = !data.getBoolean("disable_wait_times");
                owner.lastUpdate = new Date();
                break;
            }
            case 3: {
                final NoticeChecker checker = (NoticeChecker) target;
                if (result != null) {
                    // The target size scales with screen density: for example, a density of 2.0
                    // gives 2.0 × 100 = 200. The result is then re-encoded as PNG at quality 100.
                    final Bitmap bitmap = ApiUtils.scaleBitmap((Bitmap)result, (int) (AppContext.density * 100.0F));
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    final byte[] imageData = stream.toByteArray();
                    final ByteData imageBytes = new ByteData(imageData);
                    final DataMap popupData = checker.popupData;
                    // If the popup data is gone, the image is dropped; otherwise the whole popup
                    // map, image included, is saved again and listeners are notified.
                    if (popupData != null) {
                        popupData.put(imageBytes, "imageData");
                        AppPrefs.putObject(checker.popupData, "RT-HomePopupDictionary");
                        AppContext.postNotification(".popupMessageUpdated");
                    }
                }
                break;
            }
            default: {
                // Builds a local topic entry named after the current resort, which is appended
                // after the tags the server returned.
                final DataMap basedistanceTag = new DataMap();
                basedistanceTag.putString("basedistance", "pw_notification_tag_name");
                basedistanceTag.putString("All topics while I'm near " + AppContext.resort.getName(), "display_name");
                final PushState owner = (PushState) target;
                final DataMap resultData = (DataMap)ApiUtils.parse((String) result);
                owner.topics = (DataList) resultData.get("notification_tags");
                owner.topics.add(basedistanceTag);
                AppPrefs.putObject(owner.topics, "RT-PushTopics");
                AppPrefs.putDate("RT-PushTopicsCheckDate", new Date());
                // Only this success path resets fetching; onError and onHttpError leave it
                // unchanged.
                owner.fetching = false;
                owner.refresh();
                break;
            }
        }
    }
    @Override
    public final void onError(Exception error) {
        switch (kind) {
            case 0: {
                // Same clearing as on success, so a failed renewal leaves no pending request
                // behind.
                AppContext.pendingTokenRequest = null;
                final Callback callback = (Callback) target;
                if (callback != null) {
                    callback.onResult(null, error);
                }
                return;
            }
            case 1: {
                final ProfileHolder holder = (ProfileHolder) target;
                holder.finish(null, error);
                break;
            }
            case 2: {
                // Errors for kind 2 change nothing, so the session keeps its previous flag and
                // lastUpdate.
                break;
            }
            case 3: {
                error.printStackTrace();
                break;
            }
            default: {
                Log.e("RTPushwooshManager", "error");
            }
        }
    }
    @Override
    public final void onHttpError(int status) {
        switch (kind) {
            case 0: {
                AppContext.pendingTokenRequest = null;
                final Callback callback = (Callback) target;
                if (callback != null) {
                    // The status is written into the message; for example, 503 gives "HTTP error:
                    // status 503".
                    callback.onResult(null, ApiUtils.makeError("Authentication error", String.format("HTTP error: status %d", status)));
                }
                return;
            }
            case 1: {
                // A 401 renews the app token and hands this callback, with 7, to RetryCallback
                // instead of finishing the holder; any other status finishes it with an "Account
                // Error".
                if (status == 401) {
                    AppContext.renewAppToken(true, new callbacks.RetryCallback(this, 7));
                } else {
                    final Exception error = ApiUtils.makeError("Account Error", String.format("HTTP error: status %d", status));
                    ((ProfileHolder) target).finish(null, error);
                }
                return;
            }
            case 2: {
                if (status == 401) {
                    // Renews the token on 401 with no follow-up callback, so this branch itself
                    // never repeats the session request.
                    AppContext.renewAppToken(true, null);
                }
                return;
            }
            case 3: {
                Log.e("NoticeManager", String.format("HTTP error: status %d", status));
                return;
            }
            default: {
                // Statuses for the push-topic kind are only logged, and the cached topics stay as
                // they were.
                Log.e("RTPushwooshManager", String.format("HTTP error: status %d", status));
                return;
            }
        }
    }
}
