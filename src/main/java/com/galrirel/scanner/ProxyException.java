package com.galrirel.scanner;

/**
 * Keeps a code and message; neither is passed to Exception, so getMessage() returns null.
 */
public class ProxyException extends Exception{
	
	private String message = null;
	private int code = 0;

	public ProxyException(int code, String message) {
		this.message = message;
		this.code = code;
	}
}
