package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK's Projection: Web Mercator screen positions for the current
 * camera and view size. The world is 256 dp wide at zoom 0 and doubles with each zoom level;
 * the camera target is the centre of the view.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width, height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		worldSize = 256 * density * Math.pow(2, camera.zoom);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nw = fromScreen(0, 0), se = fromScreen(width, height);
		return new VisibleRegion(new LatLngBounds(new LatLng(se.latitude, nw.longitude), new LatLng(nw.latitude, se.longitude)));
	}

	PointF toScreen(LatLng p) {
		return new PointF((float) (x(p.longitude) - x(camera.target.longitude) + width / 2.0),
				(float) (y(p.latitude) - y(camera.target.latitude) + height / 2.0));
	}

	LatLng fromScreen(double sx, double sy) {
		double wx = x(camera.target.longitude) + sx - width / 2.0;
		double wy = y(camera.target.latitude) + sy - height / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize)))),
				wx / worldSize * 360 - 180);
	}

	/** Metres one pixel covers at a latitude (for circle radii). */
	double metresPerPixel(double latitude) {
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / worldSize;
	}

	private double x(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double y(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
	}
}
