package com.google.android.gms.common;

/** Stand-in for Play services' GooglePlayServicesNotAvailableException: thrown when the availability check fails. */
public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(int errorCode) {
	}
}
