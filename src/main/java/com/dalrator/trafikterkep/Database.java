/*
 * Keeps the app's local database as one shared instance and serves the map, search and feedback
 * screens from it. sync() reads the last Toba sync mark, downloads the changed Toba objects,
 * writes them in batches of up to 10, each in one transaction under the write lock, and then
 * stores the highest modified value seen as the new mark. getShops() and searchShop() read Toba
 * rows by area or by address text. Saved corrections are stored as JSON, and each insert, update
 * or delete of them sends BROADCAST_SAVED_FEEDBACK_CHANGE to the app's own package.
 */
package com.dalrator.trafikterkep;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.RatingStatistics;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.Cancellable;
import com.dalrator.trafikterkep.util.HttpObjectServices;
import com.dalrator.trafikterkep.util.ObjectStorage;
import com.dalrator.trafikterkep.util.Util;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Database extends ObjectStorage {
    /**
     * Broadcast action sent after each change to saved corrections. It is limited to this app's
     * package, so other apps do not receive it.
     */
    public static final String BROADCAST_SAVED_FEEDBACK_CHANGE = "com.dalrator.trafikterkep.BROADCAST_SAVED_FEEDBACK_CHANGE";

    //variables
    private static Database singleton;
    /**
     * Guards creation and opening of the singleton, so two threads never open the database twice.
     */
    private static Object singletonLock = new Object();
    /**
     * Application context passed in by getDatabase(); it is used to send the broadcasts.
     */
    private Context context;

    //constructors
    protected Database(final Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, creating and opening it on first use with the database name
     * taken from resources.
     */
    public static Database getDatabase(final ContextWrapper context) {
        synchronized (singletonLock) {
            if (singleton == null) {
                singleton = new Database(context.getApplicationContext());
                // If opening fails, the error is only printed. The unopened instance is still
                // returned but not kept, so the next call tries to open the database again.
                try {
                    singleton.open(context, context.getResources().getString(R.string.database_name));
                } catch (Exception e) {
                    e.printStackTrace();
                    Database unopened = singleton;
                    singleton = null;
                    return unopened;
                }
            }
        }
        return singleton;
    }

    //other functions
    @Override
    protected int getSupportedDbVersion() {
        // Highest schema version the upgrade steps below handle; case 4 is the last step.
        return 4;
    }

    @Override
    protected void upgradeDbToVersion(final int version) {
        // Each case upgrades the schema to the version given, and a version with no case changes
        // nothing. Case 2 copies the SavedCorrection table structure from the attached "assets"
        // schema. Case 3 adds a description column and fills in the non-empty descriptions from
        // assets.Toba by id. Case 4 sets the Toba sync mark to 0 so the next sync downloads
        // everything again, rebuilds Toba from assets and clears saved corrections.
        switch (version) {
            case 2:
                copyDataStructure("SavedCorrection", "assets", "main");
                break;
            case 3:
                getDatabase().execSQL("ALTER TABLE  Toba ADD COLUMN description TEXT");
                Cursor c = getDatabase().rawQuery("SELECT id, description FROM assets.Toba WHERE description NOT NULL AND description != ''", null);
                // If the query finds no rows, the cursor is already after the last row and the
                // loop does not run.
                c.moveToFirst();
                ContentValues cv = new ContentValues();
                while (!c.isAfterLast()) {
                    cv.clear();
                    cv.put("description", c.getString(1));
                    getDatabase().update("Toba", cv, "id = ?", new String[]{Integer.toString(c.getInt(0))});
                    c.moveToNext();
                }
                c.close();
                break;
            case 4:
                getDatabase().execSQL("UPDATE SyncInfo SET modified_max = 0 WHERE table_name = 'Toba'");
                getDatabase().execSQL("DROP TABLE Toba");
                getDatabase().execSQL("DELETE FROM SavedCorrection");
                copyDataStructure("Toba", "assets", "main");
                copyTableContent("Toba", "assets", "main");
                break;
        }
    }

    public boolean sync(final App app) {
        boolean result = false;
        HttpServices httpServices = app.getHttpServices();
        HttpObjectServices.ObjectIterator it = null;
        try {
            beginReading();
            // The read lock is held only while the mark is read and is released before the network
            // download starts.
            int syncData = getSyncData("Toba");
            endReading();

            int updatedTobaCount = 0;
            //download tobas
            it = httpServices.trafikSync(syncData);
            List<Toba> newTobas = new LinkedList<Toba>();
            // Each pass of the outer loop collects up to 10 non-null objects and then writes them
            // in one transaction. The inner loop breaks at 10 and leaves the rest for the next
            // pass, so 23 objects are written as batches of 10, 10 and 3.
            while (it.hasNext()) {
                //download new tobas
                newTobas.clear();
                while (it.hasNext()) {
                    Toba toba = (Toba) it.next();
                    if (toba == null)
                        continue;
                    ++updatedTobaCount;
                    //update sync date
                    if (toba.modified > syncData)
                        syncData = toba.modified;
                    newTobas.add(toba);
                    if (newTobas.size() == 10)
                        break;
                }

                beginWriting();
                beginTransaction();
                //insert tobas
                for (Toba toba : newTobas) {
                    // Inactive objects are deleted locally. Active ones with modified 0 are stored
                    // with modified set to created, so the stored value is never 0.
                    if (toba.active) {
                        if (toba.modified != 0)
                            insertOrUpdateObject(toba);
                        else {
                            toba.modified = toba.created;
                            insertOrUpdateObject(toba);
                        }
                    } else
                        deleteObject(toba.id, "Toba");
                }
                commitTransaction();
                endWriting();
                // Lets other threads run between batches of writes.
                Thread.yield();
            }
            it.close();

            beginWriting();
            // The new mark is saved only after every batch has been written. After an exception
            // the mark stays unchanged, so the next sync asks again from the old mark, and batches
            // already committed are rewritten by insertOrUpdateObject.
            setSyncData("Toba", syncData);
            endWriting();

            result = true;
            Log.i("TrafikTerkep", "updated/new tobas: " + updatedTobaCount);
        } catch (Exception e) {
            e.printStackTrace();
            // Releases what a failed step still holds: the download and a batch's transaction
            // with its write lock.
            if (it != null) try {
                it.close();
            } catch (Exception e1) {
            }
            // Closes only the transaction and write lock opened for a batch; endWriting() pairs
            // with beginWriting() at the start of the batch.
            if (getDatabase().inTransaction()) {
                rollbackTransaction();
                endWriting();
            }
        }
        System.gc();
        return result;
    }

    public void clearOutdatedData() {
        long today = System.currentTimeMillis();
        // one week in milliseconds
        getDatabase().execSQL("DELETE FROM SavedCorrection WHERE (" + today + " - modified) > 604800000");
    }

    public List<Toba> getShops(double lat1, double lng1, double lat2, double lng2, final String[] visibleColumns, int shopCount, final Cancellable cancellable) {
        // The swaps make lat2/lng2 the smaller bound, because BETWEEN needs the lower value first.
        if (lat2 > lat1) {
            double temp = lat1;
            lat1 = lat2;
            lat2 = temp;
        }
        if (lng2 > lng1) {
            double temp = lng1;
            lng1 = lng2;
            lng2 = temp;
        }

        String whereClause = "(lng BETWEEN ? AND ?) AND (lat BETWEEN ? AND ?) AND active > 0";
        // The parameter order matches the clause: lng low, lng high, lat low, lat high. For
        // example, lat1=47.4 and lat2=47.6 are swapped, which gives BETWEEN 47.4 AND 47.6.
        String[] params = new String[]{Double.toString(lng2), Double.toString(lng1), Double.toString(lat2), Double.toString(lat1)};

        List<Toba> result = new LinkedList<Toba>();
        // Returns a random subset of active rows in the box, capped at shopCount. A null iterator
        // gives an empty list. Cancelling or an exception ends the loop early and returns what was
        // read so far.
        TableIterator it = getObjectsIterator("Toba", Toba.class, visibleColumns, whereClause, params, "ORDER BY RANDOM() LIMIT " + shopCount, cancellable);
        if (it != null) {
            try {
                while (it.hasNext() && (cancellable == null || !cancellable.isCancelled())) {
                    Toba toba = new Toba();
                    it.next(toba);
                    result.add(toba);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            it.close();
        }
        return result;
    }

    /**
     * Scans the address of every Toba row, normalizes it the same way as the query, and loads the
     * full object by id for each substring match. A cancel before or during the scan returns the
     * matches found so far.
     */
    public List<Toba> searchShop(final String text, final Cancellable cancellable) {
        String correctAddress = normalizeAddress(text);
        if (correctAddress.contains(" street"))
            correctAddress = correctAddress.replaceAll(" street", " utca");
        List<Toba> result = new LinkedList<Toba>();
        Cursor c = getDatabase().rawQuery("SELECT id, address FROM Toba", null);
        if (cancellable == null || !cancellable.isCancelled()) {
            c.moveToFirst();
            while (!c.isAfterLast() && (cancellable == null || !cancellable.isCancelled())) {
                String address = normalizeAddress(c.getString(1));
                if (address.contains(correctAddress)) {
                    int id = c.getInt(0);
                    Toba toba = new Toba();
                    getObjectById(id, toba);
                    result.add(toba);
                }
                c.moveToNext();
            }
        }
        c.close();
        return result;
    }

    /**
     * Returns null when no row has this id.
     */
    public Toba tobaById(int id) {
        Toba result = new Toba();
        if (!getObjectById(id, result))
            return null;
        else
            return result;
    }

    /**
     * Overwrites only the five rating count columns of row id; if no row has that id, nothing
     * changes.
     */
    public void updateRatingStatistics(int id, final RatingStatistics statistics) {
        ContentValues values = new ContentValues();
        values.put("rating1", statistics.rating1);
        values.put("rating2", statistics.rating2);
        values.put("rating3", statistics.rating3);
        values.put("rating4", statistics.rating4);
        values.put("rating5", statistics.rating5);
        getDatabase().update("Toba", values, "id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Returns 0 when SyncInfo has no row for objectName, so the first sync asks for everything.
     */
    private int getSyncData(final String objectName) {
        int result = 0;
        Cursor c = getDatabase().rawQuery("SELECT modified_max FROM SyncInfo WHERE table_name=?", new String[]{objectName});
        c.moveToFirst();
        if (!c.isAfterLast())
            result = c.getInt(0);
        c.close();
        return result;
    }

    /**
     * Upsert: inserts the SyncInfo row when none exists for objectName and updates it otherwise.
     */
    private void setSyncData(final String objectName, int modified_max) {
        int objCount = getRowCount("SyncInfo", "table_name=?", new String[]{objectName});
        ContentValues values = new ContentValues();
        values.put("table_name", objectName);
        values.put("modified_max", modified_max);
        if (objCount == 0)
            getDatabase().insert("SyncInfo", null, values);
        else
            getDatabase().update("SyncInfo", values, "table_name=?", new String[]{objectName});
    }

    private static String normalizeAddress(String text) {
        // Trims the text, passes it through Util.ekezetNelkul and lowercases it with the default
        // locale.
        String result = Util.ekezetNelkul(text.trim()).toLowerCase(Locale.getDefault());
        // Repeats until no pair remains, because one pass can leave a pair behind: three spaces
        // become two after the first pass and one after the second.
        while (result.contains("  "))
            result = result.replaceAll("  ", " ");
        while (result.contains(",,"))
            result = result.replaceAll(",,", ",");
        while (result.contains(".."))
            result = result.replace("..", ".");
        // Turns " u." into " utca" in both the query and the stored addresses, so "Kossuth u. 3"
        // and "kossuth utca 3" both normalize to "kossuth utca 3" and match.
        if (result.contains(" u."))
            result = result.replace(" u.", " utca");
        return result;
    }

    //saved corrections
    public void insertCorrection(final Correction correction) {
        SavedCorrection savedCorrection = new SavedCorrection();
        // The correction is stored as Gson JSON. The current time goes into modified, which
        // clearOutdatedData() uses to expire it and getCorrections() uses to sort it.
        savedCorrection.correction = new Gson().toJson(correction);
        savedCorrection.modified = System.currentTimeMillis();
        insertObject(savedCorrection, true);

        Intent intent = new Intent(BROADCAST_SAVED_FEEDBACK_CHANGE);
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    public void updateCorrection(int id, final Correction correction) {
        SavedCorrection savedCorrection = new SavedCorrection();
        savedCorrection.id = id;
        savedCorrection.correction = new Gson().toJson(correction);
        savedCorrection.modified = System.currentTimeMillis();
        // A failed update is only printed, and the broadcast is still sent.
        try {
            updateObject(savedCorrection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(BROADCAST_SAVED_FEEDBACK_CHANGE);
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    public void deleteCorrection(int id) {
        try {
            deleteObject(id, "SavedCorrection");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(BROADCAST_SAVED_FEEDBACK_CHANGE);
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    public void deleteCorrections() {
        // Deletes every saved correction.
        getDatabase().delete("SavedCorrection", null, null);

        Intent intent = new Intent(BROADCAST_SAVED_FEEDBACK_CHANGE);
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }

    public int getCorrectionCount() {
        return getRowCount("SavedCorrection", null, null);
    }

    public List<SavedCorrection> getCorrections() {
        // Oldest first, by modified time.
        return (List<SavedCorrection>) getObjects(SavedCorrection.class, null, null, "ORDER BY modified");
    }
}
