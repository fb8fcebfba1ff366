/*
 * Reads a crash stack trace saved in the app-private file unhandled_exception.txt and sends it
 * with HttpServices.sendErrorReport(). The file is deleted only after a successful send, so a
 * failed send leaves it for a later run. A missing file makes openFileInput throw, and that
 * exception is only printed.
 */
package com.dalrator.trafikterkep;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ErrorReportService extends BackgroundService {
    @Override
    protected void run() {
        App app = (App)context.getApplicationContext();
        try {
            FileInputStream stream = context.openFileInput("unhandled_exception.txt");
            String stackTrace = readFileAsString(stream).trim();
            stream.close();
            // A file that is empty or holds only whitespace is neither sent nor deleted.
            if (stackTrace.length() > 0) {
                try {
                    HttpServices httpServices = new HttpServices(app);
                    httpServices.sendErrorReport(stackTrace);
                    context.deleteFile("unhandled_exception.txt");
                } catch (Exception e) {
                    Log.i(context.getResources().getString(R.string.app_name_short), "Could not send error report");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the whole stream in chunks of 1024 chars with the platform's default charset,
     * appending only the numRead chars each read returns.
     */
    private static String readFileAsString(InputStream stream) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        return fileData.toString();
    }
}
