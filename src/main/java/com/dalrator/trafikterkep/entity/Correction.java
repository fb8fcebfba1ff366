/*
 * Mutable record carrying an id, an address, coordinates, per-day open-time intervals, an email, a
 * comment and a device_id.
 */
package com.dalrator.trafikterkep.entity;

public class Correction {
	
	public static final class DayOpenTimeInterval{
		public int from = 0;
		public int to = 0;
	}
	
	public static final class DayOpenTime{
		public DayOpenTimeInterval[] intervals;
	}
	
	public int toba_id = 0;
	public String address = null;
	public double lat = 0;
	public double lng = 0;
	public DayOpenTime[] openTimes = null;
	public String email;
	public String comment = "";
	public String device_id;
	
	/**
	 * Creates seven DayOpenTime slots. Their intervals arrays stay null until the caller fills
	 * them.
	 */
	public void initOpenTimes(){
		this.openTimes = new DayOpenTime[7];
		for (int i=0; i<7; i++)
			this.openTimes[i] = new DayOpenTime(); 
	}

}
