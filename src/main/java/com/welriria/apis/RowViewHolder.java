/*
 * Binds rows of two lists and handles their check controls. Mode 0 rows show one leaderboard group
 * with member and sharing counts. Mode 1 rows show one logged run with its stats and an enabled
 * checkbox. The constructor used fixes the mode and the layout. boundItem changes meaning with the
 * mode: in mode 0 it is the group's DataMap, set on each bind, and in mode 1 it is the row's
 * CheckBox, set once here. A check change writes straight into shared state, either the
 * leaderboard's sharing group or the run's trackEnabled flag.
 */
package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welriria.SNT.R;

import data.DataList;
import data.DataMap;
import data.DateValue;
import data.Number;
import app.account.ApiUtils;
import app.account.AppContext;
import app.account.LeaderboardService;

public final class RowViewHolder extends BaseCellViewHolder implements CompoundButton.OnCheckedChangeListener {

    public final GroupedListController adapter;
    public Object boundItem;
    public final TextView textLabel;
    public final int mode;
    public final TextView textDetail;

    public RowViewHolder(TrackDetailController owner) {
        super(owner, owner.vInflater.inflate(R.layout.listrow_checkbox_detail, owner.recyclerView, false));
        mode = 1;
        adapter = owner;
        textLabel = (TextView) itemView.findViewById(R.id.textLabel);
        textDetail = (TextView) itemView.findViewById(R.id.textDetail);
        // The checkbox is kept in boundItem for bindRow to set, and this holder listens to its
        // changes.
        boundItem = itemView.findViewById(R.id.checkButton);
        ((CheckBox) boundItem).setOnCheckedChangeListener(this);
        setItemEnabled(false);
    }

    public RowViewHolder(LeaderGroupController owner) {
        super(owner, owner.vInflater.inflate(R.layout.listrow_leadergroup, owner.recyclerView, false));
        mode = 0;
        adapter = owner;
        textLabel = (TextView) itemView.findViewById(R.id.title);
        textDetail = (TextView) itemView.findViewById(R.id.textDetail);
    }

