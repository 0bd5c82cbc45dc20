package ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one main-menu row.
 */
public final class MasterDetailHolder {
    public TextView mainText, detailText;
    public ImageView icon;
}
