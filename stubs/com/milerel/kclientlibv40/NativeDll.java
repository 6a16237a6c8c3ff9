// Stand-in for the native library loader (NativeDll) of the device builds. This build loads no
// native library, so no handle is ever taken and none is left to free.
package com.milerel.kclientlibv40;

public class NativeDll {
	public static void FreeLibrary(long handle) {
	}
}
