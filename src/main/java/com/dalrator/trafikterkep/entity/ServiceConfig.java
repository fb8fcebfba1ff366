/*
 * Holds a single public url string and has no behavior.
 */
package com.dalrator.trafikterkep.entity;

public class ServiceConfig {
	public String url;
}
