/*
 * Pairs an id with a float average; getRatingInt rounds half up, so 3.5 becomes 4.
 */
package com.dalrator.trafikterkep.entity;

public class RatingAvg {
	public int id; 
	public float avg; 
	
	public int getRatingInt(){
		return Math.round(avg);
	}
}
