/*
 * Checks the database's sync and upkeep rules against the test service: a full sync stores only
 * active shops, a later sync fetches only shops changed above the stored high-water mark and
 * deletes those turned inactive, saved corrections older than a week are cleared, and an old
 * version-1 file is upgraded on open. Tests that need a fresh open use reopenedDatabase, which
 * drops the singleton so the next getDatabase call opens the file again.
 */
package com.dalrator.trafikterkep;

import android.database.sqlite.SQLiteDatabase;

import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sync's batches, deletes and high-water mark, old saved corrections, and database upgrades. */
public class SyncRulesTest extends AppTestBase {

    /** The database as the app opens it, after the services the app started at creation are done. */
    private Database reopenedDatabase() throws Exception {
        // Waiting until BackgroundService lists no running service keeps the close below from
        // cutting off a sync the app started.
        Map<?, ?> running = (Map<?, ?>) get(BackgroundService.class, "runningServices");
        assertTrue(settle(running::isEmpty, 10000));
        Database.getDatabase(app).close();
        set(Database.class, "singleton", null);
        // With singleton cleared by reflection, getDatabase opens the file anew and runs its
        // open-time code.
        return Database.getDatabase(app);
    }

    @Test
    public void syncWritesBatchesDeletesInactiveAndFollowsHighWaterMark() throws Exception {
        Map<Integer, JsonObject> original = new TreeMap<>();
        // Deep copies are kept because the test edits the shared service's shop objects; the
        // finally block puts them back for the other tests.
        service.shops.forEach((id, s) -> original.put(id, s.deepCopy()));
        try {
            Database db = syncedDatabase(); // 12 shops: batches of 10 and 2
            // Shop 5 is inactive at the service, so it is the only one of the 12 not stored.
            for (int id = 1; id <= 12; id++)
                assertEquals("shop " + id, id != 5, db.tobaById(id) != null);

            int mark = 1735000000; // the highest modified at the service (shop 5)
            service.shops.get(3).addProperty("name", "Blaha Trafik");
            // Only changes whose modified lies above the mark are sent again: shop 3 at mark + 1
            // and shop 1 at mark + 2.
            service.shops.get(3).addProperty("modified", mark + 1);
            service.shops.get(1).addProperty("active", false);
            service.shops.get(1).addProperty("modified", mark + 2);
            service.shops.get(2).addProperty("name", "below the mark"); // not modified: not sent again
            JsonObject added = service.shops.get(4).deepCopy();
            added.addProperty("id", 13);
            // The new shop has modified 0 but created at mark + 3; the last check shows the stored
            // modified then takes the created value.
            added.addProperty("modified", 0);
            added.addProperty("created", mark + 3);
            service.shops.put(13, added);
            assertTrue(db.sync(app));

            assertEquals("Blaha Trafik", db.tobaById(3).name);
            // Shop 1 turned inactive above the mark, so the sync deletes its row instead of
            // updating it.
            assertNull(db.tobaById(1));
            assertEquals("Oktogon Non-stop Trafik", db.tobaById(2).name);
            assertEquals(mark + 3, db.tobaById(13).modified);
        } finally {
            service.shops.clear();
            service.shops.putAll(original);
        }
    }

    @Test
    public void savedCorrectionsOlderThanAWeekAreDropped() throws Exception {
        Database db = reopenedDatabase();
        db.insertCorrection(new Correction());
        db.insertCorrection(new Correction());
        List<SavedCorrection> saved = db.getCorrections();
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        // Ages are set in milliseconds before now, 8 days for the first correction and 6 for the
        // second, so only the first is past the week and is cleared.
        db.getDatabase().execSQL("UPDATE SavedCorrection SET modified = ? WHERE id = ?", new Object[]{now - 8 * day, saved.get(0).id});
        db.getDatabase().execSQL("UPDATE SavedCorrection SET modified = ? WHERE id = ?", new Object[]{now - 6 * day, saved.get(1).id});
        db.clearOutdatedData();
        assertEquals(1, db.getCorrectionCount());
        assertEquals(saved.get(1).id, db.getCorrections().get(0).id);
    }

    @Test
    public void oldDatabaseIsUpgradedAndCurrentOneOpensAsIs() throws Exception {
        reopenedDatabase().close();
        set(Database.class, "singleton", null);
        File file = app.getDatabasePath(app.getString(R.string.database_name));
        assertTrue(SQLiteDatabase.deleteDatabase(file));
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds a version-1 file by hand: metadata holds _dbVersion 1, SyncInfo holds a mark of
        // 1800000000, above the service's modified values such as 1735000000, and Toba holds shop
        // 99.
        old.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO metadata VALUES ('_dbVersion', '1')");
        old.execSQL("CREATE TABLE Settings (key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("CREATE TABLE SyncInfo (table_name TEXT PRIMARY KEY, modified_max INTEGER)");
        old.execSQL("INSERT INTO SyncInfo VALUES ('Toba', 1800000000)");
        old.execSQL("CREATE TABLE Toba (id INTEGER PRIMARY KEY, name TEXT, active INTEGER, created INTEGER, modified INTEGER,"
                + " lat REAL, lng REAL, address TEXT)");
        old.execSQL("INSERT INTO Toba (id, name, active) VALUES (99, 'old shop', 1)");
        old.close();

        Database db = Database.getDatabase(app); // steps 2, 3 and 4
        // A count of 0 shows the corrections table exists after the upgrade; the lookup below
        // shows the old shops were dropped.
        assertEquals(0, db.getCorrectionCount());
        assertNull(db.tobaById(99));
        assertTrue(db.sync(app)); // the mark was reset, so every shop comes again
        assertEquals("Blaha Dohánybolt", db.tobaById(3).name);

        db = reopenedDatabase(); // at version 4 now: no step drops the synced shops
        assertNotNull(db.tobaById(3));
    }
}
