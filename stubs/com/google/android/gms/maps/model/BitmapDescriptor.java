package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for the Google Maps SDK's BitmapDescriptor: a marker icon taken from a drawable resource. */
public final class BitmapDescriptor {
	private final int resId;
	private Drawable drawable;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	/** The icon, loaded from the resources on first use. */
	public Drawable getDrawable(Context context) {
		if (drawable == null)
			drawable = context.getDrawable(resId);
		return drawable;
	}
}
