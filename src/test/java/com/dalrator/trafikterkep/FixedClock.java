package com.dalrator.trafikterkep;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Sets the local date and time that the app reads through Calendar.getInstance() (on the test's thread). */
final class FixedClock implements AutoCloseable {
    private final MockedStatic<Calendar> mock = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS);
    private Calendar now;

    FixedClock() {
        mock.when(Calendar::getInstance).thenAnswer(i -> now.clone());
    }

    /** month 1-12 */
    FixedClock at(int year, int month, int day, int hour, int minute) {
        now = new GregorianCalendar(year, month - 1, day, hour, minute);
        return this;
    }

    @Override
    public void close() {
        mock.close();
    }
}
