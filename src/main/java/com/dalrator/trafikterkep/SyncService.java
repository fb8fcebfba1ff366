package com.dalrator.trafikterkep;

import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Brings the shop data up to date with the service. SYNC_STARTED and SYNC_FINISHED (with the
 * "success" extra) are broadcast to this app only; saved corrections older than a week are dropped
 * first.
 */
public class SyncService extends BackgroundService {
    private static volatile boolean syncing = false;

    public static boolean isSyncingInProgress() {
        return syncing;
    }

    @Override
    protected void run() {
        App app = (App) context.getApplicationContext();
        boolean success = false;
        syncing = true;
        sendBroadcast(new Intent("com.dalrator.trafikterkep.SYNC_STARTED"));
        try {
            Database db = Database.getDatabase(app);
            db.beginWriting();
            try {
                db.clearOutdatedData();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endWriting();
            }

            success = db.sync(app);
            if (success)
                PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_synced", System.currentTimeMillis()).commit();
        } finally {
            // Cleared before SYNC_FINISHED, so receivers see the sync as over.
            syncing = false;
            Intent intent = new Intent("com.dalrator.trafikterkep.SYNC_FINISHED");
            intent.putExtra("success", success);
            sendBroadcast(intent);
        }
    }

    private void sendBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
