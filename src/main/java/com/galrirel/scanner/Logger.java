/*
 * Log hook for the package; its empty body makes each call a no-op.
 */
package com.galrirel.scanner;

class Logger {

	public static void log(String tag, String string) {
	}

}
