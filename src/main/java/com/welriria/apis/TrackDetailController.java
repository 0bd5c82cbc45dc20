/*
 * Shows one recorded track log as a two-section grouped list, where section 0 holds action rows
 * and section 1 holds one row per run in the log. The actions open the tracks in Google Earth,
 * share them as KML or GPX, post to the leaderboard and upload to Strava. onCreate loads the log
 * named by the "logName" argument and fills rowTypes with action codes, and summaryRowCount both
 * sizes section 0 and bounds the codes tappedAt reads. onPause writes the in-memory log back and
 * posts a fragment result. gpxFor turns the log's enabled runs and encoded points into GPX text.
 */
package com.welriria.apis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.DateUtils;
import app.account.LeaderboardService;
import app.account.ProviderHolder;
import app.account.StravaService;

import data.ByteData;
import data.DataList;
import data.DataMap;
import data.DateValue;
import data.Number;

import com.welriria.SNT.R;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tracking.TrackPointCodec;

public class TrackDetailController extends GroupedListController {

    /**
     * Action code for each summary row in display order; onCreate writes at most five codes, so
     * slots past summaryRowCount stay 0 and are never read.
     */
    public final int[] rowTypes = new int[10];
    public final StravaReceiver trackReceiver = new StravaReceiver(1);

    public DateFormat timeFormat;
    /**
     * Number of filled rowTypes entries, which is also the row count of section 0.
     */
    public int summaryRowCount;
    public DataMap trackLog;

    public TrackDetailController() { }

    @Override public final BaseCellViewHolder holderForType(final int type) {
        // Because viewTypeAt returns the section, summary rows get SummaryRowHolder and run rows
        // get RowViewHolder.
        return (type == 0) ? new SummaryRowHolder(this, 0) : new RowViewHolder(this);
    }

    @Override public final int numberOfRowsInSection(final int section) {
        // Section 1 is sized from the loaded log's "logRuns" list, so trackLog must be loaded in
        // onCreate before the list asks for counts.
        return (section == 0) ? summaryRowCount : ((DataList) trackLog.get("logRuns")).items.size();
    }

    @Override public final int numberOfSections() { return 2; }

    @Override public final void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        isGrouped = true;
        trackLog = ProviderHolder.instance.loadLog(args.getString("logName"));
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        lFilter = new android.content.IntentFilter();
        // The filter only gains the Strava upload action when the Strava row is added, so outside
        // that case it lists no actions.
        lReceiver = trackReceiver;

