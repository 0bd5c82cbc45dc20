/*
 * Reacts to layout changes of a view. In mode 0 it sets the zoom limits and starting zoom of an
 * ImageViewerFragment's image from the view and drawable sizes; any other mode hands off to
 * ImageViewerController.updateLayout.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.account.AppContext;

public final class ImageLayoutChangeListener implements View.OnLayoutChangeListener {
	
	public final int mode;
	public final Fragment target;
	
	public ImageLayoutChangeListener(Fragment target, int mode) {
		this.mode = mode;
		this.target = target;
	}
	
	public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		switch(mode) {
		
		case 0:
			final ImageViewerFragment target = (ImageViewerFragment) this.target;
			Drawable image = target.imageView.getDrawable();
            if (image == null) {
                return;
            }

            int iw = image.getIntrinsicWidth();
            int ih = image.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, which would break the ratios below.
            if (iw <= 0 || ih <= 0) {
                return;
            }

            float pw = target.imageView.getWidth();
            float ph = target.imageView.getHeight();
            // The larger ratio makes the image cover the whole view. For example, a 2000x1000
            // image in a 1080x1920 view gives max(0.54, 1.92) = 1.92.
            float initialScale = Math.max(pw / iw, ph / ih);

            target.imageView.setMinZoom(initialScale);
            if (target.imageView.getCurrentZoom() < initialScale) {
                target.imageView.setZoom(initialScale);
            }
            
            // The starting zoom is chosen only once per fragment; later layouts only enforce the
            // minimum.
            if (!target.zoomInitialized) {
    			
    			if (target.fitWidthZoom) {
                	target.imageView.setZoom(initialScale);
                }
    			else {
    				// An image shorter than the view opens at zoom equal to the density; a taller
    				// one is scaled by ph/ih times the density.
    				if (ih < ph) {
    					target.imageView.setZoom(AppContext.density);
    				}
    				else {
    					target.imageView.setZoom((ph / ih) * AppContext.density);
    				}
    			}
    			target.zoomInitialized = true;
            }
            
			break;
			
		default:
			ImageViewerController.updateLayout((ImageViewerController) this.target);
		}
    }
}
