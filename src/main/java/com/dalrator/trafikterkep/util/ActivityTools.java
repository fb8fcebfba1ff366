/*
 * Static helpers for switching screens and showing one-button alert dialogs. Each
 * navigateToActivity starts the target and then finishes the calling activity, so the caller drops
 * off the back stack. The variants differ only in the transition animation and in passing extras.
 */
package com.dalrator.trafikterkep.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class ActivityTools {

	public static void navigateToActivity(Activity from, Class<?> to) {
		Intent i = new Intent(from.getBaseContext(), to);
		// CLEAR_TOP closes any activities above an existing instance of the target in the task, so
		// returning to an earlier screen does not stack duplicates.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(i);
		from.finish();
	}

	public static void navigateToActivity(Activity from, Class<?> to, int enterAnimResourceId, int exitAnimResourceId) {
		Intent i = new Intent(from.getBaseContext(), to);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(i);
		// Called right after startActivity, so the given enter and exit animations replace the
		// default transition.
		from.overridePendingTransition(enterAnimResourceId, exitAnimResourceId);
		from.finish();
	}

	public static void navigateToActivity(Activity from, Class<?> to, Bundle extras, int enterAnimResourceId, int exitAnimResourceId) {
		Intent i = new Intent(from.getBaseContext(), to);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtras(extras);
		from.startActivity(i);
		// A negative enter id keeps the default transition.
		if (enterAnimResourceId>=0) from.overridePendingTransition(enterAnimResourceId, exitAnimResourceId);
		from.finish();
	}

	public static void showPopUp(String title, String message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The listener does nothing, so pressing the button only dismisses the dialog.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		// Showing a dialog on a finishing activity would fail, so it is skipped. Any exception
		// from show() is swallowed.
		if (!activity.isFinishing()) {
			try {
				alertDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same as showPopUp, but with a caller-chosen button label.
	 */
	public static void showPopUpDialog(String title, String message, String yes, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		if (!activity.isFinishing()) {
			try {
				alertDialog.show();
			} catch (Exception e) {
			}
		}
	}

}
