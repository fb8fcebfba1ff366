package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's LatLngBounds: a latitude/longitude box (no date-line wrap). */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
