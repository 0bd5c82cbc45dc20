/*
 * Binds one inflated default-detail list row (label, detail text, icon and accessory image) for
 * one of several list controllers, with the kind number picking both the owner's concrete type and
 * the binding rules. The public constructor inflates the row layout from the owner's inflater and
 * RecyclerView, and the private one looks up the four views once. bindRow then reads the row's
 * data from the owner, by IndexPath, through row-type arrays, key lists, group member lists or
 * settings, and writes text and images. Some branches also set whether the row can be selected or
 * clicked.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNT.R;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.LeaderboardService;

import data.DataList;
import data.DataMap;
import data.Number;

/**
 * Holds view references only; every row's content is read again from the owner on each bindRow
 * call.
 */
public final class SummaryRowHolder extends BaseCellViewHolder {
    public final int kind;
    public final GroupedListController fragment;
    /**
     * Holds the same controller as fragment; bindRow reads data through this field and the Strava
     * row takes its image from fragment.
     */
    public final GroupedListController ownerFragment;
    public final TextView labelView;
    public final TextView detailView;
    public final ImageView iconView;
    public final ImageView accessoryView;

    /**
     * Inflates with the RecyclerView as parent for layout parameters but without attaching, as an
     * adapter-created row requires.
     */
    public SummaryRowHolder(GroupedListController sectionedListFragment, int kind) {
        this(sectionedListFragment, kind, sectionedListFragment.vInflater.inflate(R.layout.listrow_default_detail, sectionedListFragment.recyclerView, false));
    }

    private SummaryRowHolder(GroupedListController sectionedListFragment, int kind, View view) {
        super(sectionedListFragment, view);
        this.kind = kind;
        this.ownerFragment = sectionedListFragment;
        this.fragment = sectionedListFragment;
        this.labelView = (TextView) view.findViewById(R.id.textLabel);
        this.detailView = (TextView) view.findViewById(R.id.textDetail);
        this.iconView = (ImageView) view.findViewById(R.id.cellImage);
        this.accessoryView = (ImageView) view.findViewById(R.id.cellImageAccessory);
    }

