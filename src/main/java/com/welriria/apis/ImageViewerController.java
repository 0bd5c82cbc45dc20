package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataList;
import data.DataMap;
import ui.HostActivity;

import com.welriria.SNT.R;
import com.welriria.core.TouchImageView;

/**
 * The map viewer: the maps of the property list its "propertyList" argument names (its "maps",
 * each a "name" and a bundled "image"), one at a time; the mode button goes on to the next map.
 * A map first shows whole, and zooms up to four times that.
 */
public class ImageViewerController extends Fragment {
	public HostActivity host;
	public TouchImageView imageView;
	public TextView titleView;
	public ImageButton modeButton;
	public DataList maps;
	public int mapIndex;
	public boolean zoomInitialized;

	public ImageViewerController() {
		setArguments(new Bundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = (HostActivity) getActivity();
		maps = ((DataMap) ApiUtils.parsePropertyList(null, getArguments().getString("propertyList"))).getList("maps");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragview_image, container, false);
		imageView = result.findViewById(R.id.imageView);
		titleView = result.findViewById(R.id.name);
		result.findViewById(R.id.closeButton).setOnClickListener(new ButtonClickListener(this, 4));
		modeButton = result.findViewById(R.id.modeButton);
		modeButton.setVisibility(maps.size() > 1 ? View.VISIBLE : View.GONE);
		imageView.addOnLayoutChangeListener(new ImageLayoutChangeListener(this, 1));
		setMap(mapIndex);
		return result;
	}

	/** Shows the map at index, whole. */
	public void setMap(int index) {
		mapIndex = index;
		DataMap map = maps.getMap(index);
		titleView.setText(map.getString("name"));
		imageView.setImageDrawable(AppContext.drawableNamed(map.getString("image")));
		modeButton.setOnClickListener(new ClickHandler(this, (index + 1) % maps.size(), 1));
		zoomInitialized = false;
		updateLayout(this);
	}

	/** Sets the zoom limits for the map and the view's size; before layout there is no size. */
	public static void updateLayout(ImageViewerController controller) {
		TouchImageView view = controller.imageView;
		Drawable image = view.getDrawable();
		if (image == null || image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0 || view.getWidth() == 0) {
			return;
		}
		float whole = Math.min((float) view.getWidth() / image.getIntrinsicWidth(), (float) view.getHeight() / image.getIntrinsicHeight());
		view.setMinZoom(whole);
		view.setMaxZoom(whole * 4);
		if (!controller.zoomInitialized || view.getCurrentZoom() < whole) {
			view.setZoom(whole);
			controller.zoomInitialized = true;
		}
	}
}
