// Stand-in for android.support.v4.content.LocalBroadcastManager of the old support library (called under its
// obfuscated member names): a(intent) sends the broadcast to this app's own receivers only.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcastManager {
	private final Context context;

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static LocalBroadcastManager getInstance(Context context) {
		return new LocalBroadcastManager(context.getApplicationContext());
	}

	// Sends the broadcast.
	public boolean a(Intent intent) {
		context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
		return true;
	}
}
