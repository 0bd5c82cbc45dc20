/*
 * Abstract fragment base for sectioned lists: a subclass gives section and row counts, cell
 * holders and tap handling, and a TableAdapter built from this controller turns them into flat
 * RecyclerView positions. configureFromDictionary and the enable setters must run before
 * onCreateView, which reads them once to build the list, optional pull-to-refresh, divider,
 * background and swipe handling, then installs the adapter through resetAdapter. Reload and scroll
 * helpers convert an IndexPath to a flat adapter position with flatPosition before notifying or
 * scrolling. A receiver a subclass puts in lReceiver is registered when view state is restored and
 * unregistered when the view is destroyed.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welriria.SNT.R;

import app.account.AppContext;
import data.DataMap;
import helpers.ChildScrollCallback;
import ui.HostActivity;

public abstract class GroupedListController extends Fragment implements View.OnClickListener
{
    public static final String kPlistKey = "propertyList";
    /**
     * Dictionary key read by configureFromDictionary for the name of the image drawn behind the
     * list.
     */
    public static final String kBackgroundImage = "backgroundImage";
    protected Drawable moreImage;
    /**
     * Refers to this controller itself, typed as a click listener.
     */
    protected final View.OnClickListener listener = this;
    /**
     * Read and written only through the static accessors below.
     */
    private long lastClickTime;
    protected Bundle args;
    /**
     * Left null unless a subclass sets it; when set, lFilter must be set too, since both are
     * passed to registerReceiver in onViewStateRestored.
     */
    public BroadcastReceiver lReceiver;
    protected IntentFilter lFilter;
    protected LayoutInflater vInflater;
    protected HostActivity host;
    /**
     * Reallocated by resetAdapter with one flag per section, all false, so its length matches
     * numberOfSections at the last reset.
     */
    protected boolean[] collapsibleSections;
    protected boolean isGrouped = false;
    protected boolean showFirstHeader = false;
    protected boolean collapsible;
    protected boolean showSeparator = true;
    /**
     * Set true in onCreateView only for a collapsible list without a background image, and never
     * set back to false here.
     */
    protected boolean prefersOpaqueCells;
    /**
     * Resolved when the object is constructed, so AppContext.resources must already be available
     * then.
     */
    protected int defaultTintColor = AppContext.resources.getColor(R.color.themeColor);
    /**
     * onCreateView inflates this layout; a subclass changing it after super.onCreate must still
     * provide R.id.recycle, plus R.id.swipe when refresh is on and R.id.tableBackground when a
     * background image is set.
     */
    protected int resID;
    private String backgroundImageName;
    private int backgroundResourceID;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshView;
    protected TableAdapter rootAdapter;
    private boolean tableHeaderEnabled = false;
    private boolean headersEnabled = true;
    private boolean footersEnabled = false;
    private boolean refreshEnabled = false;
    private String headerText;
    private String headerImage;
    private RowSwipeCallback swipeHelper;

    /**
     * Internal header and footer view types are negative so they cannot clash with row types from
     * viewTypeAt, which default to zero.
     */
    protected static final int AUTOMATICHEADER = -101;
    protected static final int DEFAULTSECTIONHEADER = -102;
    protected static final int EMPTYSECTIONHEADER = -103;
    protected static final int SECTIONFOOTER = -104;
    protected static final int EMPTYSECTIONFOOTER = -105;
    protected static final int TABLEHEADER = -106;

    protected static final int USERBASEHEADER = -50; // base to allow client to start from a base that won't collide with internal IDs

    // SUBCLASS MUST DEFINE THESE
    abstract public int numberOfSections();
    /**
     * Also called by reloadSection to size the range it inserts back.
     */
    abstract public int numberOfRowsInSection(int section);
    abstract public BaseCellViewHolder holderForType(int type);
    abstract public void tappedAt(IndexPath path);

    // These optional can be overridden to enable other features
    public void tappedAccessoryAt(IndexPath path) {};
    public boolean canEditItemAt(IndexPath path) {return false;}
    public void removeItemAt(IndexPath path) {}
    public void tappedHeaderAt(int headerNum) {}
    public void startRefresh() {}
    public void tappedButtonAt(IndexPath path, String label) {}

    public int viewTypeAt(IndexPath path) {return 0;} // Zero is default type, must override to use more than one type
    /**
     * Every section gets the automatic header type unless this is overridden.
     */
    public int headerTypeForSection(int section) {return AUTOMATICHEADER;}
    public String titleForHeaderInSection(int section) {return null;}
    public String titleForFooterInSection(int section) {return null;}
    public BaseCellViewHolder headerForType(int type) {return null;}

    /**
     * An empty Bundle is attached at once so args is non-null before onCreate; onCreate reads
     * getArguments again, picking up any bundle set later with setArguments.
     */
    public GroupedListController() {
        this.setArguments(new Bundle());
        this.args = getArguments();
    };

    // Static access to private state
    public static boolean areFootersEnabled(GroupedListController controller) {return controller.footersEnabled;}
    public static String getHeaderImage(GroupedListController controller) {return controller.headerImage;}
    public static String getHeaderText(GroupedListController controller) {return controller.headerText;}
    public static boolean areHeadersEnabled(GroupedListController controller) {return controller.headersEnabled;}
    public static long getLastClickTime(GroupedListController controller) {return controller.lastClickTime;}
    public static RowSwipeCallback getSwipeHelper(GroupedListController controller) {return controller.swipeHelper;}
    public static boolean isTableHeaderEnabled(GroupedListController controller) {return controller.tableHeaderEnabled;}
    public static void setLastClickTime(GroupedListController controller, long lastClickTime) {controller.lastClickTime = lastClickTime;}

    /**
     * A null map changes nothing. Only the presence of a non-null headerView string turns the
     * table header on; its value is not used, and without it tableHeaderEnabled keeps its earlier
     * value.
     */
    public void configureFromDictionary(DataMap lib) {
        if (lib != null) {
            this.backgroundImageName = lib.getString(kBackgroundImage);
            // Table Header
            if (lib.getString("headerView") != null) {
                this.tableHeaderEnabled = true;
                this.headerText = lib.getString("headerText");
                this.headerImage = lib.getString("headerImage");
            }
        }
    }

    public void headersEnabled(boolean tf) {this.headersEnabled = tf;}
    public void footersEnabled(boolean tf) {this.footersEnabled = tf;}
    public void tableHeaderEnabled(boolean tf) {this.tableHeaderEnabled = tf;}
    public void refreshEnabled(boolean tf) {this.refreshEnabled = tf;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (HostActivity)this.getActivity();
        args = this.getArguments();
        moreImage = AppContext.resources.getDrawable(R.drawable.more);
        this.resID = R.layout.fragview_recycle;
        // Needed for onCreateOptionsMenu to be called, where the menu is emptied so this list
        // shows no options items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        optionsMenu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(this.resID, container, false);

        // refreshEnabled is read only here, so changing it later has no effect until the view is
        // recreated; otherwise refreshView stays null, which endRefresh allows for.
        if (this.refreshEnabled) {
            this.refreshView = v.findViewById(R.id.swipe);
            // The refresh spinner is not scaled and travels from offset 0 to 180 pixels.
            refreshView.setProgressViewOffset(false, 0, 180);
            refreshView.setEnabled(true);
            refreshView.setOnRefreshListener(new SwipeResultListener(this, 2));
            refreshView.setOnChildScrollUpCallback(new ChildScrollCallback(6));
        }

        recyclerView = v.findViewById(R.id.recycle);
        // Rows are laid out top to bottom, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        // A background image wins over the collapsible theme colour. A transparent list lets the
        // image behind it show.
        if (this.backgroundImageName != null){
            ((ImageView)v.findViewById(R.id.tableBackground)).setImageDrawable(AppContext.imageNamed(this.backgroundImageName));
            // A transparent list lets the image in tableBackground show through.
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else if (this.collapsible) {
            recyclerView.setBackgroundColor(AppContext.resources.getColor(R.color.themeColor));
            prefersOpaqueCells = true;
        }
        this.vInflater = inflater;

        // host is assigned in onCreate, which runs before this.
        if (showSeparator) recyclerView.addItemDecoration(new DividerDecoration(host));
        // Wire the swipe helper to this list and attach its touch handling
        RowSwipeCallback helper = new RowSwipeCallback(this, host);
        // The same helper is kept for getSwipeHelper, given this controller and the list directly,
        // and used both as the raw touch listener and as the ItemTouchHelper callback.
        swipeHelper = helper;
        helper.controller = this;
        helper.recyclerView = recyclerView;
        recyclerView.setOnTouchListener(helper.touchListener);
        new ItemTouchHelper(helper).attachToRecyclerView(helper.recyclerView);
        // Must run last, after recyclerView is assigned, because resetAdapter sets the adapter on
        // it.
        resetAdapter();
        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Both this registration and the unregistration in onDestroyView skip a null lReceiver, so
        // the receiver is active only while the view exists.
        if (this.lReceiver != null) AppContext.broadcastManager.registerReceiver(this.lReceiver, this.lFilter);
    }

    @Override
    public void onDestroyView() {
        if (lReceiver != null) AppContext.broadcastManager.unregisterReceiver(lReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {}

    /**
     * Returns null when the row at that position has no bound holder, for example when it is
     * scrolled off screen.
     */
    public BaseCellViewHolder viewForSectionRow(IndexPath path) {
        int pos = rootAdapter.flatPosition(path);
        return (BaseCellViewHolder)recyclerView.findViewHolderForAdapterPosition(pos);
    }


    /**
     * Holders with no row or a negative row are refused before the subclass is asked; a holder
     * that is not a BaseCellViewHolder throws ClassCastException.
     */
    public boolean canEditItem(RecyclerView.ViewHolder holder) {
        IndexPath path = ((BaseCellViewHolder)holder).currentRow();
        return  (path != null && path.row >= 0) && this.canEditItemAt(path);
    }

    public void endRefresh() {
        if (this.refreshView != null) refreshView.setRefreshing(false);
    }


    public void cancelDelete(IndexPath path) {
        // This is a mechanism to cancel a deletion on a swipe.
        int pos = rootAdapter.flatPosition(path);
        // A change notification with no payload rebinds the row, redrawing it in place.
        rootAdapter.notifyItemRangeChanged(pos, 1, null);
    }

    public void reloadRow(IndexPath path) {
        int pos = rootAdapter.flatPosition(path);
        rootAdapter.notifyItemRangeChanged(pos, 1, null);
    }

    public void reloadRowAtPosition(int pos) {
        rootAdapter.notifyItemRangeChanged(pos, 1, null);
    }

    /**
     * The index is rebuilt before notifying so the adapter's position map matches the new counts
     * when the list queries it again.
     */
    public void dataUpdated() {
        TableAdapter adapter = rootAdapter;
        adapter.rebuildIndex();
        adapter.notifyDataSetChanged();
        AppContext.showStatus(null);
    }

    public void scrollToSectionRow(IndexPath path) {
        final int pos = rootAdapter.flatPosition(path);
        recyclerView.scrollToPosition(pos);
    }

    /**
     * Removes the section's header and old rows, then inserts the header and new rows, since the
     * count may differ. A negative section is ignored; one past the last throws
     * ArrayIndexOutOfBoundsException. Example: headerRows 1, separatorRows 0, footerRows 0, counts
     * {3, 2}, section 1: pos starts at 1, becomes 4 after section 0, steps back to 3, removes 3
     * items at 3, then inserts numberOfRowsInSection(1) plus 1 at 3.
     */
    public void reloadSection(int section) {
        // We have to be careful with reloading sections because they might have a different # of rows.
        if (section < 0) return;
        TableAdapter adapter = rootAdapter;
        int pos = adapter.headerRows + adapter.separatorRows;

        for (int i = 0; i < adapter.sectionRowCounts.length; i++) {
            int sectionSize = adapter.sectionRowCounts[i];
            if (i == section) {
                // Steps back one position so the removed range starts at the section's header.
                pos--;
                adapter.totalRows -= adapter.sectionRowCounts[section] + 1;
                int remove = adapter.sectionRowCounts[section] + 1;
                adapter.notifyItemRangeRemoved(pos, remove);
                // The index is rebuilt between removing and inserting so the adapter already
                // reports the new counts when the insert is notified.
                adapter.rebuildIndex();
                int add = numberOfRowsInSection(section) + 1;
                adapter.notifyItemRangeInserted(pos, add);
                return;
            }
            pos += sectionSize + adapter.footerRows + adapter.separatorRows;
        }
        throw new ArrayIndexOutOfBoundsException(pos);
    }

    /**
     * Replaces the adapter with a new one built from the current counts; it needs recyclerView, so
     * it can only run once onCreateView has assigned it.
     */
    public void resetAdapter() {
        this.collapsibleSections = new boolean[this.numberOfSections()];
        rootAdapter = new TableAdapter(this);
        recyclerView.setAdapter(rootAdapter);
    }

}
