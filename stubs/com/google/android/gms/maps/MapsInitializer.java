package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Google Maps SDK's MapsInitializer: the stand-in map always works, so
 * initialisation succeeds and reports the requested renderer.
 */
public final class MapsInitializer {
	public enum Renderer { LATEST, LEGACY }

	private MapsInitializer() {
	}

	public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
		if (callback != null)
			callback.onMapsSdkInitialized(renderer);
		return ConnectionResult.SUCCESS;
	}
}
