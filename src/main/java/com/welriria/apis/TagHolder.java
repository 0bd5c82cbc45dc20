package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one choice row of a list dialog, kept in the row's tag.
 */
public final class TagHolder {
    public TextView label;
    public CheckBox checkBox;
}
