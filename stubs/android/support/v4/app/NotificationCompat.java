// Stand-in for android.support.v4.app.NotificationCompat of the old support library (Google's Maven serves it
// only under its real member names; the code calls the obfuscated ones). The builder passes each setting on to
// the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		// Small icon.
		public Builder a(int icon) { builder.setSmallIcon(icon); return this; }
		// Title.
		public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }
		// Text.
		public Builder b(CharSequence text) { builder.setContentText(text); return this; }
		// Cancelled when touched.
		public Builder a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
		// Intent started when touched.
		public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
		public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
		// Builds the notification.
		public Notification b() { return builder.build(); }
	}
}
