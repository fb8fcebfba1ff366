/*
 * Holds an id, a correction stored as one string, and a long modified value.
 */
package com.dalrator.trafikterkep.entity;

public class SavedCorrection {
	public int id;
	public String correction;
	public long modified;
}