    @Override public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        switch (mode) {
        case 0: {
            LeaderboardService leaderboard = LeaderboardService.getInstance();
            // Checking makes the bound group the sharing group; unchecking clears it with null.
            leaderboard.setSharingGroup(isChecked ? (DataMap) boundItem : null);
            TableAdapter c = ((LeaderGroupController) adapter).rootAdapter;
            c.rebuildIndex();
            c.notifyDataSetChanged();
            break;
        }
        default:
            TrackDetailController c = (TrackDetailController) adapter;
            DataMap td = c.trackLog;
            DataList vlogRuns = (DataList) td.get("logRuns");
            // The run is chosen by currentRow(), not by a stored index.
            DataMap ds = (DataMap) vlogRuns.get(currentRow().row);
                // The flag is stored as a Number built from the boolean; bindRow reads it back
                // with boolValue.
                ds.put(new Number(isChecked), "trackEnabled");
                break;
        }
    }

    @Override public final void bindRow(IndexPath ip) {
        switch (mode) {
        case 0: {
            final LeaderGroupController c = (LeaderGroupController) adapter;
            // Groups are indexed by row alone; the section is ignored.
            boundItem = (DataMap) LeaderboardService.getInstance().groups.get(ip.row);
            DataList members = (DataList) ((DataMap) boundItem).get("leadGroupMembers");
            // A filled circle marks groups the user owns and a hollow circle marks the rest,
            // followed by the group name.
            String s = (((DataMap) boundItem).getBool("is_owner") ? "\u25CF" : "\u25CB") + " " + ((DataMap) boundItem).getString("group_name");
            textLabel.setText(s);
            TextView labelView = this.textDetail;
            // Without a leadGroupMembers list, the detail line is cleared.
            if (members != null) {
                int count = members.items.size(), sharing = 0;
                for (Object o : members.items) {
                    DataMap member = (DataMap) o;
                    // A member counts as sharing when is_sharing_location is set and its id
                    // differs from the group map's own id. For example, with three members where
                    // the one matching that id and one other both share, the result is 1 sharing
                    // while the total stays 3.
                    if (member.getString("id").equals(((DataMap) boundItem).getString("id")) == false && member.getBool("is_sharing_location")) {
                        sharing++;
                    }
                }
                if (c.sharingMode) {
                    // The singular form is used only for exactly one member; zero reads "0
                    // members".
                    labelView.setText(String.format((count == 1 ? "%d member, %d sharing" : "%d members, %d sharing"),
                                                           count, sharing));
                } else {
                    labelView.setText( String.format((count == 1 ? "%d member" : "%d members"), count) );
                }
            } else
                labelView.setText(null);
            break;
        }
        default: {
            TrackDetailController c = (TrackDetailController) adapter;
            DataMap td = c.trackLog;
            DataList vlogRuns = (DataList) td.get("logRuns");
            DataMap ds = (DataMap) vlogRuns.get(ip.row);
            // Start time, distance, drop and duration must all be present as Numbers, or the cast
            // fails.
            double d = ((Number) ds.get("trackStartTime")).value;
            String time = c.timeFormat.format( DateValue.toDate(d) );
            double dx = ((Number) ds.get("trackDistance")).value;
            double elev = ((Number) ds.get("trackDrop")).value;
            double duration = ((Number) ds.get("trackDuration")).value;
            long seconds, minutes, hours;
            boolean distanceStats = AppContext.resort.distanceStats;
            TextView s1 = this.textLabel;
            TextView s2 = this.textDetail;
            if (distanceStats) {
                s1.setText(String.format( "%d (%s)  %s", ip.row + 1, time,
                                             ApiUtils.formatLength((float)dx, true) ));
                // Duration is in seconds: 5400 gives 90 minutes, which becomes 1 hr 30 min once
                // whole hours are taken out.
                minutes = (long)duration / 60;
                hours = minutes / 60;
                minutes -= hours * 60;
                s2.setText(String.format("%d hr %d min", hours, minutes));
            } else {
                // Speeds are scaled by 3600/1000 before formatting, so 10 becomes 36; zero or
                // negative values show dashes.
                float d_maxs = (float) ((Number) ds.get("trackMaxSpeed")).value;
                String max = "——";
                if (d_maxs > 0) {
                    d_maxs *= 3600;
                    d_maxs /= 1000;
                    max = ApiUtils.formatSpeed(d_maxs);
                }
                // The average is distance over duration; when both are zero the result is NaN,
                // which fails the > 0 test and shows dashes.
                double speed = dx / duration;
                String avg = "——";
                if (speed > 0) {
                    speed *= 3600;
                    speed /= 1000;
                    avg = ApiUtils.formatSpeed((float)speed);
                }
                String from = "";
                // Runs tied to a lift get a "From <lift name>" line above the stats.
                if (ds.get("tracklift") != null)
                    from = "From " + ((DataMap) ds.get("tracklift")).get("name") + "\n";
                // In this branch the label shows the vertical drop instead of the distance.
                s1.setText(String.format( "%d (%s)  %s", ip.row + 1, time,
                                                 ApiUtils.formatLength((float)elev, true) ));
                if (AppContext.hideSpeeds) {
                    minutes = (long)duration / 60;
                    seconds = (long)duration;
                    // This leaves the seconds beyond whole minutes, so 125 gives 2 min 5 sec.
                    seconds -= minutes * 60;
                    s2.setText(from + String.format("%d min %d sec", minutes, seconds) );
                } else {
                    minutes = (long)duration / 60;
                    seconds = (long)duration;
                    seconds -= minutes * 60;
                    String stats = String.format("%d min %d sec", minutes, seconds) + ", " + avg +
                                                                " (max " + max + ")";
                    s2.setText(from + stats);
                }
            }
            ((CheckBox) boundItem).setChecked(((Number) ds.get("trackEnabled")).boolValue());
            break;
        }
        }
    }
}
