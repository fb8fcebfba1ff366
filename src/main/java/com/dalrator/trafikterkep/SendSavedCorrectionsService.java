/*
 * Sends the corrections stored in the local database to the service, one by one, and deletes a row
 * only once its send has gone through.
 */
package com.dalrator.trafikterkep;

import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.google.gson.Gson;

import java.util.List;

/**
 * Sends every saved correction; each one is deleted only after it was sent, the rest stay for a
 * later try.
 */
public class SendSavedCorrectionsService extends BackgroundService {
    @Override
    protected void run() {
        App app = (App) context.getApplicationContext();
        Database db = Database.getDatabase(app);
        List<SavedCorrection> corrections;
        // The list is read in one read section that ends before any network call, so the lock is
        // not held while sending.
        db.beginReading();
        try {
            corrections = db.getCorrections();
        } finally {
            db.endReading();
        }

        HttpServices s = new HttpServices(app);
        Gson g = new Gson();
        for (SavedCorrection c : corrections) {
            try {
                s.sendCorrection(g.fromJson(c.correction, Correction.class));
                // Reached only when sendCorrection did not throw.
                db.beginWriting();
                try {
                    db.deleteCorrection(c.id);
                } finally {
                    db.endWriting();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
