package com.galrirel.scanner;

/**
 * Keeps a code and message; the message is passed to Exception, so getMessage() returns it.
 */
public class ProxyException extends Exception{
	
	private String message = null;
	private int code = 0;

	public ProxyException(int code, String message) {
		super(message);
		this.message = message;
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