        // summary rows: Google Earth, KML mail, GPX mail, then Leaderboard and Strava outside summer mode
        rowTypes[summaryRowCount++] = 0;
        rowTypes[summaryRowCount++] = 1;
        rowTypes[summaryRowCount++] = 2;
        // With Strava enabled outside summer mode, the codes are 0, 1, 2, 3, 4 and summaryRowCount
        // is 5; in summer mode only the first three rows exist.
        if (!AppContext.resort.summerMode) {
            rowTypes[summaryRowCount++] = 3;
            if (AppContext.stravaEnabled) {
                rowTypes[summaryRowCount++] = 4;
                lFilter.addAction(StravaService.uploadAction);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        host.getClass();
        // Clearing the menu leaves no option items on this screen.
        menu.clear();
    }

    @Override public final void onPause() {
        // The run checkboxes change the log in memory; it is stored when the detail is left.
        ProviderHolder.instance.saveLog(trackLog);
        // The log is saved before the empty result bundle is posted under this class's name, so
        // the stored log is current when the result is delivered.
        getParentFragmentManager().setFragmentResult("TrackDetailController", new Bundle());
        super.onPause();
    }

    @Override public final void onStart() {
        super.onStart();
        AppContext.logEvent("Activity", "Tracks: Detail View");
    }

    @Override public final void tappedAccessoryAt(final IndexPath ip) {
        // The sport type list is chosen by season, and the tapped index is not passed to the
        // dialog.
        final DataMap sportTypes = (DataMap)
                AppPrefs.get(AppContext.resort.summerMode ? "RT-StravaSummerSportType" : "RT-StravaWinterSportType");

        final ListDialogFragment sportPicker = new ListDialogFragment(sportTypes, null);
        host.showFragment(sportPicker, "dialog");
    }

    @Override public final void tappedAt(final IndexPath ip) {
        if (ip.section == 0) {
            // Rows are resolved through rowTypes, so a row's action follows the codes that
            // onCreate stored.
            switch (rowTypes[ip.row]) {
              case 0: {
                try {
                    // This throws when Google Earth is not installed, which jumps to the catch;
                    // any other exception while writing the file or starting the activity shows
                    // the same alert.
                    host.getPackageManager().getApplicationInfo("com.google.earth", 0);
                    final Uri attachURL = ApiUtils.writeShareFile("ge_file.kml",
                            ProviderHolder.instance.buildKml(trackLog));
                    // If the share file could not be written, nothing is shown.
                    if (attachURL != null) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(attachURL, "application/vnd.google-earth.kml+xml");
                        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "my_tracks");
                        startActivity(intent);

                        AppContext.logEvent("Activity", "Tracks: Google Earth");
                    }
                } catch (final Exception neverMind) {
                    AppContext.showAlert(0, "Unable to Display Tracks",
                            "To use this feature you must have Google Earth installed.");
                }
              } return;
              case 3: {
                // Signed-in users post directly; everyone else gets a dialog whose positive button
                // is handled by TrackDetailDialogHandler.
                if (LeaderboardService.getInstance().isSignedIn())
                    LeaderboardService.getInstance().post(trackLog, true, new PostResultCallback(this, 0));
                else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme)
                            .setTitle("Leaderboard Error");
                    builder.setMessage("You must be signed in to post data to the Leaderboard. " +
                                             "Please sign in then try again.");
                    builder.setPositiveButton("Sign In", new TrackDetailDialogHandler(this, 0));
                    builder.setNegativeButton("Later", new DialogButtonListener(10));
                    host.showDialog(builder.create(), "LeaderAlert", false, false);
                }
                return;
              }
              case 4: {
                // Until the consent preference is set, the tap only shows the consent dialog and
                // returns without uploading.
                if (!AppPrefs.getBool("RT-StravaConsentShown")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme)
                            .setTitle("Strava");
                    final int consentText = AppContext.resort.summerMode ? R.string.stravaConsentSummer : R.string.stravaConsent;
                    builder.setMessage(consentText);
                    builder.setPositiveButton("OK", new TrackDetailDialogHandler(this, 1));
                    builder.setNegativeButton("Cancel", new DialogButtonListener(11));
                    host.showDialog(builder.create(), "StravaAlert", false, false);
                    return;
                }

