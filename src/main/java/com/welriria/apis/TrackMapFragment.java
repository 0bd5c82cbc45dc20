/*
 * Prepares and shows a 3D trail map for one saved log. onCreate projects the log's tracked runs
 * through the first glTFMaps config onto a path, draws it through the provider's track renderer
 * and the session's lift segments onto the seasonal base map image, and writes the result to
 * TerrainBase.jpg in cacheDir. onCreateView then loads the glTF model at cacheDir/3D-Map.gltf into
 * a SceneView, which onPause, onResume and onDestroy pause, resume and destroy. cacheDir is static
 * and must be set before onCreate, since both file paths use it.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.welriria.SNT.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AppSession;
import app.account.ProviderHolder;
import app.account.TrackPoint;
import app.account.TrackProjection;
import app.account.TrackSettings;
import data.DataList;
import data.DataMap;
import data.Number;
import data.ByteData;
import tracking.Coordinate;
import tracking.TrackPointCodec;
import ui.HostActivity;
import ui.BarsListener;

public class TrackMapFragment extends Fragment implements
		BarsListener {
	public static File cacheDir;
	public static boolean useSummerMap;
	public HostActivity host;
	public Bundle args;
	public DataMap mapConfig;
	public SceneView sceneView;
	public Uri modelUri;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// args must contain "logName"; the log it names supplies both the runs and their encoded
		// points.
		args = getArguments();
		host = (HostActivity)getActivity();
		DataList mapConfigs = (DataList)AppContext.settings.config.get("glTFMaps");

		mapConfig = (DataMap)mapConfigs.get(0);
		modelUri = Uri.fromFile(new File(cacheDir,"3D-Map.gltf"));
		DataMap log = ProviderHolder.current.loadLog(args.getString("logName"));
		DataList logRuns = (DataList)log.get("logRuns");
		DataList logPointsRef = (DataList)log.get("logPoints");
		ArrayList logPoints = logPointsRef.list;
		ArrayList runs = logRuns.list;
		Path p = new Path();
		TrackProjection projection = TrackSettings.projectionFor(mapConfig);
		TrackPointCodec parser = new TrackPointCodec();

		for (int n = 0; n < runs.size(); ++n) {
			DataMap runDict = (DataMap) runs.get(n);

			if (runDict.getBoolean("trackEnabled")) {
				// Start and end are inclusive indexes into logPoints: a run with start 10 and end
				// 14 decodes five points.
				int startPoint = (int) (((Number) runDict.get("trackStartPoint")).value);
				int endPoint = (int) (((Number) runDict.get("trackEndPoint")).value);
				int pointCount = 0;

				for (int pn = startPoint; pn <= endPoint; ++pn) {
					parser.decode((ByteData) logPoints.get(pn));
					Coordinate c = parser.coordinate;
					PointF pt = TrackSettings.project(c, projection);

					// Points projecting to zero or negative x or y are dropped, and the next
					// visible point joins the last drawn one. Example: if point 11 is dropped, 10
					// gets the dot and 12 draws a line straight from 10.
					if (pt.x > 0 && pt.y > 0) {
						++pointCount;

						// Each run starts with a dot at its first visible point
						if (pointCount == 1) {
							p.addCircle(pt.x, pt.y, 6.6666666f,
									Path.Direction.CW);
							p.moveTo(pt.x, pt.y);
						} else {
							p.lineTo(pt.x, pt.y);
						}
					}
				}
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		// The summer image is tried only in the summer season; a resource id of 0 falls back to
		// the winter image.
		int resId = AppContext.settings.summerSeason ? AppContext.resourceId(mapConfig.getString("baseName") + "summer") : 0;

		if(resId == 0){
			resId = AppContext.resourceId(mapConfig.getString("baseName")+"winter");
		}

		Bitmap bitmap = BitmapFactory.decodeResource(AppContext.context.getResources(), resId, options);
		Canvas canvas = new Canvas(bitmap);
		// Mirrors every later draw vertically about the centre: on a 1024-high image, y 100 lands
		// at 924.
		canvas.scale(1, -1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		// The run path built above is handed to the provider's renderer, then reset so it can hold
		// the lift segments instead.
		Bitmap baseBitmap = ProviderHolder.current.renderTrackBitmap(log, -1, p);
		canvas.drawBitmap(baseBitmap, 0, 0, null);
		p.reset();
		ArrayList segments = AppSession.instance().segments.list;
		Iterator iterator = segments.iterator();

		while(iterator.hasNext()) {
			DataMap segmentMap = (DataMap)iterator.next();

			// Only segments with a topPoint are drawn, each as one straight line from base to top.
			if (segmentMap.dict.containsKey("topPoint")) {
				TrackPoint pt = (TrackPoint)segmentMap.get("basePoint");
				TrackPoint topPt = (TrackPoint)segmentMap.get("topPoint");
				Coordinate c = new Coordinate();

				c.longitude = pt.longitude;
				c.latitude = pt.latitude;
				PointF p1 = TrackSettings.project(c, projection);
				p.moveTo(p1.x, p1.y);
				c.longitude = topPt.longitude;
				c.latitude = topPt.latitude;
				p1 = TrackSettings.project(c, projection);
				p.lineTo(p1.x, p1.y);
			}
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		if (AppPrefs.isEnabled("RT-TrailMapShowsTrackSpeed")) {
			paint.setColor(Color.RED);
		} else {
			paint.setColor(Color.YELLOW);
		}

		// Stroke width scales with screen density: density 3 gives 3.75 px. quickReject skips
		// drawing when the path lies wholly outside the canvas.
		paint.setStrokeWidth(AppContext.density*1.25f);
		if (!canvas.quickReject(p, Canvas.EdgeType.AA)) {
			canvas.drawPath(p, paint);
		}

		File file = new File(cacheDir, "TerrainBase.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Each creation overwrites the file at full JPEG quality. A write failure is only
			// logged (the file is closed), and the fragment carries on.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragview_gltf, parent, false);

		sceneView = (SceneView)rootView.findViewById(R.id.scene_view);
		ModelRenderable.Builder modelCreation = ModelRenderable.builder();

		modelCreation.setSource(host, modelUri);
		modelCreation.setIsFilamentGltf(true);

		ModelLoadedHandler mf = new ModelLoadedHandler(this);

		// Success goes to ModelLoadedHandler; a load failure shows a message and the future yields
		// null.
		modelCreation.build().thenAccept(mf).exceptionally(error -> {
			AppContext.showMessage(0, "Unable to Load the 3D Map");
			return null;
		});
		sceneView.getRenderer().setClearColor(new com.google.ar.sceneform.rendering.Color(Color.WHITE));
		Scene modelScene = sceneView.getScene();
		PostResultCallback localListener = new PostResultCallback(this, 4);
		modelScene.setOnTouchListener(localListener);
		sceneView.addOnLayoutChangeListener(new SceneLayoutListener(this));
		return rootView;
	}

	@Override
	public final void onDestroy() {
		sceneView.destroy();
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		sceneView.pause();
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();

		try {
			sceneView.resume();
		} catch (CameraNotAvailableException ex) {
			// Resume failures are rethrown unchecked instead of being swallowed.
			throw new AssertionError("Failed to resume SceneView", ex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		host.updateBars();
	}

	@Override
	public final void onStart() {
		super.onStart();
		AppContext.trackEvent("Map", "3D Map: Tracks");
	}

	@Override
	public final void showBars(boolean fullScreen) {
	}
}
