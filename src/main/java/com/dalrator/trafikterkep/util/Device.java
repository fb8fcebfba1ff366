/*
 * Static helpers that read account, identity, network, screen and process details from Android
 * system services. The identity getters wrap their service calls in a try block and return an
 * empty string when any exception is thrown. All of them except getPhoneNumber also turn a null
 * value into that empty string. getAccountEmail builds on getAccount. The network, screen and
 * process helpers call their services directly and let exceptions reach the caller, and no state
 * is kept between calls.
 */
package com.dalrator.trafikterkep.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.LinkedList;
import java.util.List;

public class Device {

	/**
	 * Returns the name of the account that getAccount picks, or "" when there is none or the
	 * lookup throws.
	 */
	public static String getAccountEmail(Context context) {
		String accountEmail = "";
		try {
			AccountManager am = AccountManager.get(context);
			Account account = getAccount(am);
			if (account != null) {
				accountEmail = account.name;
			} 
		} catch (Exception e) {}
		return accountEmail;
	}
	
	public static Account getAccount(AccountManager accountManager) {
		Account account = null;
		try {
			// Only accounts of type com.google are considered. With several, the first in the
			// array from the manager is used; with none, or on an exception, the result is null.
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length > 0) {
				account = accounts[0];
			}
		} catch (Exception e) {
		}
		return account;
	} 
	
	public static String getAndroidDeviceId(Context context) {
		String devAndroidId = "";
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) devAndroidId = androidId;
		} catch (Exception e) {}
		return devAndroidId;
	}
	
	public static String getDeviceId(Context context) {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String deviceId = tm.getDeviceId();
				if (deviceId != null) id = deviceId;
			}
		}
		catch (Exception e) {}
		
		return id;
	}
	
	public static String getSimSerialNumber(Context context) {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String serialNumber = tm.getSimSerialNumber();
				if (serialNumber != null) id = serialNumber;
			}
		}
		catch (Exception e) {}
		
		return id;
	}
	
	
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The value is passed on as the service returns it, so it may be null; only an
			// exception yields "".
			return tm.getLine1Number();
		} catch (Exception e) {
			return "";
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// This reports only that some active network exists; the network's connected state is not
		// checked.
		return activeNetwork != null;
	}
	
	public static float getScreenSize(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		   act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		   // Pixels divided by dots per inch give each side in inches, and the diagonal follows by
		   // Pythagoras. For example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈
		   // 5.51 inches.
		   float x = dm.widthPixels/dm.xdpi;
		   float y = dm.heightPixels/dm.ydpi;
		   double screenInches = Math.sqrt(x*x+y*y); // Screen size
		   return (float) screenInches;
	}
	
    public static String getProcessNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the name of the first running process with this pid, or "" when no process
        // matches.
        for (RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }
    
	public static List<RunningAppProcessInfo>  getProcessesByName(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procList = new LinkedList<RunningAppProcessInfo>();
        
        // Collects every process whose name equals the given one, in the manager's order; an empty
        // list means none matched.
        for (RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
        	if (appProcess.processName.equals(processName)) {
        		procList.add(appProcess);
        	}
        }
        return procList;
    }
}
