package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's VisibleRegion: only the bounding box the app reads. */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
