/*
 * Full-screen viewer for a bundled drawable. It shows the title and image named in its arguments
 * and closes through a ButtonClickListener. Once the image view has a size,
 * ImageLayoutChangeListener sets its zoom.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.AppContext;
import ui.HostActivity;
import ui.BarsListener;

import com.welriria.SNT.R;
import com.welriria.core.TouchImageView;

public class ImageViewerFragment extends Fragment implements BarsListener {
	
	public HostActivity host;
	public TextView titleView;
	public ImageButton modeButton;
	public TouchImageView imageView;
	/**
	 * Set to true by the layout listener after it applies the first zoom; fitWidthZoom chooses
	 * which rule that first zoom uses.
	 */
	public boolean zoomInitialized;
	public boolean fitWidthZoom;
	
	public final Bundle fragmentArgs;
	
    public ImageViewerFragment() {
    	super();
    	Bundle b = new Bundle();
    	this.setArguments(b);
    	// The constructor creates the argument bundle itself, so callers add pageTitle and
    	// imageName to getArguments() instead of replacing it.
    	this.fragmentArgs = this.getArguments();
    	this.fragmentArgs.putBoolean("rotatable", true);
    }
	
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = (HostActivity) getActivity();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		View result = inflater.inflate(R.layout.fragview_image, container, false);
		
		imageView = (TouchImageView)result.findViewById(R.id.imageView);
		titleView = ((TextView)result.findViewById(R.id.name));
		titleView.setText(this.getArguments().getString("pageTitle"));
		// The picture is the bundled drawable that the "imageName" argument names.
		imageView.setImageDrawable(AppContext.drawableNamed(this.getArguments().getString("imageName")));
		ImageButton closeButton = (ImageButton) result.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new ButtonClickListener(this, 4));
		modeButton = (ImageButton) result.findViewById(R.id.modeButton);
		imageView.addOnLayoutChangeListener(new ImageLayoutChangeListener(this, 0));
		// Caps zoom at the screen density; the layout listener then sets the minimum zoom and the
		// starting zoom.
		imageView.setMaxZoom(AppContext.density);
		
		return result;
    }

	@Override
	public final void showBars(boolean show) {
		// Ignores the requested state and always asks the host to hide its bars.
		host.showBars(false);
	}

}
