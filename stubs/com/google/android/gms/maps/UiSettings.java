package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings. The stand-in map view draws no controls and has
 * no zoom, tilt or rotate gestures, so only the scroll gesture flag is kept: a drag moves the
 * camera while it is on.
 */
public final class UiSettings {
	boolean scrollGestures = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) { }
	public void setCompassEnabled(boolean enabled) { }
	public void setMyLocationButtonEnabled(boolean enabled) { }
	public void setZoomGesturesEnabled(boolean enabled) { }
	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
	public void setTiltGesturesEnabled(boolean enabled) { }
	public void setRotateGesturesEnabled(boolean enabled) { }
	public void setAllGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
}
