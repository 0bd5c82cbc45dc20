package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welriria.SNT.R;

import java.util.Arrays;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppSession;
import app.account.ContactsSync;
import data.DataMap;

/**
 * A row with a label, a detail and an icon, bound by kind: 1 a contact's value with its action icon, 2 a
 * trail with its state, 3 a lift with its status, 4 a trail profile's slope. The owner must be the
 * list that kind serves.
 */
public final class LiftCellHolder extends BaseCellViewHolder {

    /** The colours of the lift statuses, in the order of AppSession.STATUS_LABELS. */
    private static final int[] STATUS_COLORS = { R.color.statusClosed, R.color.statusOpen, R.color.statusHold, R.color.statusScheduled };

    public final int kind;
    public final TextView labelView, detailView;
    public final ImageView iconView, accessoryView;

    public LiftCellHolder(GroupedListController owner, int kind) {
        super(owner, owner.vInflater.inflate(R.layout.listrow_default_subtitle, owner.recyclerView, false));
        this.kind = kind;
        labelView = itemView.findViewById(R.id.textLabel);
        detailView = itemView.findViewById(R.id.textDetail);
        iconView = itemView.findViewById(R.id.cellImage);
        accessoryView = itemView.findViewById(R.id.cellImageAccessory);
    }

    @Override
    public final void bindRow(IndexPath ip) {
        switch (kind) {
            case 1: {
                SectionedListAdapter list = (SectionedListAdapter) adapter;
                String key = list.keyAt(ip);
                labelView.setText(((DataMap) list.data.get(ip.section)).getString(key));
                detailView.setVisibility(View.GONE);
                // The key's action icon; a tap reaches the contact by that key.
                iconView.setImageResource(ContactsSync.actionIcons[Arrays.asList(ContactsSync.actionKeys).indexOf(key)]);
                iconView.setColorFilter(adapter.defaultTintColor);
                accessoryView.setVisibility(View.GONE);
                break;
            }
            case 2: {
                DataMap trail = ((TrailViewController) adapter).trailAt(ip);
                labelView.setText(ApiUtils.formatTitle(trail.getString("name")));
                boolean open = trail.getInt("status") == 1;
                // Groomed is left out when the resort hides groomed data.
                detailView.setText(!open ? "Closed" : trail.getBoolean("groomed") && !AppContext.resort.hideGroomed ? "Open, groomed" : "Open");
                iconView.setImageDrawable(AppContext.drawableNamed(trail.getString("difficultyImage")));
                accessoryView.setImageResource(R.drawable.carat);
                break;
            }
            case 3: {
                DataMap lift = ((LiftsViewController) adapter).dictionaryForSectionRow(ip);
                int status = lift.getInt("status");
                labelView.setText(ApiUtils.formatTitle(lift.getString("name")));
                String detail = AppSession.STATUS_LABELS[status];
                // The wait shows only while the resort has wait times on and the lift reports one.
                if (AppSession.getInstance().waitTimesEnabled && lift.containsKey("waitTime"))
                    detail += String.format(", %d min wait", lift.getInt("waitTime"));
                detailView.setText(detail);
                iconView.setImageResource(R.drawable.status_dot);
                iconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), STATUS_COLORS[status]));
                // Lifts with a web page get the carat; the others open the detail alert.
                accessoryView.setImageResource(lift.containsKey("url") ? R.drawable.carat : R.drawable.more);
                break;
            }
            default: {
                DataMap profile = ((TrailProfileController) adapter).profile;
                labelView.setText("Slope");
                detailView.setText(profile.getString("hf_slope") + "\u00b0");
                iconView.setVisibility(View.GONE);
                accessoryView.setVisibility(View.GONE);
                // Only the map row can be tapped.
                setItemEnabled(false);
                break;
            }
        }
    }
}
