package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Mobile Ads' AdSize: the banner sizes the app asks for (the stand-in view shows no ad). */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	public AdSize(int width, int height) {
	}

	/** An anchored banner as wide as asked, 50 dp high. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}
}
