package com.welriria.apis;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welriria.SNT.R;

import app.account.AppContext;
import app.account.CamsManager;
import data.DataMap;

/**
 * The webcams, one section each: the cam's picture (a placeholder until it is here) and, with an
 * "itemSeparator", a spacer. A loaded picture opens the cam's page ("url"), else the picture
 * itself. Pull down to check the cams again; the pictures come anew after every check and are
 * asked for again when the network returns.
 */
public class CamViewController extends GroupedListController {
    public final ControllerReceiver receiver = new ControllerReceiver(this, 3);
    private Bitmap placeholder;

    public static Bitmap placeholderImage(CamViewController c) {
        if (c.placeholder == null) {
            c.placeholder = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            c.placeholder.eraseColor(ContextCompat.getColor(AppContext.context, R.color.camPlaceholder));
        }
        return c.placeholder;
    }

    private DataMap cam(int section) { return CamsManager.getInstance().cams().getMap(section); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lFilter = new IntentFilter(CamsManager.camsUpdatedAction);
        lFilter.addAction(CamsManager.camUpdatedAction);
        lFilter.addAction(".networkOn");
        lReceiver = receiver;
        refreshEnabled(true);
        CamsManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        CamsManager.getInstance().fetchCams();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Report", "Cams");
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        endRefresh();
    }

    @Override
    public void startRefresh() { CamsManager.getInstance().reloadCams(); }

    /** Binds every row again, so pictures that did not come are asked for again. */
    public void updateViews() { rootAdapter.notifyDataSetChanged(); }

    @Override public int numberOfSections() { return CamsManager.getInstance().cams().size(); }

    @Override
    public int numberOfRowsInSection(int section) {
        return CamsManager.getInstance().cachedCams.getFloat("itemSeparator") > 0 ? 2 : 1;
    }

    @Override public int viewTypeAt(IndexPath path) { return path.row; }

    @Override public String titleForHeaderInSection(int section) { return cam(section).getString("name"); }

    @Override
    public BaseCellViewHolder holderForType(int type) {
        if (type == 1) return new SeparatorCellBinder(this, 0);
        ImageCellBinder holder = new ImageCellBinder(this, 0);
        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int) (200 * AppContext.density);
        holder.labelView.setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void tappedAt(IndexPath path) {
        DataMap cam = cam(path.section);
        String name = cam.getString("name");
        host.pushFragment(cam.getString("url") != null ? WebViewController.newInstance(cam.getString("url"), name)
                : WebViewController.newInstanceWithString("<img src=\"" + cam.getString("imageUrl") + "\">", name));
    }
}
