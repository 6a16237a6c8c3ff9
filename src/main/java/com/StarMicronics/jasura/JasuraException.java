package com.StarMicronics.jasura;

/**
 * Thrown when the printer or the barcode reader refuses a request or fails to carry it out.
 */
public class JasuraException extends Exception {
	public JasuraException(String message) {
		super(message);
	}
}
