/*
 * Holds a label view and its value view as one mutable pair.
 */
package com.welriria.apis;

import android.widget.TextView;

public final class TextViewPair {
    public TextView labelView;
    public TextView valueView;
}
