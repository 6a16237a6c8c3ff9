// Stand-in for the old support library's multidex installer (android.support.multidex, obfuscated a_2):
// a(context) installs the secondary dex files, which Android 5 and later already load, so there is nothing to do.
package android.support.c;

import android.content.Context;

public class a_2 {
	public static void a(Context context) {
	}
}
