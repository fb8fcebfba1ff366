package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's MarkerOptions: only the position (the app sets the rest on the Marker). */
public final class MarkerOptions {
	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
