package app.account;

import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.welriria.cells.MultiActionReceiver;

import java.util.Date;

import callbacks.ResponseCallback;
import data.DataList;
import data.DataMap;

/**
 * The webcams and their images. The cams are asked for with the last ETag; every answer (new cams
 * or not) drops the images, so each cam's picture is fetched anew.
 */
public final class CamsManager {
    /** The cams were checked; noteIndex of camUpdatedAction is the cam whose image came. */
    public static final String camsUpdatedAction = ".camsUpdated", camUpdatedAction = ".camUpdated";
    private static CamsManager instance;

    public String url = AppSession.url("cams");
    /** The cams feed: "cams" (each with "name", "imageUrl" and an optional "url") and "itemSeparator" (dp). */
    public DataMap cachedCams;
    public boolean fetching;
    public Date lastUpdate;

    private CamsManager() {
        DataMap cached = (DataMap) AppPrefs.getObject("RT-CamsList");
        cachedCams = cached != null ? cached : new DataMap();
        IntentFilter filter = new IntentFilter(".appToForeground");
        filter.addAction(".networkOn");
        filter.addAction(".switchSeason");
        AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(this, 5), filter);
        fetchCams();
    }

    public static synchronized CamsManager getInstance() {
        if (instance == null) instance = new CamsManager();
        return instance;
    }

    public DataList cams() {
        DataList cams = cachedCams.getList("cams");
        return cams != null ? cams : new DataList();
    }

    /** Checks the cams, unless a check is under way or the last one came within the refresh interval. */
    public void fetchCams() {
        if (fetching || lastUpdate != null
                && System.currentTimeMillis() < lastUpdate.getTime() + ForecastManager.refreshInterval("RT-RefreshIntervalCams")) return;
        fetching = true;
        HttpClient.enqueue(HttpClient.conditional(url, "RT-CamsList", "RT-CamsLastETag"), new ResponseCallback(this, 13));
    }

    public void reloadCams() {
        lastUpdate = null;
        fetchCams();
    }

    /** Drops the images of the cams shown so far; the feed is replaced when one is given. */
    public void setCams(DataMap feed) {
        for (Object cam : cams().items) ImageDownloadHandler.forget(((DataMap) cam).getString("imageUrl"));
        if (feed != null) cachedCams = feed;
    }

    /** The cam's image, or null while it is fetched (camUpdatedAction with the cam's index follows). */
    public Bitmap getCamImage(int index) {
        DataList cams = cams();
        if (index >= cams.size()) return null;
        return ImageDownloadHandler.cachedImage(cams.getMap(index).getString("imageUrl"), camUpdatedAction, index, null);
    }
}