                StravaService.getInstance().upload(trackLog);
              } return;
              case 1:
              case 2: {
                // The name is the log date as abbreviated month, unpadded day and year, then
                // "-Tracks" and the extension; testing ip.row matches rowTypes here because rows 1
                // and 2 always hold codes 1 and 2.
                final String attachName = new SimpleDateFormat("MMM-d-yyy-'Tracks'").format(
                        ((DateValue) trackLog.get("logDate")).date) +
                        ((ip.row == 2) ? ".gpx" : ".kml");
                final String attachType = (ip.row == 2) ? "application/gpx+xml" :
                                                          "application/vnd.google-earth.kml+xml";

                // Row 1 attaches KML from the provider, and row 2 attaches GPX from gpxFor.
                Uri attachURI;
                if (ip.row == 1) {
                    attachURI = ApiUtils.writeShareFile(attachName,
                            ProviderHolder.instance.buildKml(trackLog));
                } else {
                    attachURI = ApiUtils.writeShareFile(attachName, gpxFor(trackLog));
                }

                if (attachURI != null) {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_SUBJECT, AppContext.appName + " Log");
                    intent.putExtra(Intent.EXTRA_TEXT,
                        "The attached file contains tracks from " + AppContext.resort.getName() + ".");
                    intent.setType(attachType);
                    intent.putExtra(Intent.EXTRA_STREAM, attachURI);
                    // The chooser lets the user pick which app sends the file.
                    startActivity(Intent.createChooser(intent, "Tracks from " + AppContext.appName));

                    AppContext.logEvent("Activity", "Tracks: Email");
                } else
                    AppContext.showMessage(0, "Unable to Create Attachment");
              } return;
            }
        }
    }

    /**
     * The log's enabled runs as a GPX document, from the gpx_prefix.txt and gpx_trackpoint.txt
     * assets. Shared by the GPX mail and the Strava upload.
     */
    public static String gpxFor(final DataMap trackLog) {
        final DataList trackRuns = (DataList)trackLog.get("logRuns");
        String gpxString = null;
        final TrackPointCodec point = new TrackPointCodec();
        // A log map with no entries yields null; otherwise the text is the prefix asset, one trk
        // element per enabled run, then the closing gpx tag.
        if (trackLog.entries.size() > 0) {
            final ArrayList logPoints = ((DataList)trackLog.get("logPoints")).items;
            final StringBuilder gpxData = new StringBuilder(ApiUtils.readAsset("gpx_prefix.txt"));
            final String gpxRowFormat = ApiUtils.readAsset("gpx_trackpoint.txt");
            {
                // rowCount advances only for enabled runs, so runs that are enabled, disabled and
                // enabled are numbered 0 and 1 with no gap.
                int currentPoint, rowCount = 0;
                for (final DataMap trackRun : ((ArrayList<DataMap>)trackRuns.items)) {
                    if (trackRun.getBool("trackEnabled")) {
                        currentPoint = (int)((Number)trackRun.get("trackStartPoint")).value;
                        final int endPoint = (int)((Number)trackRun.get("trackEndPoint")).value;
                        // The buffer is pre-sized at about 100 characters per point.
                        final StringBuilder runData = new StringBuilder((endPoint - currentPoint) * 100);
                        final DataMap trackLift = (DataMap)trackRun.get("tracklift");

                        runData.append(
                            String.format("<trk><name>%s</name><number>%d</number><trkseg>\n",
                                escapeXml((trackLift != null) ?
                                    trackLift.getString("name") : "Unknown Lift"), rowCount++));

                        // The end point is inclusive, so a run from point 10 to 12 writes three
                        // points: 10, 11 and 12.
                        for ( ; currentPoint <= endPoint; ++currentPoint) {

                            // One codec is reused, and each decode overwrites the fields read on
                            // the next line.
                            point.decode((ByteData)logPoints.get(currentPoint));
                            // The trackpoint asset's format must take latitude, longitude,
                            // altitude, formatted time and speed divided by 32.0, in that order.
                            runData.append(String.format(gpxRowFormat,
                                    point.location.latitude, point.location.longitude, point.altitude, DateUtils.formatDate(DateValue.fromTime(point.time)), point.speed / 32.0));
                        }

                        gpxData.append(runData);
                        gpxData.append("</trkseg></trk>\n");
                    }
                }
                gpxData.append("</gpx>");
            }

            gpxString = gpxData.toString();
        }
        return gpxString;
    }

    // Escapes characters that would break the GPX markup
    private static String escapeXml(final String text) {
        // "&" is replaced first, so the entities made by the later replacements are not escaped
        // again. "<" becomes "&lt;", not "&amp;lt;". Null passes through as null.
        return (text == null) ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Only section 1 has a header; distance-only resorts show just "Distance", and otherwise
     * logDistance is divided by 1000 before formatting, so 5400 becomes 5.4.
     */
    @Override public final String titleForHeaderInSection(final int section) {
        return (section == 1) ? (AppContext.resort.distanceOnly ? "Distance" :
                "Vertical: " + ApiUtils.formatElevation(trackLog.getFloat("logDrop"), true) +
                        "; Surface: " + ApiUtils.formatDistance(trackLog.getFloat("logDistance") / 1000.0F, true)) : null;
    }

    /**
     * The view type is the section number, which holderForType relies on.
     */
    @Override public final int viewTypeAt(final IndexPath ip) {
        return ip.section;
    }
}
