/*
 * Five public int counters, rating1 to rating5, inherited by Toba.
 */
package com.dalrator.trafikterkep.entity;

public class RatingStatistics {
	public int rating1;
	public int rating2;
	public int rating3;
	public int rating4;
	public int rating5;
}
