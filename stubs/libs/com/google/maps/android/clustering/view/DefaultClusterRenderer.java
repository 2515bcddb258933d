// Stand-in for android-maps-utils DefaultClusterRenderer (not served by any registry here), on top of the map
// stand-in: puts one marker per cluster (when shouldRenderAsCluster) or per item on the map, asking the subclass
// for the marker options; markers of clusters and items that stay the same are kept.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

	private final GoogleMap map;
	// key: the item, or the set of a cluster's items
	private Map<Object, Marker> rendered = new LinkedHashMap<Object, Marker>();
	private Map<Marker, T> markerItems = new HashMap<Marker, T>();
	private Map<Marker, Cluster<T>> markerClusters = new HashMap<Marker, Cluster<T>>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > 1;
	}

	/** Called by the ClusterManager stand-in with the new clusters, on the main thread. */
	public void onClustersChanged(Collection<Cluster<T>> clusters) {
		Map<Object, Marker> newRendered = new LinkedHashMap<Object, Marker>();
		Map<Marker, T> newItems = new HashMap<Marker, T>();
		Map<Marker, Cluster<T>> newClusters = new HashMap<Marker, Cluster<T>>();
		List<Marker> onMap = map.getMarkers();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				Object key = new HashSet<T>(cluster.getItems());
				Marker marker = rendered.remove(key);
				if (marker == null || !onMap.contains(marker)) {
					MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
					onBeforeClusterRendered(cluster, options);
					marker = map.addMarker(options);
				}
				newRendered.put(key, marker);
				newClusters.put(marker, cluster);
			} else {
				for (T item : cluster.getItems()) {
					Marker marker = rendered.remove(item);
					if (marker == null || !onMap.contains(marker)) {
						MarkerOptions options = new MarkerOptions().position(item.getPosition());
						onBeforeClusterItemRendered(item, options);
						marker = map.addMarker(options);
					}
					newRendered.put(item, marker);
					newItems.put(marker, item);
				}
			}
		}
		removeMarkers();
		rendered = newRendered;
		markerItems = newItems;
		markerClusters = newClusters;
	}

	/** Takes the markers this renderer holds off the map. */
	public void removeMarkers() {
		for (Marker marker : rendered.values()) {
			marker.remove();
		}
		rendered.clear();
		markerItems.clear();
		markerClusters.clear();
	}

	public T getClusterItem(Marker marker) {
		return markerItems.get(marker);
	}

	public Cluster<T> getCluster(Marker marker) {
		return markerClusters.get(marker);
	}
}
