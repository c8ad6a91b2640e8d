/*
 * Holds an error number and text, both set through setters; until set, errorNumber is 0 and
 * errorString is null.
 */
package com.zalmerix.galritix.api;

public class GalritixAPIError {
	private int errorNumber;
	private String errorString;
	
	public int getErrorNumber() {
		return errorNumber;
	}
	
	public String getErrorString() {
		return errorString;
	}
	
	public void setErrorNumber(int n) {
		errorNumber = n;
	}
	
	public void setErrorString(String s) {
		errorString = s;
	}
}
