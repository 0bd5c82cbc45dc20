package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.SNT.R;

import java.util.ArrayList;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.NoticeChecker;
import data.DataList;
import data.DataMap;
import ui.HostActivity;

/**
 * The home screen: a tile for each of the resort's "homeTiles" (a view item, a page's "url" or a
 * list of "items"), each with its message from the server under its "tileKey"; a bar that opens
 * the server's notice when there is one; and the server's popup message, shown once.
 */
public class HomeViewController extends Fragment {
    public final ControllerReceiver receiver = new ControllerReceiver(this, 9);
    public HostActivity host;
    public ViewGroup tileContainer;
    public Button noticeButton;
    public HomePopup popup;
    private long lastTapTime;

    public static long lastTapTime(HomeViewController c) { return c.lastTapTime; }
    public static void setLastTapTime(HomeViewController c, long time) { c.lastTapTime = time; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (HostActivity) getActivity();
        NoticeChecker.shared();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_home, container, false);
        tileContainer = view.findViewById(R.id.tiles);
        noticeButton = view.findViewById(R.id.noticeButton);
        noticeButton.setOnClickListener(new NoticeClickListener(0));
        setViews(buildViews(this));
        IntentFilter filter = new IntentFilter(".tileMessageUpdated");
        filter.addAction(".popupMessageUpdated");
        AppContext.broadcastManager.registerReceiver(receiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        AppContext.broadcastManager.unregisterReceiver(receiver);
        if (popup != null) popup.close();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        showPopupMessage(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Activity", "Home");
    }

    /** The tiles, each opening its item; a tile shows its message only when the server sent one. */
    public static ArrayList<View> buildViews(HomeViewController c) {
        ArrayList<View> views = new ArrayList<>();
        DataList tiles = AppContext.resort.getResort().getList("homeTiles");
        DataMap messages = NoticeChecker.shared().tileMessages;
        for (int i = 0; tiles != null && i < tiles.size(); i++) {
            DataMap tile = tiles.getMap(i);
            View view = c.getLayoutInflater().inflate(R.layout.home_tile, c.tileContainer, false);
            ((ImageView) view.findViewById(R.id.image)).setImageDrawable(AppContext.drawableNamed(tile.getString("image")));
            ((TextView) view.findViewById(R.id.title)).setText(tile.getString("fragmentTitle"));
            String message = messages == null ? null : messages.getString(String.valueOf(tile.getString("tileKey")));
            TextView messageView = view.findViewById(R.id.message);
            messageView.setText(message);
            messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
            view.setOnClickListener(new PopupClickListener(c, tile, 0));
            views.add(view);
        }
        return views;
    }

    public void setViews(ArrayList<View> views) {
        tileContainer.removeAllViews();
        for (View view : views) tileContainer.addView(view);
        NoticeChecker checker = NoticeChecker.shared();
        noticeButton.setVisibility(checker.hasNotice() ? View.VISIBLE : View.GONE);
        if (checker.hasNotice()) noticeButton.setText(checker.notice.getString("title"));
    }

    /** A tile opens its list of items, else the view item it is, else its page. */
    public static void openItem(HomeViewController c, DataMap item) {
        String title = item.getString("fragmentTitle");
        if (item.getList("items") != null) c.host.pushFragment(ItemListController.newInstance(item.getList("items")), title);
        else if (!c.host.handleItem(item) && item.getString("url") != null)
            c.host.pushFragment(WebViewController.newInstance(item.getString("url"), title));
    }

    /** Shows the popup message once its image is here, and only once for each message "id". */
    public static void showPopupMessage(HomeViewController c) {
        DataMap data = NoticeChecker.shared().popupData;
        if (data == null || c.popup != null || c.getView() == null || !c.isResumed()) return;
        if (data.getString("imageUrl") != null && data.get("imageData") == null) return;
        String id = String.valueOf(data.getString("id"));
        if (id.equals(AppPrefs.getString("RT-HomePopupShownID"))) return;
        AppPrefs.putString("RT-HomePopupShownID", id);
        c.popup = new HomePopup(c, data);
    }
}
