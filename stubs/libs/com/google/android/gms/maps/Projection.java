// Stand-in for Google Play services maps Projection (not served by any registry here): converts between the map
// stand-in's screen pixels and latitude/longitude, Web Mercator with 256 dp tiles, from its camera and size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between screen pixels and latitude/longitude by Web Mercator from one fixed camera
 * target, zoom and view size, with no bearing or tilt, unlike the library, whose projection also
 * follows those.
 */
public class Projection {

	private final double worldSize;
	private final double centerX, centerY;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.width = width;
		this.height = height;
		worldSize = 256.0 * density * Math.pow(2, camera.zoom);
		centerX = worldX(camera.target.longitude);
		centerY = worldY(camera.target.latitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - centerX;
		// the short way round the world
		if (dx > worldSize / 2) {
			dx -= worldSize;
		} else if (dx < -worldSize / 2) {
			dx += worldSize;
		}
		return new Point((int) Math.round(dx + width / 2.0),
				(int) Math.round(worldY(location.latitude) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = point.x - width / 2.0 + centerX;
		double y = point.y - height / 2.0 + centerY;
		double longitude = x / worldSize * 360.0 - 180.0;
		longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		return new VisibleRegion(nearLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}
}
