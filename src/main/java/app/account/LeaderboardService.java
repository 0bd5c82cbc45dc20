package app.account;

import java.io.File;
import java.util.Date;
import java.util.Map;

import callback.AsyncCallback;
import callback.Callback;
import com.welriria.apis.DialogClickListener;
import com.welriria.cells.MultiActionReceiver;
import data.Attribute;
import data.DataList;
import data.DataMap;
import data.StringAttribute;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;

/**
 * The leaderboard and group server: the account, profile, scores, groups and location sharing.
 * Requests go to apiBaseUrl with the signed-in user's token; the answers are JSON.
 */
public final class LeaderboardService {
    public static final LeaderboardService shared = new LeaderboardService();
    public static final String apiBaseUrl = "https://leaderboard.welriria.com/api/v1/";

    /**
     * Broadcasts: the leaderboard fetched, a score posted, the groups or sharing changed (menus
     * list them), a group's members changed, the account signed in or out, a reload asked for, a
     * leaderboard or track row's image loaded (the row in "noteTag"), an error (the exception in
     * "noteTag"), the shared locations changed, the achievements fetched.
     */
    public static final String leaderboardUpdatedAction = ".leaderboardUpdated", scoresUpdatedAction = ".leaderboardScoresPosted",
            statusChangedAction = ".leaderboardStatusChanged", groupsUpdatedAction = ".leaderboardGroupsUpdated",
            accountChangedAction = ".leaderboardAccountChanged", reloadAction = ".leaderboardReload",
            rowUpdatedAction = ".leaderboardRowUpdated", trackRowUpdatedAction = ".leaderboardTrackRowUpdated",
            errorAction = ".leaderboardError", followingChangedAction = ".leaderboardFollowingChanged",
            achievementsUpdatedAction = ".leaderboardAchievementsUpdated";

    /**
     * The signed-in account (the server's answer to register), its user, the user as last
     * registered (profile) and the token; all null (profile empty) when signed out.
     */
    public DataMap account, user, profile = new DataMap(), sharingData, sharingSession;
    public String authToken;
    /** The error of the last leaderboard or groups fetch, null after one succeeds. */
    public Exception lastError;

    /** The last leaderboard ("leaderboard" rows and the signed-in "user"), when it came, and its query. */
    public DataMap leaderboard;
    public Date leaderboardDate, groupsDate;
    public final DataMap queryParams = new DataMap();
    /** The statistics after order_by that rank ties and fill the row's other columns. */
    public DataList sortOrder = new DataList(new StringAttribute("total_days_skied"), new StringAttribute("total_tracks"));
    /** 0 on the public board, where private users are hidden; 1 on a group's board. */
    public int visibilityMode;

    /** The user's groups, each with its members ("leadGroupMembers"); 0 selects the public board. */
    public DataList groups = new DataList();
    public int selectedGroupId;
    /** The group this device shares its location with, or null. */
    public DataMap sharingGroup;
    public final File profileImageDir;
    /** The user's milestones and the resort's campaigns (the track screen), and their badges' folder. */
    public DataList achievements = new DataList(), campaigns = new DataList();
    public final File badgeImageDir;
    /** The answer to the next sendRequest(path). */
    public Callback pendingCallback;
    /** What a display name may not contain (lower case): names that pass for the resort's own people. */
    public static final String[] bannedWords = { "admin", "moderator", "official", "patrol", "staff" };

    public static LeaderboardService getInstance() { return shared; }
    public static LeaderboardService shared() { return shared; }
    public static LeaderboardService instance() { return shared; }

