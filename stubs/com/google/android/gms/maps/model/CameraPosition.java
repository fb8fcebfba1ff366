package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's CameraPosition: target and zoom (the stand-in map has no tilt or bearing). */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
