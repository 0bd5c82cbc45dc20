/*
 * Drives the leaderboard screen: it builds the interval tabs, stat tabs and options menu, turns
 * the chosen span into start_date and end_date values in the LeaderboardService singleton's
 * queryParams, and lists the service's leaderboard as a grouped list. Menu choices and tab state
 * are saved in AppPrefs under RT-Leaderboard keys and read back when the view and menu are built.
 * The season offset links the pieces: updateIntervalTabs shows five span tabs for the current
 * season and only the Season tab for past ones, and selectSpanTab and updateSpanDisplay rely on
 * that layout. onOptionsItemSelected uses views that onCreateView assigns.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuCompat;

import com.google.android.material.tabs.TabLayout;
import com.welriria.SNT.R;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.DateUtils;
import app.account.LeaderboardService;
import app.account.TrackSettings;
import data.DataList;
import data.DataMap;
import util.ValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateRangeDialog extends GroupedListController {

    /**
     * Six stat keys. The first four are also the enabled-stat flags the menu tests, and the last
     * two are the flags for the Days and Tracks tabs.
     */
    public static final String[] statKeys = new String[]{
            "total_distance_vertical", "total_distance_surface",
            "speed_average", "speed_max",
            "total_days_skied", "total_tracks"
    };
    /**
     * Unit labels in the same order as the first four statKeys. The metric array below matches
     * this one index by index.
     */
    public static final String[] imperialUnitLabels = new String[]{ "Vertical ft", "Surface mi", "Avg mph", "Max mph" };
    public static final String[] metricUnitLabels = new String[]{ "Vertical m", "Surface km", "Avg km/h", "Max km/h" };

    /**
     * Shared formatters for the span text. LLLL gives the standalone month name for the Month
     * span, MMMM d is used for the Day span, and MMM d is used for each end of the Week and Custom
     * spans.
     */
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL");
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMMM d");
    public static final SimpleDateFormat shortMonthDayFormat = new SimpleDateFormat("MMM d");

    /**
     * Set at the end of onCreateView, once every view field is assigned.
     */
    public boolean initialized;
    /**
     * Season label written by updateSpanDisplay, such as 2024-25. It appears on the Season tab for
     * past seasons.
     */
    public String seasonYear;
    /**
     * Date picker layout inflated without a parent. The two pickers inside it bound the Custom
     * span.
     */
    public View popupDatesView;
    public DatePicker startPicker;
    public DatePicker endPicker;
    /**
     * Scratch calendar reused to split stored dates and the current date into year, month and day.
     */
    public final GregorianCalendar calendar = new GregorianCalendar();

    public TabLayout intervalTabs;
    public TabLayout leaderTabs;
    public TextView spanText;
    public TextView groupNameText;
    /**
     * Positions of the Vert, Days and Tracks tabs in leaderTabs. Each stays -1 when its stat is
     * disabled.
     */
    public int verticalTabIndex = -1;
    public int daysTabIndex = -1;
    public int tracksTabIndex = -1;

    public final LeaderboardTabListener intervalTabListener = new LeaderboardTabListener(this, 0);
    public final LeaderboardTabListener leaderTabListener = new LeaderboardTabListener(this, 1);

    public final ControllerReceiver dataReceiver = new ControllerReceiver(this, 0);
    public final SwipeResultListener detailResultListener = new SwipeResultListener(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class is given the layout, grouped mode and section footers here, before
        // onCreateView runs.
        resID = R.layout.fragview_leader;
        isGrouped = true;
        footersEnabled(true);

        // Collects the settings, sign-in and every listed leaderboard service action into the
        // inherited filter, which is paired with dataReceiver as the inherited receiver.
        lFilter = new IntentFilter(SettingsFragment.settingsChangedAction);
        lFilter.addAction(AuthManager.signInChangedAction);
        lFilter.addAction(LeaderboardService.leaderboardUpdatedAction);
        lFilter.addAction(LeaderboardService.scoresUpdatedAction);
        lFilter.addAction(LeaderboardService.statusChangedAction);
        lFilter.addAction(LeaderboardService.rowUpdatedAction);
        lFilter.addAction(LeaderboardService.errorAction);
        lFilter.addAction(LeaderboardService.accountChangedAction);
        lFilter.addAction(LeaderboardService.reloadAction);
        lReceiver = dataReceiver;

        // Results posted under the LeaderDetailController key through the parent fragment manager
        // reach detailResultListener while this fragment is started.
        getParentFragmentManager().setFragmentResultListener("LeaderDetailController", this, detailResultListener);
    }

    @Override
    public final void onStart() {
        super.onStart();

        AppContext.logEvent("Activity", "Leaderboard");
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();

        menuInflater.inflate(R.menu.leaderboard, menu);

        MenuCompat.setGroupDividerEnabled(menu, true);

        Menu subMenu = menu.findItem(R.id.leaderMode).getSubMenu();

        // Mode items for stats switched off in TrackSettings are removed. The order check below
        // and idBase then count only the items that remain.
        DataMap enableMap = TrackSettings.enabledStats();
        if(!enableMap.boolForKey("total_distance_vertical"))
            subMenu.removeItem(R.id.leaderModeVertical);
        if(!enableMap.boolForKey("total_distance_surface"))
            subMenu.removeItem(R.id.leaderModeDistance);
        if(!enableMap.boolForKey("speed_average"))
            subMenu.removeItem(R.id.leaderModeAvgSpeed);
        if(!enableMap.boolForKey("speed_max"))
            subMenu.removeItem(R.id.leaderModeMaxSpeed);

        subMenu.setGroupCheckable(R.id.leaderModeGroup, true, true);

        // The stored mode is an item order; the item with that order is checked unless removed.
        for(int i = 0; i < subMenu.size(); ++i) {
            if(subMenu.getItem(i).getOrder() == AppPrefs.getInt("RT-LeaderboardOrderMode"))
                subMenu.getItem(i).setChecked(true);
        }

        // add an item for each season from the current one back to the base year
        if(AppContext.trackSettings.currentSeasonYear > AppContext.trackSettings.config.intForKey("leaderboardBaseYear")) {
            // Season items are ordered after the remaining mode items, and each item id is a
            // season offset. With current season 2024 and base year 2021 the list is 2024, 2023,
            // 2022, 2021, giving ids 0 to 3, and id 2 is checked when RT-LeaderboardSeasonOffset
            // is 2. If the current season equals the base year, no season items are added.
            int idBase = subMenu.size();
            int baseYear = AppContext.trackSettings.config.intForKey("leaderboardBaseYear");

            ArrayList<Integer> seasons = new ArrayList<>(10);
            for(int i = AppContext.trackSettings.currentSeasonYear; i >= baseYear; --i)
                seasons.add(i);
            DataMap seasonMap = AppContext.trackSettings.seasonNames(seasons, false);
            for(int i = 0; i < seasonMap.map.size(); ++i) {
                // seasonNames keys its names by position as decimal strings, so item i takes the
                // key for i.
                MenuItem subItem = subMenu.add(R.id.leaderCalendarGroup, i, i + idBase, seasonMap.stringForKey(String.format("%d", i)));
                if(i == AppPrefs.getInt("RT-LeaderboardSeasonOffset"))
                    subItem.setChecked(true);
            }
            subMenu.setGroupCheckable(R.id.leaderCalendarGroup, true, true);
        }

        subMenu = menu.findItem(R.id.menu_leaderGroup).getSubMenu();
        subMenu.findItem(R.id.item_manage).setIcon(AppContext.tintedDrawable(R.drawable.slider_horizontal_3, R.color.popupForegroundColor));

        // The group list appears only when the service has groups. Item id 0 is the public board,
        // and every other id is a group_id.
        if(LeaderboardService.getInstance().groups.list.size() > 0) {
            subMenu.add(R.id.leaderGroupList, 0, 0, "Public Leaderboard").setIcon(AppContext.tintedDrawable(R.drawable.person_3, R.color.popupForegroundColor));

            Drawable groupIcon = AppContext.tintedDrawable(R.drawable.person_2, R.color.popupForegroundColor);
            int groupCount = LeaderboardService.getInstance().groups.list.size();
            for(int i = 0; i < groupCount; ++i) {
                DataMap groupMap = (DataMap)LeaderboardService.getInstance().groups.objectAt(i);
                subMenu.add(R.id.leaderGroupList, groupMap.intForKey("group_id"), 0, groupMap.stringForKey("group_name")).setIcon(groupIcon);
            }

            subMenu.setGroupCheckable(R.id.leaderGroupList, true, true);
            // The item whose id equals selectedGroupId is checked; 0 means the public board.
            subMenu.findItem(LeaderboardService.getInstance().selectedGroupId).setChecked(true);
        }

        host.prepareMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int groupID = item.getGroupId();
        int menuID = item.getItemId();

        if(groupID == R.id.leaderModeGroup) {
            // Stores the item order, the same value onCreateOptionsMenu looks the item up by.
            // The stat tab is reset to the first.
            AppPrefs.setInt(item.getOrder(), "RT-LeaderboardOrderMode");
            leaderTabs.getTabAt(0).select();
            item.setChecked(true);
        } else if(groupID == R.id.leaderCalendarGroup) {
            // A season item's id is its season offset. The interval tabs are rebuilt for that
            // offset, the Season tab is selected, and the span is recomputed for that season.
            AppPrefs.setInt(menuID, "RT-LeaderboardSeasonOffset");
            updateIntervalTabs();
            selectSpanTab(4);
            updateSpanDisplay(4, menuID);
            item.setChecked(true);
        } else if(groupID == R.id.leaderGroupExtras) {
            LeaderGroupController fragment = new LeaderGroupController();
            fragment.args.putString("pageTitle", "Location Sharing");
            fragment.sharingMode = false;
            host.pushFragment(fragment, "User & Group Settings");
        } else if(groupID == R.id.leaderGroupList) {
            // Ids above 0 are group ids. Id 0 is the public board, which clears the group name.
            if(menuID > 0) {
                DataMap groupMap = LeaderboardService.getInstance().groupForId(menuID);
                LeaderboardService.getInstance().selectedGroupId = menuID;
                groupNameText.setText(groupMap != null ? groupMap.stringForKey("group_name") : null);
            } else {
                LeaderboardService.getInstance().selectedGroupId = 0;
                groupNameText.setText(null);
            }
            // Refreshes the leaderboard after the selected group changes.
            LeaderboardService.getInstance().refresh();
            item.setChecked(true);
        } else if(menuID == R.id.leaderInfo) {
            WebViewController controller = WebViewController.newInstance("file:///android_asset/help/Leaderboard.html", "Leaderboard");
            host.presentLayer(controller, "leaderInfo");
        } else {
            // Items that no branch handles go to the base class; every handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        showLeaderboardNotices();

        // Groups are fetched when never loaded or more than an hour old (3600000 ms). The
        // leaderboard refreshes when never loaded or more than two hours old (7200000 ms).
        if(LeaderboardService.getInstance().groupsDate == null || System.currentTimeMillis() > LeaderboardService.getInstance().groupsDate.getTime() + 3600000) {
            LeaderboardService.getInstance().fetchGroups(null);
        }
        if(LeaderboardService.getInstance().leaderboardDate == null || System.currentTimeMillis() > LeaderboardService.getInstance().leaderboardDate.getTime() + 7200000) {
            LeaderboardService.getInstance().refresh();
        }
    }

    // shows the privacy notice until it is acknowledged, otherwise the leaderboard change notice
    public final void showLeaderboardNotices() {
        // The consent notice needs a signed-in service user and takes precedence. The change
        // notice is considered only when the consent notice is not shown, and both dialogs share
        // the ConsentAlert tag.
        if(!AppPrefs.getBoolean("RT-LeaderboardConsentFlagged") && LeaderboardService.getInstance().user != null) {
            AlertDialog alert = new AlertDialog.Builder(host, R.style.DialogTheme)
                .setTitle("Your Privacy")
                .setMessage("You have allowed the app to post your tracking statistics to the leaderboard. It will identify you by the Display Name you provided in your account, along with any picture you have provided.")
                .setPositiveButton("OK", new DialogButtonListener(4))
                .create();
            host.showDialog(alert, "ConsentAlert", false, false);
        } else if(AppContext.resortId == 17 && !ApiUtils.isSameDay(null, AppPrefs.getDate("RT-LeaderboardChangeFlaggedDate"))) {
            final int flaggedCount = AppPrefs.getInt("RT-LeaderboardChangeFlaggedCount");
            // Shown only while the stored count is below 4. ChangeNoticeListener receives the
            // current count.
            if(flaggedCount < 4) {
                AlertDialog alert = new AlertDialog.Builder(host, R.style.DialogTheme)
                    .setTitle("Leaderboard Change")
                    .setMessage("Hello Skier. Moving forward, the public leaderboard will now display only 'Days Skied'.\n\nWhile 'Vertical Skied' and other stats will no longer appear on the public leaderboard, you can still track them within the app.\n\nThanks, Example Ridge Resort.")
                    .setPositiveButton("OK", new ChangeNoticeListener(flaggedCount))
                    .create();
                host.showDialog(alert, "ConsentAlert", false, false);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The interval bar starts with only the Season tab. updateIntervalTabs adds the other four
        // when the current season is chosen.
        intervalTabs = (TabLayout)view.findViewById(R.id.intervalType);
        intervalTabs.addTab(intervalTabs.newTab().setText("Season"));

        leaderTabs = (TabLayout)view.findViewById(R.id.leaderType);
        DataMap enableMap = TrackSettings.enabledStats();
        // Tabs are added only for enabled stats, so their indices shift. For example, with Vert
        // off and Days and Tracks on, daysTabIndex is -1 + 1 = 0 and tracksTabIndex is 1.
        if(enableMap.boolForKey("total_distance_vertical") || enableMap.boolForKey("total_distance_surface")) {
            verticalTabIndex = 0;
            leaderTabs.addTab(leaderTabs.newTab().setText("Vert"));
        }
        if(enableMap.boolForKey("total_days_skied")) {
            daysTabIndex = verticalTabIndex + 1;
            leaderTabs.addTab(leaderTabs.newTab().setText("Days"));
        }
        if(enableMap.boolForKey("total_tracks")) {
            // Tracks always goes last, so its index is the tab count before it is added.
            tracksTabIndex = leaderTabs.getTabCount();
            leaderTabs.addTab(leaderTabs.newTab().setText("Tracks"));
        }
        leaderTabs.addOnTabSelectedListener(leaderTabListener);

        // let the first tab wrap its content instead of stretching to fill the width
        LinearLayout leaderTabStrip = (LinearLayout)leaderTabs.getChildAt(0);
        View tabsGroup = leaderTabStrip.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabsGroup.getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.weight = 0;
        tabsGroup.setLayoutParams(params);

        spanText = (TextView)view.findViewById(R.id.intervalSpan);
        spanText.setOnClickListener(new SpanClickListener(this, 0));

        groupNameText = (TextView)view.findViewById(R.id.groupName);

        // Inflated with no parent, so its root is not attached to this screen's view hierarchy.
        popupDatesView = inflater.inflate(R.layout.popup_dates, null);
        TextView caption = (TextView)popupDatesView.findViewById(R.id.caption);
        caption.setVisibility(View.GONE);

        startPicker = (DatePicker)popupDatesView.findViewById(R.id.startPicker);
        endPicker = (DatePicker)popupDatesView.findViewById(R.id.endPicker);

        // Both pickers are limited to the current season's range, whatever season offset is
        // selected.
        ValuePair range = AppContext.trackSettings.seasonRange(AppContext.trackSettings.currentSeasonYear);
        Date maxDate = (Date)range.second;
        Date minDate = (Date)range.first;
        startPicker.setMinDate(minDate.getTime());
        startPicker.setMaxDate(maxDate.getTime());
        endPicker.setMinDate(minDate.getTime());
        endPicker.setMaxDate(maxDate.getTime());

        // The saved dates are restored before the change listener is attached, so restoring does
        // not trigger MinDateListener. Unsaved dates (0) are held to the season's first day.
        calendar.setTime(new Date(AppPrefs.getLong("RT-LeaderBoardCustomStartDate")));
        startPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTime(new Date(AppPrefs.getLong("RT-LeaderboardCustomEndDate")));
        endPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        startPicker.setOnDateChangedListener(new MinDateListener(this));

        // The stat tab saved in RT-LeaderboardSelectedOrder is reselected after the tab listener
        // is attached.
        leaderTabs.getTabAt(AppPrefs.getInt("RT-LeaderboardSelectedOrder")).select();
        // The interval tabs are rebuilt for the saved season offset before the saved span tab is
        // selected, because selectSpanTab indexes into the tabs that exist at that point.
        updateIntervalTabs();
        selectSpanTab(AppPrefs.getInt("RT-LeaderboardSpanMode"));

        DataMap groupMap = LeaderboardService.getInstance().groupForId(LeaderboardService.getInstance().selectedGroupId);
        groupNameText.setText(groupMap != null ? groupMap.stringForKey("group_name") : null);

        initialized = true;

        return view;
    }

    public final void updateIntervalTabs() {
        // The listener is detached while tabs are added or removed, so selection changes caused by
        // the rebuild do not reach it. It is reattached at the end.
        intervalTabs.removeOnTabSelectedListener(intervalTabListener);
        // For a past season (offset not 0), the four day-based tabs are removed and only Season
        // remains. The indicator becomes transparent and the bar is disabled.
        if(AppPrefs.getInt("RT-LeaderboardSeasonOffset") != 0) {
            // The count checks make repeated calls harmless: five tabs are collapsed only once,
            // and one tab is expanded only once.
            if(intervalTabs.getTabCount() == 5) {
                intervalTabs.removeTabAt(0);
                intervalTabs.removeTabAt(0);
                intervalTabs.removeTabAt(0);
                intervalTabs.removeTabAt(0);
                intervalTabs.setSelectedTabIndicatorColor(Color.parseColor("#00FFFFFF"));
                intervalTabs.setEnabled(false);
            }
        } else {
            if(intervalTabs.getTabCount() == 1) {
                // Custom, Day, Week and Month are inserted at positions 0 to 3, so the positions
                // match intervalType 0 to 3 and Season lands at 4.
                intervalTabs.addTab(intervalTabs.newTab().setText("Custom"), 0);
                intervalTabs.addTab(intervalTabs.newTab().setText("Day"), 1);
                intervalTabs.addTab(intervalTabs.newTab().setText("Week"), 2);
                intervalTabs.addTab(intervalTabs.newTab().setText("Month"), 3);
                intervalTabs.setSelectedTabIndicatorColor(AppContext.resources.getColor(R.color.themeColor));
                intervalTabs.setEnabled(true);
            }
        }
        intervalTabs.addOnTabSelectedListener(intervalTabListener);
    }

    public final void selectSpanTab(int position) {
        // Span 4 means Season, which is always the last tab: index 4 with five tabs and index 0
        // with one.
        if(position == 4) {
            TabLayout.Tab tabItem = intervalTabs.getTabAt(intervalTabs.getTabCount() - 1);
            tabItem.select();

            String seasonSegment = "Season";
            // For a past season, the tab shows seasonYear as last set by updateSpanDisplay.
            if(AppPrefs.getInt("RT-LeaderboardSeasonOffset") != 0)
                seasonSegment = seasonYear + " Season";
            tabItem.setText(seasonSegment);
        } else {
            intervalTabs.getTabAt(position).select();
        }
    }

    // intervalType: 0 custom, 1 day, 2 week, 3 month, 4 season
    public final void updateSpanDisplay(int intervalType, int seasonOffset) {
        // The offset counts back from the current season year, and the result is clamped to
        // leaderboardBaseYear.
        int year = AppContext.trackSettings.currentSeasonYear - seasonOffset;
        if(year < AppContext.trackSettings.config.intForKey("leaderboardBaseYear"))
            year = AppContext.trackSettings.config.intForKey("leaderboardBaseYear");
        seasonYear = String.format("%d", year);
        // Seasons that cross a new year get a suffix of year - 1999, so 2024 becomes 2024-25.
        if(!AppContext.trackSettings.singleYearSeasons)
            seasonYear += String.format("-%d", year - 1999);

        Date startDate = null;
        Date endDate = null;

        if(intervalType == 4) {
            ValuePair range = AppContext.trackSettings.seasonRange(year);
            startDate = (Date)range.first;
            endDate = (Date)range.second;
            // The span text shows the season label only for the current season.
            spanText.setText(seasonOffset == 0 ? seasonYear : "");
        } else {
            Date now = new Date();
            calendar.setTime(now);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so weekDay is 0 on Sunday and weeks run
            // from Sunday to Saturday.
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            // Calendar.MONTH is zero-based, and dateFrom is given the day, a 1-based month and the
            // year here and below.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year2 = calendar.get(Calendar.YEAR);

            switch(intervalType) {
                case 3: {
                    startDate = ApiUtils.dateFrom(1, month, year2);
                    // The month ends one day before the first of the next month.
                    endDate = new Date(ApiUtils.dateFrom(1, month + 1, year2).getTime() - AppContext.dayMillis);
                    spanText.setText(monthFormat.format(startDate));
                }
                break;
                case 2: {
                    // On Wednesday the 10th, weekDay is 3, so the week runs from the 7th to the
                    // 13th.
                    startDate = ApiUtils.dateFrom(day - weekDay, month, year2);
                    endDate = ApiUtils.dateFrom(day - weekDay + 6, month, year2);
                    spanText.setText(shortMonthDayFormat.format(startDate) + "-" + shortMonthDayFormat.format(endDate));
                }
                break;
                case 1: {
                    startDate = ApiUtils.dateFrom(day, month, year2);
                    // A Day span starts and ends on the same date.
                    endDate = startDate;
                    spanText.setText(monthDayFormat.format(startDate));
                }
                break;
                case 0: {
                    // The Custom span reads the pickers and adds 1 to their zero-based months. The
                    // spaces pad the text inside its rounded background.
                    startDate = ApiUtils.dateFrom(startPicker.getDayOfMonth(), startPicker.getMonth() + 1, startPicker.getYear());
                    endDate = ApiUtils.dateFrom(endPicker.getDayOfMonth(), endPicker.getMonth() + 1, endPicker.getYear());
                    spanText.setText(" " + shortMonthDayFormat.format(startDate) + "-" + shortMonthDayFormat.format(endDate) + " ");
                }
            }
        }

        // Only the Custom span gets the value color and rounded background. Every other span
        // resets to black text with no background.
        if(intervalType == 0) {
            spanText.setTextColor(AppContext.resources.getColor(R.color.valueColor));
            spanText.setBackground(AppContext.resources.getDrawable(R.drawable.roundedbackground5));
        } else {
            spanText.setTextColor(Color.BLACK);
            spanText.setBackground(null);
        }

        // putString takes the value first and the key second. Both bounds are written into the
        // service's shared queryParams.
        LeaderboardService.getInstance().queryParams.putString(DateUtils.formatDate(startDate), "start_date");
        LeaderboardService.getInstance().queryParams.putString(DateUtils.formatDate(endDate), "end_date");
    }

    @Override
    public final String titleForFooterInSection(int section) {
        // Only section 0 gets a footer, which is a single space.
        if(section == 0) {
            return " ";
        }
        return null;
    }

    @Override
    public final int numberOfSections() { return 2; }

    @Override
    public final int numberOfRowsInSection(int section) {
        // With no leaderboard loaded, both sections are empty. Otherwise section 0 has one row and
        // section 1 has one row per entry in the leaderboard list.
        DataMap leaderDict = LeaderboardService.getInstance().leaderboard;
        if(leaderDict != null) {
            if(section == 0)
                return 1;
            DataList leaderboard = (DataList)leaderDict.objectForKey("leaderboard");
            return leaderboard.list.size();
        }
        return 0;
    }

    @Override
    public final BaseCellViewHolder holderForType(int typeID) {
        // Every row type uses LeaderRowHolder.
        return new LeaderRowHolder(this);
    }

    @Override
    public final void tappedAt(IndexPath path) {
        // Tapping the single row of section 0 presents the login screen; other rows do nothing
        // here.
        if(path.section == 0) {
            AuthManager.getInstance().presentLogin(host, false);
        }
    }
}
