/*
 * Plain holder of an address string with lat and lng doubles.
 */
package com.dalrator.trafikterkep.entity;

public class Address {
	public String address;
	public double lat, lng;

}
