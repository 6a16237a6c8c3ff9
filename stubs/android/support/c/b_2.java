// Stand-in for the old support library's multidex Application base (android.support.multidex, called under its
// obfuscated name b_2). On Android 5 and later the runtime loads every dex file itself, so it adds nothing.
package android.support.c;

import android.app.Application;

public class b_2 extends Application {
}
