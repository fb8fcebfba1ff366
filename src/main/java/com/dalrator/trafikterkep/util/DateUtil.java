/*
 * Formats a Date as Hungarian-style text with an optional date part, an optional time part, or
 * both.
 */
package com.dalrator.trafikterkep.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String formatDate(Date date, boolean date_day, boolean date_time, boolean textmonth){
		final String[] months = {"január", "február", "március", "április", "május", "június", "július", "augusztus", "szeptember", "október", "november", "december"};
		String datestr = "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.MONTH is zero-based, so it indexes months directly, while the numeric form adds
		// one and a trailing dot.
		String month = (textmonth) ? months[c.get(Calendar.MONTH)] : (c.get(Calendar.MONTH) + 1) + "."; 
		if (date_day) datestr = c.get(Calendar.YEAR)+". "+month+" "+c.get(Calendar.DATE)+"."; 
		if (date_time){
			if (datestr.length()>0) datestr+="  ";
			// Hours are not padded but minutes and seconds are, as in 9:05:07. The parts are
			// joined by two spaces; with both flags false the result is empty.
			datestr += c.get(Calendar.HOUR_OF_DAY)
					+ ":" + (Integer.toString(c.get(Calendar.MINUTE)).length()==1?"0":"")+c.get(Calendar.MINUTE)
					+ ":" + (Integer.toString(c.get(Calendar.SECOND)).length()==1?"0":"")+c.get(Calendar.SECOND);
		}
		return datestr;		
	}
	
}
