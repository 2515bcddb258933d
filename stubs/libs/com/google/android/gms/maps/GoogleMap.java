// Stand-in for Google Play services maps GoogleMap (not served by any registry here): keeps markers, camera and
// listeners and calls them back, draws nothing. Camera moves take effect at once; the camera change listener
// (when the camera really moved) and then the move's callback onFinish() run next on the main thread.
// clickInfoWindow lets a test tap a marker's info window; nothing taps a marker itself, so the marker
// click listener is not kept.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** From the camera and the size of the map's view (the screen's while it has none). */
	public Projection getProjection() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		View view = fragment.getView();
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		return new Projection(camera, width, height, metrics.density);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		Point oldTarget = getProjection().toScreenLocation(camera.target);
		float oldZoom = camera.zoom;
		camera = new CameraPosition(update.position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.position.zoom)));
		Point newTarget = getProjection().toScreenLocation(camera.target);
		final boolean moved = oldZoom != camera.zoom || !oldTarget.equals(newTarget);
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (moved && onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(position);
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** The markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
