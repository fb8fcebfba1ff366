package com.google.android.gms.common;

/** Stand-in for Play services' GooglePlayServicesNotAvailableException: carries the error code. */
public class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
