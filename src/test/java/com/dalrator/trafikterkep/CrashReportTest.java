/*
 * Checks crash reporting across two starts. An exception escaping a plain thread must leave
 * unhandled_exception.txt in the files directory. A later SplashActivity start must then post its
 * text and the short app name to the error-report path and delete the file.
 */
package com.dalrator.trafikterkep;

import android.content.Intent;

import com.dalrator.trafikterkep.activity.SplashActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An uncaught exception is saved and sent to the service on the next start. */
public class CrashReportTest extends AppTestBase {

    @Test
    public void crashIsSavedAndSentOnNextStart() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crashing.start();
        // The JVM runs the uncaught-exception handler on the dying thread, so once join returns
        // the saved file must already exist.
        crashing.join();
        File saved = new File(app.getFilesDir(), "unhandled_exception.txt");
        assertTrue(saved.exists());

        start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(settle(() -> service.received.containsKey("/api/error_report.php") && !saved.exists(), 10000));
        JsonObject report = service.received.get("/api/error_report.php").get(0);
        assertTrue(report.get("report").getAsString().startsWith("java.lang.IllegalStateException: crash for the report"));
        assertEquals(app.getString(R.string.app_name_short), report.get("appname").getAsString());
    }
}