    private LeaderboardService() {
        profileImageDir = new File(AppContext.context.getFilesDir(), "profileImages");
        profileImageDir.mkdirs();
        badgeImageDir = new File(AppContext.context.getFilesDir(), "badgeImages");
        badgeImageDir.mkdirs();
        Attribute saved = AppPrefs.getObject("RT-LeaderboardAccount");
        if (saved instanceof DataMap) setAccount((DataMap) saved);
        fetchGroups(null);
        IntentFilter filter = new IntentFilter(".networkOn");
        filter.addAction(".appToForeground");
        filter.addAction(TrackingController.ACTION_STATE_CHANGED);
        AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(this, 10), filter);
    }

    public boolean isSignedIn() { return authToken != null; }

    private void setAccount(DataMap account) {
        this.account = account;
        user = account == null ? null : account.getMap("user");
        profile = user != null ? user : new DataMap();
        authToken = account == null ? null : account.getString("token");
    }

    // Requests

    /** Sends a request with a JSON body (none when null); the parsed answer goes to the callback. */
    public void sendRequest(DataMap body, String path, String method, Callback callback) {
        Request.Builder builder = new Request.Builder().url(apiBaseUrl + path);
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        RequestBody content = body == null ? null : RequestBody.create(new org.json.JSONObject((Map<?, ?>) body.toJava()).toString(), MediaType.get("application/json"));
        if (content == null && !method.equals("GET")) content = RequestBody.create(new byte[0]);
        HttpClient.enqueue(builder.method(method, content).build(), new Reply(callback));
    }

    /** A change to the groups: the groups are fetched again once it is made; an error is shown. */
    public void sendRequest(DataMap body, String path, String method) {
        sendRequest(body, path, method, (result, error) -> {
            if (error != null) AppContext.showError(error);
            else fetchGroups(null);
        });
    }

    /**
     * A query of the account server, made with the app token (before any sign-in); its answer
     * (a plain value such as true as its Java value) goes to pendingCallback.
     */
    public void sendRequest(String path) {
        Callback callback = pendingCallback;
        pendingCallback = null;
        new ProfileHolder(new Request.Builder().url(apiBaseUrl + path).build(), callback).send();
    }

    static String groupPath(DataMap group) {
        return "resorts/" + AppContext.resort.getId() + "/user_groups/" + group.getString("group_id");
    }

    // The account

    /**
     * Signs in to the leaderboard with the user's profile (uid, email_address, display_name), or
     * again with the stored profile and this device's push id when params is null.
     */
    public void register(DataMap params, Callback callback) {
        DataMap body = params;
        if (body == null) {
            body = new DataMap();
            body.map.putAll(profile.map);
        }
        body.putString(AppPrefs.getString("RT-PushDeviceID"), "pushwoosh_user_id");
        sendRequest(body, "users/register", "POST", (result, error) -> {
            if (error == null) {
                setAccount((DataMap) result);
                AppPrefs.putObject(account, "RT-LeaderboardAccount");
                AppContext.broadcast(accountChangedAction);
                fetchGroups(null);
            }
            if (callback != null) callback.onResult(result, error);
        });
    }

    /** Changes the user's values on the server (display_name, hide_display_name, ...). */
    public void updateUser(DataMap values, Callback callback) {
        sendRequest(values, "users/me", "PUT", (result, error) -> {
            if (error == null && account != null) {
                account.put(result, "user");
                setAccount(account);
                AppPrefs.putObject(account, "RT-LeaderboardAccount");
                AppContext.broadcast(statusChangedAction);
            }
            if (callback != null) callback.onResult(result, error);
        });
    }

    /** Sends the "Name on Leaderboards" choice (0 the name, 1 the initials). */
    public void updateDisplaySetting(int state) {
        DataMap values = new DataMap();
        values.putBoolean(state == 1, "hide_display_name");
        updateUser(values, (result, error) -> {
            if (error != null) AppContext.showError(error);
            else refresh();
        });
    }

    public void signOut() {
        setAccount(null);
        AppPrefs.remove("RT-LeaderboardAccount");
        groups = new DataList();
        groupsDate = null;
        selectedGroupId = 0;
        setSharingGroup(null);
        AppContext.broadcast(accountChangedAction);
    }

    // The leaderboard

    public void refresh() { refresh(false); }

    /**
     * Fetches the leaderboard for queryParams, ordered by "order_by" then by sortOrder, of the
     * selected group or the public; with all, the groups too.
     */
    public void refresh(boolean all) {
        if (all && isSignedIn()) {
            fetchGroups(null);
            fetchAchievements();
        }
        HttpUrl.Builder url = HttpUrl.get(apiBaseUrl + "resorts/" + AppContext.resort.getId() + "/leaderboard").newBuilder();
        for (Map.Entry<String, Attribute> e : queryParams.map.entrySet()) url.addQueryParameter(e.getKey(), e.getValue().toString());
        StringBuilder sort = new StringBuilder();
        for (Object key : sortOrder.items) sort.append(sort.length() > 0 ? "," : "").append(key);
        url.addQueryParameter("sort_by", sort.toString());
        if (selectedGroupId > 0) url.addQueryParameter("user_group_id", Integer.toString(selectedGroupId));
        final int groupId = selectedGroupId;
        sendRequest(null, url.build().toString().substring(apiBaseUrl.length()), "GET", (result, error) -> {
            lastError = error;
            if (error != null) {
                AppContext.broadcast(errorAction, -1, error);
                return;
            }
            leaderboard = (DataMap) result;
            leaderboardDate = new Date();
            visibilityMode = groupId > 0 ? 1 : 0;
            AppContext.broadcast(leaderboardUpdatedAction);
        });
    }

    /**
     * Fetches the user's milestones and the resort's campaigns (signed in only); each list's
     * arrival is broadcast with noteIndex 3 (milestones) or 4 (campaigns).
     */
    public void fetchAchievements() {
        if (!isSignedIn()) {
            achievements = new DataList();
            campaigns = new DataList();
            return;
        }
        String base = "resorts/" + AppContext.resort.getId() + "/";
        sendRequest(null, base + "achievements", "GET", (result, error) -> {
            if (error != null) return;
            achievements = ((DataMap) result).getList("achievements");
            AppContext.broadcast(achievementsUpdatedAction, 3, null);
        });
        sendRequest(null, base + "campaigns", "GET", (result, error) -> {
            if (error != null) return;
            campaigns = ((DataMap) result).getList("campaigns");
            AppContext.broadcast(achievementsUpdatedAction, 4, null);
        });
    }

    /** Fetches the board and the groups again, as after signing in or out. */
    public void reload() {
        leaderboard = null;
        AppContext.broadcast(leaderboardUpdatedAction);
        refresh(true);
    }

    /**
     * Posts a day's figures: a track log (logDate and its enabled logRuns), or figures already
     * keyed as the leaderboard's (log_date, total_distance_vertical, ...). With refresh the
     * leaderboard is fetched again afterwards.
     */
    public void post(DataMap log, boolean refresh, Callback callback) {
        DataMap summary = log;
        DataList runs = log.getList("logRuns");
        if (runs != null) {
            summary = new DataMap();
            double drop = 0, distance = 0, duration = 0, maxSpeed = 0;
            int tracks = 0;
            for (Object item : runs.items) {
                DataMap run = (DataMap) item;
                if (run.containsKey("trackEnabled") && !run.getBoolean("trackEnabled")) continue;
                drop += run.getNumber("trackDrop");
                distance += run.getNumber("trackDistance");
                duration += run.getNumber("trackDuration");
                maxSpeed = Math.max(maxSpeed, run.getNumber("trackMaxSpeed"));
                tracks++;
            }
            summary.putString(DateUtils.formatDate(log.getDate("logDate")).substring(0, 10), "log_date");
            summary.put(drop, "total_distance_vertical");
            summary.put(distance, "total_distance_surface");
            summary.put(duration, "duration");
            summary.put(maxSpeed, "speed_max");
            summary.put(tracks, "total_tracks");
        }
        sendRequest(summary, "resorts/" + AppContext.resort.getId() + "/scores", "POST", (result, error) -> {
            if (error == null) {
                AppContext.broadcast(scoresUpdatedAction);
                if (refresh) refresh();
            }
            if (callback != null) callback.onResult(result, error);
        });
    }

    /** Today's figures, posted as the tracking goes. */
    public void uploadProfile(DataMap profile, boolean force, Callback callback) { post(profile, force, callback); }

    // Groups

    public DataMap groupForId(int groupId) {
        for (Object group : groups.items) {
            if (((DataMap) group).getInt("group_id") == groupId) return (DataMap) group;
        }
        return null;
    }

    /**
     * Fetches the user's groups with their members. A group already known keeps its map (screens
     * hold it), with the new values. Signed out, there are none.
     */
    public void fetchGroups(Callback callback) {
        if (!isSignedIn()) {
            groups = new DataList();
            if (callback != null) callback.onResult(null, null);
            return;
        }
        sendRequest(null, "resorts/" + AppContext.resort.getId() + "/user_groups", "GET", (result, error) -> {
            lastError = error;
            if (error == null) {
                DataList fetched = (DataList) ((DataMap) result).get("user_groups");
                for (int i = 0; i < fetched.size(); i++) {
                    DataMap old = groupForId(fetched.getMap(i).getInt("group_id"));
                    if (old != null) {
                        old.map.clear();
                        old.map.putAll(fetched.getMap(i).map);
                        fetched.items.set(i, old);
                    }
                }
                groups = fetched;
                groupsDate = new Date();
                if (selectedGroupId > 0 && groupForId(selectedGroupId) == null) {
                    selectedGroupId = 0;
                    refresh();
                }
                if (sharingGroup != null && groupForId(sharingGroup.getInt("group_id")) == null) setSharingGroup(null);
                AppContext.broadcast(groupsUpdatedAction);
                AppContext.broadcast(statusChangedAction);
            }
            if (callback != null) callback.onResult(result, error);
        });
    }

    /** Fetches the group's members into the group's "leadGroupMembers". */
    public void loadMembers(DataMap group, Callback callback) {
        sendRequest(null, groupPath(group) + "/user_group_memberships", "GET", (result, error) -> {
            if (error == null) {
                group.put(((DataMap) result).get("user_group_memberships"), "leadGroupMembers");
                AppContext.broadcast(groupsUpdatedAction);
            }
            if (callback != null) callback.onResult(result, error);
        });
    }

    /** A group of that name, owned by the user. */
    public void createGroup(String name) {
        DataMap body = new DataMap();
        body.putString(name, "group_name");
        sendRequest(body, "resorts/" + AppContext.resort.getId() + "/user_groups", "POST");
    }

    /** Ends the membership with that id: the user's own leaves the group. */
    public void removeMember(DataMap group, String membershipId) {
        sendRequest(null, groupPath(group) + "/user_group_memberships/" + membershipId, "DELETE");
    }
    public void leaveGroup(DataMap group, String membershipId) { removeMember(group, membershipId); }

    // Location sharing

    /**
     * Shares this device's location with the group (null stops sharing). The first share of the
     * day offers to invite the group's members who are not sharing.
     */
    public void setSharingGroup(DataMap group) {
        DataMap previous = sharingGroup;
        sharingGroup = group;
        TrackingController tracking = TrackingController.getInstance();
        if (group == null) tracking.setSharingGroupId(0);
        else {
            tracking.setSharingGroupId(group.getInt("group_id"));
            tracking.setState(8);
        }
        if (previous != null && previous != group && isSignedIn()) setSharing(previous, false);
        if (group != null) {
            setSharing(group, true);
            if (tracking.shareCount++ == 0) offerInvitation(group);
        }
        sharingData = null;
        LocationSyncWorker.getInstance().refresh();
        AppContext.broadcast(statusChangedAction);
    }

    private void setSharing(DataMap group, boolean sharing) {
        DataMap body = new DataMap();
        body.putBoolean(sharing, "is_sharing_location");
        sendRequest(body, groupPath(group) + "/user_group_memberships/" + group.getString("id"), "PUT", (result, error) -> {
            if (error == null) sharingSession = sharing ? (DataMap) result : null;
        });
    }

    /** Asks whether to invite the members who are not sharing, by a push message to their devices. */
    private void offerInvitation(DataMap group) {
        DataList devices = new DataList();
        DataList members = group.getList("leadGroupMembers");
        for (int i = 0; members != null && i < members.size(); i++) {
            DataMap member = members.getMap(i);
            String device = member.getString("pushwoosh_user_id");
            if (!member.getString("id").equals(group.getString("id")) && !member.getBoolean("is_sharing_location") && device != null)
                devices.add(new StringAttribute(device));
        }
        if (devices.size() == 0 || AppContext.activity == null) return;
        AlertDialog alert = new AlertDialog.Builder(AppContext.activity)
                .setTitle("Invite Group Members")
                .setMessage("Ask the members of \u201c" + group.getString("group_name") + "\u201d who are not sharing to share their location?")
                .setPositiveButton("Invite", new DialogClickListener(this, devices, 4))
                .setNegativeButton("Not Now", null)
                .create();
        AppContext.activity.showDialog(alert, "ShareInviteAlert", true, true);
    }

    /** The answer to one request: the parsed JSON (null for none) or the error, on the main thread. */
    static final class Reply extends AsyncCallback {
        final Callback callback;

        Reply(Callback callback) { this.callback = callback; }

        @Override public void onResponse(Call call, Response response) {
            if (response.isSuccessful()) {
                super.onResponse(call, response);
                return;
            }
            String message;
            try (Response r = response) {
                message = ((DataMap) ApiUtils.parse(r.body().string())).getString("error");
            } catch (Exception e) {
                message = String.format("HTTP error: status %d", response.code());
            }
            Exception error = ApiUtils.makeError("Leaderboard Error", message);
            AppContext.handler.post(() -> onError(error));
        }

        @Override public void onSuccess(Object result) {
            String body = (String) result;
            if (callback != null) callback.onResult(body == null || body.isEmpty() ? null : ApiUtils.parse(body), null);
        }

        @Override public void onError(Exception error) {
            if (callback != null) callback.onResult(null, error);
        }
    }
}
