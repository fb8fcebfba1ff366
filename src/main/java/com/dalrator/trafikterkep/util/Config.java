/*
 * Two public string constants, reachable from any class without an instance.
 */
package com.dalrator.trafikterkep.util;

public class Config {
	
	public static final String settingsTable = "Settings_key_value";

	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	
}
