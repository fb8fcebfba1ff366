package com.dalrator.trafikterkep;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the stack trace to "unhandled_exception.txt" in the app's files, where SplashActivity finds
 * it and ErrorReportService sends it on the next start, then passes the exception on.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public UnhandledExceptionHandler(Thread.UncaughtExceptionHandler previousHandler, Context context) {
        this.previousHandler = previousHandler;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            FileOutputStream stream = context.openFileOutput("unhandled_exception.txt", Context.MODE_PRIVATE);
            stream.write(writer.toString().getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, ex);
    }
}
