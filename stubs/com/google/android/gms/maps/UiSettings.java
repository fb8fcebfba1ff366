package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings: holds the flags the app sets. The stand-in map
 * view draws no controls; it only honours the scroll gesture flag when the map is dragged.
 */
public final class UiSettings {
	boolean zoomControls, compass = true, myLocationButton = true;
	boolean zoomGestures = true, scrollGestures = true, tiltGestures = true, rotateGestures = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
	public void setCompassEnabled(boolean enabled) { compass = enabled; }
	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
	public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
	public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
	public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

	public void setAllGesturesEnabled(boolean enabled) {
		zoomGestures = scrollGestures = tiltGestures = rotateGestures = enabled;
	}
}
