/*
 * Decides whether today, per the device's default calendar and time zone, is a public holiday, and
 * shows a popup about it once. isTodayHoliday checks fixed yearly days first, then per-year tables
 * for the Easter and Pentecost days, which move from year to year. showHolidayDialog keeps a flag
 * on the App object so the popup appears only while that flag is unset.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;

import com.dalrator.trafikterkep.util.ActivityTools;

import java.util.Calendar;

public class Holiday {

  public static boolean isTodayHoliday() {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, so adding 1 makes January 1; DAY_OF_MONTH already starts at 1.
    short month = (short) (calendar.get(Calendar.MONTH) + 1);
    short day = (short) calendar.get(Calendar.DAY_OF_MONTH);

    // FIXED
    if (month == 1 && day == 1) return true;
    if (month == 3 && day == 15) return true;
    if (month == 5 && day == 1) return true;
    if (month == 8 && day == 20) return true;
    if (month == 10 && day == 23) return true;
    if (month == 11 && day == 1) return true;
    // A three-day range: 24, 25 and 26 all match, so the 25th of month 12 returns true while the
    // 27th falls through.
    if (month == 12 && (day >= 24 && day <= 26)) return true;

    // EASTER
    switch (year) {
      case 2023:
        if (month == 4 && day == 7) return true;
        if (month == 4 && day == 9) return true;
        if (month == 4 && day == 10) return true;
        break;
      case 2024:
        if (month == 3 && day == 29) return true;
        if (month == 3 && day == 31) return true;
        if (month == 4 && day == 1) return true;
        break;
      case 2025:
        if (month == 4 && day == 18) return true;
        if (month == 4 && day == 20) return true;
        if (month == 4 && day == 21) return true;
        break;
      case 2026:
        if (month == 4 && day == 3) return true;
        if (month == 4 && day == 5) return true;
        if (month == 4 && day == 6) return true;
        break;
      case 2027:
        if (month == 3 && day == 26) return true;
        if (month == 3 && day == 28) return true;
        if (month == 3 && day == 29) return true;
        break;
      case 2028:
        if (month == 4 && day == 14) return true;
        if (month == 4 && day == 16) return true;
        if (month == 4 && day == 17) return true;
        break;
      case 2029:
        if (month == 3 && day == 30) return true;
        if (month == 4 && day == 1) return true;
        if (month == 4 && day == 2) return true;
        break;
      case 2030:
        if (month == 4 && day == 19) return true;
        if (month == 4 && day == 21) return true;
        if (month == 4 && day == 22) return true;
        break;
      case 2031:
        if (month == 4 && day == 11) return true;
        if (month == 4 && day == 13) return true;
        if (month == 4 && day == 14) return true;
        break;
      case 2032:
        if (month == 3 && day == 26) return true;
        if (month == 3 && day == 28) return true;
        if (month == 3 && day == 29) return true;
        break;
    }

    // PENTECOST
    switch (year) {
      case 2023:
        if (month == 5 && day == 28) return true;
        if (month == 5 && day == 29) return true;
        break;
      case 2024:
        if (month == 5 && day == 19) return true;
        if (month == 5 && day == 20) return true;
        break;
      case 2025:
        if (month == 6 && day == 8) return true;
        if (month == 6 && day == 9) return true;
        break;
      case 2026:
        if (month == 5 && day == 24) return true;
        if (month == 5 && day == 25) return true;
        break;
      case 2027:
        if (month == 5 && day == 16) return true;
        if (month == 5 && day == 17) return true;
        break;
      case 2028:
        if (month == 6 && day == 4) return true;
        if (month == 6 && day == 5) return true;
        break;
      case 2029:
        if (month == 5 && day == 20) return true;
        if (month == 5 && day == 21) return true;
        break;
      case 2030:
        if (month == 6 && day == 9) return true;
        if (month == 6 && day == 10) return true;
        break;
      case 2031:
        if (month == 6 && day == 1) return true;
        if (month == 6 && day == 2) return true;
        break;
      case 2032:
        if (month == 5 && day == 16) return true;
        if (month == 5 && day == 17) return true;
        break;
    }
    // Reached only when no fixed or listed movable day matched.
    return false;
  }

  public static void showHolidayDialog(Activity activity) {
    App app = (App)activity.getApplication();
    // The flag is checked first and set before the popup, so later calls on the same App show
    // nothing even on a holiday.
    if (!app.holidayDialogShowed && Holiday.isTodayHoliday()) {
      app.holidayDialogShowed = true;
      ActivityTools.showPopUp(activity.getString(R.string.pop_tit_feast_day),
        activity.getString(R.string.pop_msg_feast_day), activity);
    }
  }
}
