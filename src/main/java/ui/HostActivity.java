package ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welriria.SNT.R;
import com.welriria.apis.AccessDialogFragment;
import com.welriria.apis.DetailListAdapter;
import com.welriria.apis.DialogButtonListener;
import com.welriria.apis.OnboardingDialogFragment;

import java.util.Map;

import app.account.AppContext;
import app.account.PushState;
import app.account.StravaService;
import data.Attribute;
import data.DataList;
import data.DataMap;
import data.Number;
import data.StringAttribute;

/**
 * The app's one activity. It opens on the main menu built from the resort's view items, pushes
 * and presents the screens those items name, and shows their dialogs.
 */
public class HostActivity extends AppCompatActivity {
    public FrameLayout rootView, fragmentContainer, spinnerContainer;
    public Toolbar titleBar;
    public ListView menuList;
    public FragmentManager fragmentManager;
    /** The colour of the menu's and toolbars' icons. */
    public int iconTint;
    /** Set while a system screen this activity opened (such as a permission prompt) is up. */
    public boolean skipResume;
    public DataList viewItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        rootView = findViewById(R.id.rootView);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        spinnerContainer = findViewById(R.id.spinnerContainer);
        titleBar = findViewById(R.id.titleBar);
        menuList = findViewById(R.id.menuList);
        setSupportActionBar(titleBar);
        iconTint = ContextCompat.getColor(this, R.color.themeColor);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this::updateTitle);

        viewItems = (DataList) AppContext.resort.viewConfig.get("viewItems");
        menuList.setAdapter(new DetailListAdapter(this, viewItems));
        menuList.setOnItemClickListener((parent, view, position, id) -> handleItem((DataMap) viewItems.get(position)));
        updateTitle();
        if (savedInstanceState == null) {
            // The tour or the pages new in this version, and the resort's access gate.
            OnboardingDialogFragment.showIfUnseen(this);
            AccessDialogFragment.showIfNeeded(this);
        }
        handleLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLink(intent);
    }

    /**
     * A link into the app (its scheme): "strava" is Strava's answer to the connect request;
     * "leaderboard" with a sharedGroup is a group member's invitation to share the location.
     */
    public void handleLink(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link != null && "strava".equals(link.getHost())) StravaService.shared().handleRedirect(link);
        else if (link != null && "leaderboard".equals(link.getHost()) && link.getQueryParameter("sharedGroup") != null) {
            PushState.pendingUrl = link.toString();
            showDialog(new AlertDialog.Builder(this, R.style.DialogTheme).setTitle("Location Sharing")
                    .setMessage("A member of your group invites you to share your location with the group.")
                    .setPositiveButton("Share", new DialogButtonListener(28)).setNegativeButton("Not Now", null).create(), "JoinSharedGroup");
        }
    }

    /** The screen on top, or null on the main menu. */
    public Fragment currentFragment() { return fragmentManager.findFragmentById(R.id.fragmentContainer); }

    private void updateTitle() {
        Fragment top = currentFragment();
        menuList.setVisibility(top == null ? View.VISIBLE : View.GONE);
        String title = top != null && top.getArguments() != null ? top.getArguments().getString("pageTitle") : null;
        titleBar.setTitle(title != null ? title : AppContext.appTitle);
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(top != null);
        invalidateOptionsMenu();
        updateBars();
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    // Opening the view items' screens

    /**
     * Opens the screen that the item's "controllerName" names, with the item's values as its
     * arguments (its "fragmentTitle" as the page title). False when the item names no screen of
     * the app.
     */
    public boolean handleItem(DataMap item) {
        String name = item.getString("controllerName");
        if (name == null) return false;
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName("com.welriria.apis." + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        for (Map.Entry<String, Attribute> e : item.map.entrySet()) {
            if (e.getValue() instanceof StringAttribute) args.putString(e.getKey(), e.getValue().toString());
            else if (e.getValue() instanceof Number) args.putBoolean(e.getKey(), ((Number) e.getValue()).boolValue());
        }
        if (!args.containsKey("pageTitle")) args.putString("pageTitle", item.getString("fragmentTitle"));
        fragment.setArguments(args);
        if (fragment instanceof DialogFragment && item.getBoolean("presentModally")) presentFragment(fragment, name);
        else pushFragment(fragment);
        return true;
    }

    /** Puts the screen on top, where back returns from it. */
    public void pushFragment(Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
    }
    public void pushFragment(Fragment fragment, String title) {
        if (title != null) {
            if (fragment.getArguments() == null) fragment.setArguments(new Bundle());
            fragment.requireArguments().putString("pageTitle", title);
        }
        pushFragment(fragment);
    }
    public void pushController(Fragment fragment) { pushFragment(fragment); }

    /** A dialog screen is shown over the current one; any other screen is pushed. */
    public void presentFragment(Fragment fragment, String tag) {
        if (fragment instanceof DialogFragment) ((DialogFragment) fragment).show(fragmentManager, tag);
        else pushFragment(fragment);
    }
    public void presentController(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void presentLayer(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void presentDialog(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void showFragment(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void showPopup(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void showDialogFragment(Fragment fragment, String tag) { presentFragment(fragment, tag); }
    public void present(Fragment fragment, String tag, boolean unique, boolean cancelable) {
        showDialog(fragment, tag, unique, cancelable);
    }

    // Dialogs

    /**
     * Shows a dialog under a tag. A unique dialog is not shown while one with its tag is showing;
     * cancelable says whether back or a tap outside closes it.
     */
    public void showDialog(Dialog dialog, String tag, boolean unique, boolean cancelable) {
        if (unique && tag.equals(shownTag) && shownDialog != null && shownDialog.isShowing()) return;
        dialog.setCancelable(cancelable);
        shownTag = tag;
        shownDialog = dialog;
        dialog.show();
    }
    private String shownTag;
    private Dialog shownDialog;

    public void showDialog(Fragment fragment, String tag, boolean unique, boolean cancelable) {
        if (unique && fragmentManager.findFragmentByTag(tag) != null) return;
        if (fragment instanceof DialogFragment) ((DialogFragment) fragment).setCancelable(cancelable);
        presentFragment(fragment, tag);
    }
    public void showDialog(Dialog dialog, String tag) { showDialog(dialog, tag, false, true); }
    public void showDialog(Fragment fragment, String tag) { showDialog(fragment, tag, false, true); }
    public void showAlert(Dialog dialog, String tag, boolean unique, boolean cancelable) { showDialog(dialog, tag, unique, cancelable); }

    // Menus and bars

    /** Tints the menu's icons with iconTint. */
    public void prepareMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, iconTint);
                item.setIcon(icon);
            }
        }
    }
    public void configureMenu(Menu menu) { prepareMenu(menu); }

    public void showBars(boolean show) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) return;
        if (show) bar.show(); else bar.hide();
    }

    /** Lets the screen on top choose whether the bars show. */
    public void updateBars() {
        Fragment top = currentFragment();
        if (top instanceof BarsListener) ((BarsListener) top).showBars(true);
        else showBars(true);
    }

    // Permissions

    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        skipResume = true;
        ActivityCompat.requestPermissions(this, new String[] { permission }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        skipResume = false;
    }
}
