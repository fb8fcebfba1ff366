package com.dalrator.trafikterkep;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests of the home screens. A granted location permission is announced to
 * LocationHelper, a refused one shows a dialog that can ask again.
 */
public class Permissions {
    private static final int REQUEST_CODE = 1;

    public static String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Asks only for the permissions not granted yet; nothing happens when all are granted.
     */
    public static void checkPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions)
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, not refused.
        if (requestCode != REQUEST_CODE || grantResults.length == 0) return;

        // Either location permission is enough (coarse alone gives network positioning).
        boolean granted = false;
        for (int i = 0; i < grantResults.length; i++)
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted = true;

        if (granted) {
            // LocationHelper restarts positioning on this broadcast.
            Intent intent = new Intent("BROADCAST_PERMISSION_LOCATION_GRANTED");
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        } else if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.pop_tit_permission_denied)
                    .setMessage(R.string.pop_msg_location_permission_denied)
                    .setPositiveButton(R.string.pop_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions(activity, getRequiredPermissions());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
