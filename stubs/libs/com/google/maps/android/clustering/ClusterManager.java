// Stand-in for android-maps-utils ClusterManager (not served by any registry here), on top of the map stand-in:
// holds the items, groups them by a grid of about 100 dp at the camera's zoom, has the renderer put markers on the
// map, and passes marker and info-window clicks on to the cluster / cluster item listeners.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the items into fixed grid cells at the map's current zoom and hands the groups to the
 * renderer, whose markers map clicks back to items or clusters. Unlike the library, it is no
 * camera change listener, so regrouping after a zoom needs a call to cluster().
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	private static final double GRID_DP = 100;

	private final GoogleMap map;
	private final List<T> items = new ArrayList<T>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterInfoWindowClickListener<T> onClusterInfoWindowClickListener;
	private OnClusterItemClickListener<T> onClusterItemClickListener;
	private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		renderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
		void onClusterInfoWindowClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
		void onClusterItemInfoWindowClick(T item);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer.removeMarkers();
		this.renderer = renderer;
		cluster();
	}

	public void addItem(T item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public void clearItems() {
		synchronized (items) {
			items.clear();
		}
	}

	/** Groups the items and renders them; on the main thread (posted there when called from another). */
	public void cluster() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					cluster();
				}
			});
			return;
		}
		List<T> snapshot;
		synchronized (items) {
			snapshot = new ArrayList<T>(items);
		}
		// Cells are squares in degrees, unlike the library's default, which joins items lying near
		// each other; at zoom 2 a cell spans 100 * 360 / 1024 ≈ 35.2 degrees.
		double cellDegrees = GRID_DP * 360.0 / (256.0 * Math.pow(2, map.getCameraPosition().zoom));
		Map<String, GridCluster<T>> cells = new LinkedHashMap<String, GridCluster<T>>();
		for (T item : snapshot) {
			LatLng p = item.getPosition();
			String cell = (long) Math.floor(p.longitude / cellDegrees) + "," + (long) Math.floor(p.latitude / cellDegrees);
			GridCluster<T> c = cells.get(cell);
			if (c == null) {
				c = new GridCluster<T>(p);
				cells.put(cell, c);
			}
			c.items.add(item);
		}
		renderer.onClustersChanged(new ArrayList<Cluster<T>>(cells.values()));
	}

	public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
		onClusterInfoWindowClickListener = listener;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		onClusterItemClickListener = listener;
	}

	public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
		onClusterItemInfoWindowClickListener = listener;
	}

	/** No cluster click listener can be set, so a cluster's marker click is left to the map (info window). */
	@Override
	public boolean onMarkerClick(Marker marker) {
		T item = renderer.getClusterItem(marker);
		if (item != null && onClusterItemClickListener != null) {
			return onClusterItemClickListener.onClusterItemClick(item);
		}
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		T item = renderer.getClusterItem(marker);
		if (item != null) {
			if (onClusterItemInfoWindowClickListener != null) {
				onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
			}
			return;
		}
		Cluster<T> cluster = renderer.getCluster(marker);
		if (cluster != null && onClusterInfoWindowClickListener != null) {
			onClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
		}
	}

	private static class GridCluster<T extends ClusterItem> implements Cluster<T> {

		private final LatLng position;
		private final List<T> items = new ArrayList<T>();

		GridCluster(LatLng position) {
			this.position = position;
		}

		@Override
		public LatLng getPosition() {
			return position;
		}

		@Override
		public Collection<T> getItems() {
			return Collections.unmodifiableList(items);
		}

		@Override
		public int getSize() {
			return items.size();
		}
	}
}
