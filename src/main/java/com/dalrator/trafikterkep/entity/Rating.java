/*
 * Plain public-field record with ids, int timestamps, a short rating, a comment and a device_id.
 */
package com.dalrator.trafikterkep.entity;

public class Rating {
	public int id;
	public int toba_id;
	public int created;
	public int modified;
	public short rating;
	public String comment;
	public String device_id;
	
}
