/*
 * Unchecked exception holding a numeric code and a message, read back through getErrorMessage.
 */
package com.galrirel.scanner;

public class ProxyRuntimeException extends RuntimeException{
	private int code;
	private String message;
	public ProxyRuntimeException(int code, String message) {
		this.code = code;
		this.message = message;
	}
	public String getErrorMessage() { 
		  return message;
	}
}
