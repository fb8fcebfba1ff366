package com.google.android.gms.maps;

/** Stand-in for the Google Maps SDK's OnMapsSdkInitializedCallback: told which renderer is used. */
public interface OnMapsSdkInitializedCallback {
	void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
