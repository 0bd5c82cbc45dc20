/*
 * Fills a recycled image row from data held by the controller or a shared manager, and kind
 * decides the source. Camera snapshots and gallery pictures are looked up by section. Contacts and
 * web-list rows are looked up by the whole index path. Kinds 0, 1 and 3 also set whether the row
 * is enabled. Kinds 2 and the default set the label instead and leave the enabled state as it was.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import data.Attribute;
import data.DataList;
import data.DataMap;
import app.account.ApiUtils;
import app.account.AppContext;
import app.account.CamsManager;
import app.account.ContactsSync;
import app.account.EventManager;

/**
 * Binds an image row in one of five ways chosen by kind. The controller passed in must be the
 * matching type (CamViewController, GalleryGridController or SectionedListAdapter, ContactViewController,
 * EventDetailController or WebListViewController), or the cast in bindRow fails.
 */
public final class ImageCellBinder extends ImageRowViewHolder {

    public final int kind;
    /**
     * This is the same object as the owner passed to super; it is typed as GroupedListController
     * and cast per kind.
     */
    public final GroupedListController controller;

    public ImageCellBinder(GroupedListController owner, int kind) {
        super(owner);
        this.kind = kind;
        this.controller = owner;
    }

    @Override public final void bindRow(IndexPath ip) {
        final ImageCellBinder h = this;
        switch (kind) {
            case 0: {
                // Camera images are indexed by section only; the row is ignored.
                Bitmap bm1 = CamsManager.getInstance().getCamImage(ip.section);
                Bitmap shown = bm1;
                if (shown == null)
                    shown = CamViewController.placeholderImage((CamViewController) controller);
                imageView.setImageBitmap(shown);
                // The row is enabled only when a real snapshot exists, so the placeholder shows
                // disabled.
                setItemEnabled(bm1 != null);
                break;
            }
            case 1: {
                // A gallery's picture, or a contact's on its detail page: one per section.
                DataList data = controller instanceof GalleryGridController ? ((GalleryGridController) controller).data
                        : ((SectionedListAdapter) controller).data;
                // There is one picture per section, so the row is ignored.
                DataMap pic = (DataMap) data.get(ip.section);
                String imageUrl = pic.getString("imageUrl");
                if (imageUrl != null) {
                    // The loader gets its own IndexPath copy, so later changes to the caller's ip
                    // do not reach it.
                    h.imageView.setImageBitmap(ContactsSync.getInstance().loadImage(imageUrl, 1, new IndexPath(ip)));
                } else {
                    // Without imageUrl, the picture is a bundled drawable named by the "image"
                    // entry.
                    h.imageView.setImageDrawable(AppContext.drawableNamed(pic.getString("image")));
                }
                setItemEnabled(false);
                break;
            }
            case 2: {
                DataMap member = ContactViewController.contactAt((ContactViewController) controller, ip);
                // Only the presence of imageUrl is tested here; its string value is fetched again
                // for the load.
                Attribute imageUrl = member.get("imageUrl");
                if (imageUrl != null) {
                    if (AppContext.resort.typeface() != null)
                        h.labelView.setTypeface(AppContext.resort.typeface());
                    h.labelView.setText(ApiUtils.formatName(member.getString("name")));
                    // The label shows only for contacts with a remote image; for drawable ones it
                    // is hidden with GONE, so it takes no space.
                    h.labelView.setVisibility(View.VISIBLE);
                    h.imageView.setImageBitmap(ContactsSync.getInstance().loadImage(member.getString("imageUrl"), 0, new IndexPath(ip)));
                } else {
                    h.labelView.setVisibility(View.GONE);
                    h.imageView.setImageDrawable(AppContext.drawableNamed(member.getString("image")));
                }
                break;
            }
            case 3: {
                EventDetailController c = (EventDetailController) controller;
                String url = c.pageSet.getString("eventImageURL");
                // Without eventImageURL the image view is left untouched, so it keeps whatever it
                // showed before.
                if (url != null)
                    h.imageView.setImageBitmap(EventManager.getInstance().getCachedImage(url, 1, new IndexPath(ip)));
                setItemEnabled(false);
                break;
            }
            default: {
                WebListViewController c = (WebListViewController) controller;
                DataMap dsource = c.dictionaryForSectionRow(ip);
                Typeface tf = AppContext.resort.typeface();
                if (tf != null)
                    h.labelView.setTypeface(AppContext.resort.typeface());
                h.labelView.setText(dsource.getString("name"));
                Drawable imx = AppContext.drawableNamed(dsource.getString("image"));
                h.imageView.setImageDrawable(imx);
                break;
            }
        }
    }
}
