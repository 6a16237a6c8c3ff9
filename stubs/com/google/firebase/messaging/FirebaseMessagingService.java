// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, which Google's
// Maven serves only under its real member names; the code calls the obfuscated ones). There is no Firebase
// connection here, so no message or token arrives: the callbacks are the hooks a subclass overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// A push message arrived.
	public void onMessageReceived(RemoteMessage message) {
	}

	// A new registration token (b = the token callback).
	public void b(String token) {
	}
}
