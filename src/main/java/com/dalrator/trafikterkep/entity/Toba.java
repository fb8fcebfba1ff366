/*
 * Holds one place record with per-day opening-hour strings and turns them into an open or closed
 * status for the current moment. getParsedOpeningHours parses the seven strings once into minute
 * intervals and caches them. getOpened calls it first, then fills a caller-supplied OpenedState
 * using the device clock. Because of the cache, changes to the open_* fields after the first parse
 * are not seen.
 */
package com.dalrator.trafikterkep.entity;

import android.util.Log;

import java.util.Calendar;
import java.util.LinkedList;

public class Toba extends RatingStatistics {
	public int id;
	public String name;
	public String description;
	public boolean active;
	public int created;
	public int modified;
	public double lat;
	public double lng;
	public String address;
	public String open_mon;
	public String open_tue;
	public String open_wed;
	public String open_thu;
	public String open_fri;
	public String open_sat;
	public String open_sun;
	
	public static class ParsedOpeningHoursInterval{
		public int from = 0;
		public int to = 0;
		
		/**
		 * A span counts as round-the-clock when it starts at minute 0 and ends at 1439 or 1440, so
		 * both 0-1439 and 0-1440 qualify.
		 */
		public boolean isNonStop(){
			return (this.from == 0 && (this.to == 24*60-1 || this.to == 24*60)); 
		}
	}
	
	public static class ParsedOpeningHours{
		public ParsedOpeningHoursInterval[] intervals;
	}
	
	private ParsedOpeningHours[] parsedOpeningHours;
	
	public ParsedOpeningHours[] getParsedOpeningHours(){
		if (parsedOpeningHours==null){
			String[] days = {open_mon, open_tue, open_wed, open_thu, open_fri, open_sat, open_sun};
			parsedOpeningHours = new ParsedOpeningHours[7];
			for (int d=0; d<7; d++){	
				// Each day string is a comma list of from-to minute pairs, Monday first; for
				// example " 480-720, 780-1020" yields 8:00-12:00 and 13:00-17:00. A null day
				// string throws at split, and a non-numeric bound throws NumberFormatException
				// from parseInt.
				String[] intervals = days[d].split(",");
				LinkedList<ParsedOpeningHoursInterval> tmp = new LinkedList<ParsedOpeningHoursInterval>();
				for (int i=0; i<intervals.length; i++){
					intervals[i] = intervals[i].trim();
					if (!intervals[i].isEmpty()){
						String[] bounds = intervals[i].split("-");
						// A piece without exactly one dash, such as "8" or "1-2-3", is logged and
						// dropped rather than failing the whole day.
						if (bounds.length!=2){
							Log.e("TrafikTerkep", "Invalid opening hours interval: "+intervals[i]);
						}else{
							ParsedOpeningHoursInterval interval = new ParsedOpeningHoursInterval();
							interval.from = Integer.parseInt(bounds[0]);
							interval.to = Integer.parseInt(bounds[1]);
							if (interval.from!=0 || interval.to!=0) // skip empty interval
								tmp.add(interval);
						}
					}
				}
				// Every day gets an array, possibly empty, so getOpened can read intervals.length
				// without null checks.
				parsedOpeningHours[d] = new ParsedOpeningHours();
				parsedOpeningHours[d].intervals = new ParsedOpeningHoursInterval[tmp.size()];
				tmp.toArray(parsedOpeningHours[d].intervals);
			}
		}
		return parsedOpeningHours;
	}
	
	public static final class OpenedState{
		public static final int OPEN = 1;
		public static final int CLOSED = 2;
		public static final int UNKNOWN = 3;
		
		public int day;
		public int state;
		public boolean isNonstop;
		public String closing;
	}
	
	/**
	 * The state is UNKNOWN when no day has any interval; otherwise it is OPEN or CLOSED from
	 * today's intervals. isNonstop is set in every case, and is true only if all seven days hold
	 * exactly one round-the-clock span. In the UNKNOWN case, day and closing keep whatever the
	 * caller's object held.
	 */
	public void getOpened(OpenedState state){
		boolean days_without_hours = true, days_nonstop=true; 
		this.getParsedOpeningHours();
		for (int i=0; i<7; i++){
			ParsedOpeningHours h = this.parsedOpeningHours[i];
			if(h.intervals.length>0) days_without_hours=false;
			if(h.intervals.length!=1 || !h.intervals[0].isNonStop()) days_nonstop=false;
			// Once one day has hours and one day is not non-stop, neither flag can change, so the
			// scan stops early.
			if (!days_without_hours && !days_nonstop) break;
		}
		state.isNonstop = days_nonstop;
		if (days_without_hours){
			state.state = OpenedState.UNKNOWN; 
		}else{
			
			Calendar cl = Calendar.getInstance();
			int tmpday = cl.get(Calendar.DAY_OF_WEEK);
			/**
			 * Note: Sunday is 1.
			 */
			state.day = tmpday;
			
			// index into the Monday-based week
			int dayIndex;
			switch(tmpday){
				case Calendar.SUNDAY: dayIndex = 6; break;
				case Calendar.MONDAY: dayIndex = 0; break;
				case Calendar.TUESDAY: dayIndex = 1; break;
				case Calendar.WEDNESDAY: dayIndex = 2; break;
				case Calendar.THURSDAY: dayIndex = 3; break;
				case Calendar.FRIDAY: dayIndex = 4; break;
				case Calendar.SATURDAY: dayIndex = 5; break; 
				// Unreachable for standard DAY_OF_WEEK values, which run from 1 to 7.
				default: dayIndex = tmpday; break;
			}
			ParsedOpeningHours hours = this.parsedOpeningHours[dayIndex];
			if (hours.intervals.length==0){
				state.closing = "";
				state.state = OpenedState.CLOSED;
			}else{
				Calendar cal = Calendar.getInstance();
				int now = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
				ParsedOpeningHoursInterval act = null;
				for (ParsedOpeningHoursInterval h : hours.intervals){
					// The end minute is exclusive: with 480-720, 11:59 (719) is open and 12:00
					// (720) is closed. A span whose from exceeds its to, such as 1320-120, never
					// matches.
					if (now>=h.from && now<h.to){
						act = h;
						break;
					}
				}
				if (act==null){
					state.state = OpenedState.CLOSED;
					state.closing = "";
				}else{
					state.state = OpenedState.OPEN;
					// Formats the end as H:MM without hour padding: to=1050 gives "17:30", to=545
					// gives "9:05" and to=1440 gives "24:00".
					state.closing = (act.to/60)+":";  
					int cm = act.to%60;
					if (cm<10)
						state.closing += "0"+cm;
					else state.closing += Integer.toString(cm);
					
				}
			}
		}
	}
}
