/*
 * Tests how GroupedListController and TableAdapter flatten sections into one RecyclerView list: an
 * optional table header, then for each section a header, its rows and a footer. rowAt maps each
 * position to an IndexPath, and flatPosition maps a path back. Lists is a small controller whose
 * counts, headers and footers the tests can change; it records removals and calls dataUpdated. Two
 * tests check the mapping on a bare TableAdapter. The others show Lists in a HostActivity and
 * check that after reloadSection or a swipe every laid-out row still shows what rowAt says belongs
 * there.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppContext;
import ui.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A fixed 360 by 800 dp screen gives the list the same size on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GroupedListControllerTest {

    /** Sections of counts[s] rows; section 1 rows can be swiped away. */
    public static final class Lists extends GroupedListController {
        /**
         * counts is a mutable list, so the tests can resize sections and removeItemAt can shrink
         * them.
         */
        final List<Integer> counts = new ArrayList<>(List.of(2, 3));
        /**
         * Section 0's empty header title and null footer title become empty items, unlike section
         * 1's titled ones.
         */
        String[] headers = {"", "Lifts"};
        String[] footers = {null, "Updated"};
        final List<String> removed = new ArrayList<>();

        @Override public int numberOfSections() { return counts.size(); }
        @Override public int numberOfRowsInSection(int section) { return counts.get(section); }
        @Override public String titleForHeaderInSection(int section) { return headers[section]; }
        @Override public String titleForFooterInSection(int section) { return footers[section]; }
        /**
         * Only rows of section 1 may be swiped.
         */
        @Override public boolean canEditItemAt(IndexPath path) { return path.section == 1; }
        @Override public void tappedAt(IndexPath path) {}

        @Override public void removeItemAt(IndexPath path) {
            removed.add(path.section + ":" + path.row);
            counts.set(path.section, counts.get(path.section) - 1);
            // dataUpdated runs after the count has changed, so the list is rebuilt from the new
            // counts.
            dataUpdated();
        }

        @Override public BaseCellViewHolder holderForType(int type) {
            return new SimpleRowViewHolder(this) {
                // Rows show section:row, so assertRowsMatchIndex can compare them with code.
                @Override public void bindRow(IndexPath path) { label.setText(path.section + ":" + path.row); }
            };
        }
    }

    @Before
    public void setUp() {
        // The test fills AppContext's context, resources and broadcast manager itself before any
        // controller is built.
        AppContext.context = RuntimeEnvironment.getApplication();
        AppContext.resources = AppContext.context.getResources();
        AppContext.broadcastManager = LocalBroadcastManager.getInstance(AppContext.context);
    }

    private static String code(IndexPath path) { return path.section + ":" + path.row; }

    private static Lists shown(Lists lists) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, lists).commitNow();
        // With no item animator, changes apply at once, so the laid-out rows match the data right
        // after idle.
        lists.recyclerView.setItemAnimator(null);
        shadowOf(Looper.getMainLooper()).idle();
        return lists;
    }

    /** Every laid-out row shows what rowAt says belongs at its position. */
    private static void assertRowsMatchIndex(Lists lists) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = lists.recyclerView;
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            IndexPath path = lists.rootAdapter.rowAt(holder.getBindingAdapterPosition());
            // Real rows must show section:row, titled headers (-102) and titled footers (-104)
            // their titles, and every other item, such as an empty header, empty text.
            String expected = path.row >= 0 ? code(path)
                    : path.row == -102 ? lists.headers[path.section]
                    : path.row == -104 ? lists.footers[path.section] : "";
            View label = holder.itemView.findViewById(com.welriria.SNT.R.id.textLabel);
            // A header or footer may be a bare TextView with no textLabel child.
            TextView text = label != null ? (TextView) label : (TextView) holder.itemView;
            assertEquals("position " + holder.getBindingAdapterPosition(), expected, text.getText().toString());
        }
    }

    @Test
    public void flattensTableHeaderSectionHeadersRowsAndFooters() {
        Lists lists = new Lists();
        lists.tableHeaderEnabled(true);
        lists.footersEnabled(true);
        TableAdapter adapter = new TableAdapter(lists);

        // Section 0 has an empty title (an empty header) and no footer title (an empty footer).
        String[] expected = {"0:-106", "0:-103", "0:0", "0:1", "0:-105", "1:-102", "1:0", "1:1", "1:2", "1:-104"};
        // One table header, two headers, two footers and five rows give ten items: -106 for the
        // table header, -103 and -105 for section 0's empty header and footer, -102 and -104 for
        // section 1's titled ones.
        assertEquals(expected.length, adapter.getItemCount());
        for (int pos = 0; pos < expected.length; pos++) {
            IndexPath path = adapter.rowAt(pos);
            assertEquals("position " + pos, expected[pos], code(path));
            // flatPosition must invert rowAt for every real row.
            if (path.row >= 0) assertEquals(pos, adapter.flatPosition(new IndexPath(path)));
        }
        // Row -1 asks for the section's header; section 1's header sits at position 5.
        assertEquals(5, adapter.flatPosition(new IndexPath(1, -1)));

        // With showFirstHeader an empty first title is a real header; a null title stays empty.
        lists.showFirstHeader = true;
        // Position 1 turns into a titled header.
        assertEquals(-102, adapter.rowAt(1).row);
        lists.headers = new String[] {null, null};
        assertEquals(-103, adapter.rowAt(1).row);
    }

    @Test
    public void withoutHeadersRowsFollowEachOther() {
        Lists lists = new Lists();
        lists.headersEnabled(false);
        TableAdapter adapter = new TableAdapter(lists);

        // With headers off and footers not enabled, the five rows take positions 0 to 4, so
        // section 1 starts at position 2.
        assertEquals(5, adapter.getItemCount());
        assertEquals("1:0", code(adapter.rowAt(2)));
        assertEquals(4, adapter.flatPosition(new IndexPath(1, 2)));
    }

    @Test
    public void reloadingASectionWhoseSizeChangedShiftsTheRest() {
        Lists lists = shown(new Lists());
        assertRowsMatchIndex(lists);

        lists.counts.set(0, 4);
        lists.reloadSection(0);
        // One header per section plus 4 and 3 rows; the table header and footers were not enabled
        // here.
        assertEquals(1 + 4 + 1 + 3, lists.rootAdapter.getItemCount());
        assertRowsMatchIndex(lists);

        lists.counts.set(0, 1);
        lists.reloadSection(0);
        assertEquals(1 + 1 + 1 + 3, lists.rootAdapter.getItemCount());
        assertRowsMatchIndex(lists);
    }

    @Test
    public void swipingAnEditableRowRemovesThatRow() {
        Lists lists = shown(new Lists());
        RecyclerView list = lists.recyclerView;
        RowSwipeCallback swipe = GroupedListController.getSwipeHelper(lists);

        RecyclerView.ViewHolder header = lists.viewForSectionRow(new IndexPath(1, -1));
        RecyclerView.ViewHolder fixed = lists.viewForSectionRow(new IndexPath(0, 1));
        RecyclerView.ViewHolder editable = lists.viewForSectionRow(new IndexPath(1, 1));
        // Headers, and rows whose section canEditItemAt refuses, get no swipe direction.
        assertEquals(0, swipe.getSwipeDirs(list, header));
        assertEquals(0, swipe.getSwipeDirs(list, fixed));
        assertEquals(ItemTouchHelper.LEFT, swipe.getSwipeDirs(list, editable));

        // A left swipe on row 1:1 reaches removeItemAt with that path, which leaves 2 and 2 rows
        // under the two headers.
        swipe.onSwiped(editable, ItemTouchHelper.LEFT);
        assertEquals(List.of("1:1"), lists.removed);
        assertEquals(1 + 2 + 1 + 2, lists.rootAdapter.getItemCount());
        assertRowsMatchIndex(lists);
    }
}
