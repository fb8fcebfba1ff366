package com.google.android.gms.maps;

import android.location.Location;

/** Stand-in for the Google Maps SDK's LocationSource: feeds fixes to the map's my-location layer. */
public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
