package com.dalrator.trafikterkep.util;

import android.content.Context;

public class AppInfo {

	/**
	 * The version name from the manifest, or "" when it can't be read.
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