    @Override
    public final void bindRow(IndexPath indexPath) {
        // Only filled in case 1, where it holds the string form of the setting's state.
        String str = null;
        GroupedListController sectionedListFragment = this.ownerFragment;
        switch (kind) {
            case 0:
                // rowTypes maps each row index to an action: 0 Google Earth, 1 KML email, 2 GPX
                // email, 3 leaderboard post, 4 Strava; any other value leaves the row as it was.
                int rowType = ((TrackDetailController) sectionedListFragment).rowTypes[indexPath.row];
                if (rowType != 0) {
                    if (rowType != 1) {
                        if (rowType != 2) {
                            if (rowType != 3) {
                                if (rowType == 4) {
                                    labelView.setText("Post to Strava as Activity");
                                    iconView.setImageResource(R.drawable.strava);
                                    // Only the Strava row gets an accessory click target, and this
                                    // holder is its listener.
                                    accessoryView.setOnClickListener(this);
                                    accessoryView.setImageDrawable(this.fragment.moreImage);
                                    return;
                                }
                                return;
                            }
                            labelView.setText("Post Log to Leaderboard");
                            iconView.setImageResource(R.drawable.leaderboard_small);
                            return;
                        }
                        labelView.setText("Email as GPX Document");
                        iconView.setImageResource(R.drawable.map);
                        return;
                    }
                    labelView.setText("Email as KML Document");
                    iconView.setImageResource(R.drawable.kmldoc);
                    return;
                }
                labelView.setText("View in Google Earth");
                iconView.setImageResource(R.drawable.kmldoc);
                return;
            case 1:
                LeaderGroupController leaderGroupController = (LeaderGroupController) sectionedListFragment;
                // Rows outside section 0 are not bound at all.
                if (indexPath.section == 0) {
                    if (indexPath.row == leaderGroupController.settingsRow) {
                        labelView.setText("Status");
                        // Precedence of the status text: signed in, then a leaderboard error, then
                        // sharing mode, then the plain sign-in prompt.
                        if (LeaderboardService.shared().isSignedIn()) {
                            detailView.setText("signed in as \u201c" + AuthManager.shared().user.getString("display_name") + "\u201d");
                            return;
                        }
                        if (LeaderboardService.shared().lastError != null) {
                            detailView.setText("unable to access your data");
                            return;
                        } else if (leaderGroupController.sharingMode) {
                            detailView.setText("sign in to manage sharing");
                            return;
                        } else {
                            detailView.setText("sign in to post scores");
                            return;
                        }
                    }
                    // Every other section 0 row shows the hide-username setting, whose detail is
                    // the "values" entry keyed by the state's string form.
                    DataMap setting = (DataMap) AppPrefs.getSetting("RT-LeaderboardHideUserName");
                    labelView.setText(setting.getString("name"));
                    DataMap values = (DataMap) setting.get("values");
                    Number state = (Number) setting.get("state");
                    // The key text depends on the number type: integer 1 gives "1", real 1.0 gives
                    // "1.0", boolean true gives "true"; any type other than 0, 1 or 2 throws.
                    int type = state.type;
                    if (type != 0) {
                        if (type != 1) {
                            if (type == 2) {
                                str = String.valueOf(state.boolValue());
                            } else {
                                throw new IllegalStateException("The NSNumber instance has an invalid type: " + type);
                            }
                        } else {
                            str = String.valueOf(state.realValue);
                        }
                    } else {
                        str = String.valueOf(state.integerValue);
                    }
                    detailView.setText(values.getString(str));
                    return;
                }
                return;
            case 2:
                GroupMembersFragment groupMembersFragment = (GroupMembersFragment) sectionedListFragment;
                // Member rows are display-only, so selection is turned off before filling them in.
                DataMap member = (DataMap) ((DataList) groupMembersFragment.group.get("leadGroupMembers")).get(indexPath.row);
                setItemEnabled(false);
                StringBuilder sb = new StringBuilder();
                sb.append(member.getString("display_name"));
                // "me" is chosen when the group's "id" equals the member's "id"; together with the
                // owner flag the label becomes "name (me)", "name (manager)", "name (me, manager)"
                // or just the name.
                String me = groupMembersFragment.group.getString("id").equals(member.getString("id")) ? "me" : null;
                String role = member.getBoolean("is_owner") ? "manager" : null;
                if (me != null || role != null) {
                    sb.append(" (");
                    if (role == null) {
                        sb.append(me);
                    } else if (me == null) {
                        sb.append(role);
                    } else {
                        sb.append(me + ", " + role);
                    }
                    sb.append(")");
                }
                labelView.setText(sb.toString());
                // A pending-acceptance status takes precedence over the sharing flag.
                if (member.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                    detailView.setText("invited");
                    return;
                } else {
                    detailView.setText(member.getBoolean("is_sharing_location") ? "sharing" : "active");
                    return;
                }
            case 3:
                // The row's "cellIdentifier" picks the label; other identifiers keep whatever text
                // the recycled view already showed.
                String identifier = TrackViewController.rowData((TrackViewController) sectionedListFragment, indexPath).getString("cellIdentifier");
                if (identifier.equals("leaderboard")) {
                    labelView.setText("Leaderboard");
                    return;
                } else if (identifier.equals("tips")) {
                    labelView.setText("Important Tips on Tracking");
                    return;
                } else {
                    return;
                }
            case 4:
                TrailProfileController detailsAdapter = (TrailProfileController) sectionedListFragment;
                DataMap profile = detailsAdapter.profile;
                // visibleRowKeys maps the row to a profile key, and that key both picks the label
                // and reads the value from profile.
                String key = (String) detailsAdapter.visibleRowKeys.get(indexPath.row);
                if (key.equals("hasPath")) {
                    labelView.setText("Map");
                    detailView.setText(null);
                } else if (key.equals("ha_elevation")) {
                    labelView.setText("Elevation");
                    detailView.setText(ApiUtils.formatElevation(profile.getNumber(key), detailsAdapter.loaded));
                } else if (key.equals("hb_verticalRise")) {
                    labelView.setText("Rise/Fall");
                    detailView.setText(ApiUtils.formatElevation(profile.getNumber(key), detailsAdapter.loaded));
                } else if (key.equals("hc_miles")) {
                    labelView.setText("Distance");
                    detailView.setText(ApiUtils.formatDistance(profile.getString(key), detailsAdapter.loaded));
                } else if (key.equals("he_difficulty")) {
                    labelView.setText("Difficulty");
                    detailView.setText(profile.getString(key));
                } else if (key.equals("hd_minutes")) {
                    labelView.setText("Duration");
                    String minutes = profile.getString(key);
                    String duration;
                    if (minutes != null) {
                        // minutes come as a single value or a "from-to" range
                        float[] range = ApiUtils.parseRange(minutes);
                        if (range.length > 0) {
                            float from = range[0];
                            // The unit is chosen from the first value alone and both ends are
                            // scaled by it: "90-120" becomes "1.5-2.0 hours", 45 stays "45
                            // minutes", 3000 gives "2.1 days", and exactly 1440 shows "24 hours"
                            // because days need more than 1440.
                            if (from > 0.0f) {
                                float to = range.length > 1 ? range[1] : 0.0f;
                                String unit;
                                if (from > 1440.0f) {
                                    from /= 1440.0f;
                                    to /= 1440.0f;
                                    unit = "days";
                                } else if (from >= 60.0f) {
                                    from /= 60.0f;
                                    to /= 60.0f;
                                    unit = "hours";
                                } else {
                                    unit = "minutes";
                                }
                                // A missing or zero second value prints a single figure; %.2g
                                // keeps two significant digits.
                                duration = to > 0.0f
                                        ? String.format("%.2g-%.2g %s", Float.valueOf(from), Float.valueOf(to), unit)
                                        : String.format("%.2g %s", Float.valueOf(from), unit);
                            } else {
                                // Non-positive starts, empty parses and absent values all show an
                                // empty detail.
                                duration = "";
                            }
                        } else {
                            duration = "";
                        }
                    } else {
                        duration = "";
                    }
                    detailView.setText(duration);
                }
                // Only the map row can be selected; unknown keys leave their texts as they were
                // and are disabled too.
                setItemEnabled(key.equals("hasPath"));
                return;
            default:
                // Every kind other than 0 to 4 is treated as a web list, whose row dictionary
                // supplies the name and image.
                WebListViewController webListViewController = (WebListViewController) sectionedListFragment;
                DataMap dictionaryForSectionRow = webListViewController.dictionaryForSectionRow(indexPath);
                labelView.setText(dictionaryForSectionRow.getString("name"));
                // With theme tinting on, the image is drawn in the theme color; otherwise it is
                // loaded as is.
                if (WebListViewController.usesThemeTint(webListViewController)) {
                    iconView.setImageDrawable(AppContext.tintedImage(R.color.themeColor, dictionaryForSectionRow.getString("image")));
                    return;
                } else {
                    iconView.setImageDrawable(AppContext.loadImage(dictionaryForSectionRow.getString("image")));
                    return;
                }
        }
    }
}
