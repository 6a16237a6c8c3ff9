// Stand-in for Google Play services' activity recognition entry point (com.google.android.gms.location, called
// under its obfuscated names: a = the API, b = the update requests). A request keeps its PendingIntent
// (b.intent), to which a run sends ActivityRecognitionResult's extras; withdrawing it drops it.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.f;

public class a_2 {
	public static class Updates {
		// The intent the updates go to, null when none is requested.
		public PendingIntent intent;

		// Requests activity updates every interval ms, sent to the intent.
		public void a(f client, long interval, PendingIntent intent) {
			this.intent = intent;
		}

		// Withdraws the requests sent to the intent.
		public void a(f client, PendingIntent intent) {
			if (intent.equals(this.intent))
				this.intent = null;
		}
	}

	public static final Object a = "ActivityRecognition.API";
	public static final Updates b = new Updates();
}
