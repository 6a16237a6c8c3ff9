// Stand-in for Google Play services' activity recognition entry point (com.google.android.gms.location, called
// under its obfuscated names: a = the API, b = the update requests). Without Play services the client never
// connects, so a request fails.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.f;

public class a_2 {
	public static class Updates {
		// Requests activity updates every interval ms, sent to the intent.
		public void a(f client, long interval, PendingIntent intent) {
			throw new IllegalStateException("Google Play services not connected");
		}

		// Withdraws the requests sent to the intent.
		public void a(f client, PendingIntent intent) {
		}
	}

	public static final Object a = "ActivityRecognition.API";
	public static final Updates b = new Updates();
}
