package helpers;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welriria.SNT.R;

/**
 * Tells a SwipeRefreshLayout whether its content can still scroll up. Kind 6 serves the list
 * screens, whose refresh layout holds the list under a background image: only the list (id
 * recycle) scrolls, so a pull starts a refresh only when the list is at its top.
 */
public final class ChildScrollCallback implements SwipeRefreshLayout.OnChildScrollUpCallback {
    public final int kind;

    public ChildScrollCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        View list = parent.findViewById(R.id.recycle);
        return list != null && list.canScrollVertically(-1);
    }
}
