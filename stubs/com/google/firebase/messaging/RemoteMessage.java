// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, called under its
// obfuscated member names): a push message, its sender a(), data b(), id c() and notification part d(), kept
// as a Parcelable so unhandled messages can be stored and read back.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {
	// The notification part: a() title, b() body, c() icon, d() sound, e() tag, f() click action.
	public static class Notification {
		private final String[] texts;

		public Notification(String title, String body, String icon, String sound, String tag, String clickAction) {
			texts = new String[] { title, body, icon, sound, tag, clickAction };
		}

		public String a() { return texts[0]; }
		public String b() { return texts[1]; }
		public String c() { return texts[2]; }
		public String d() { return texts[3]; }
		public String e() { return texts[4]; }
		public String f() { return texts[5]; }
	}

	private final String from;
	private final String messageId;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
		this.from = from;
		this.messageId = messageId;
		this.data = data != null ? data : new HashMap<String, String>();
		this.notification = notification;
	}

	public String a() { return from; }
	public Map<String, String> b() { return data; }
	public String c() { return messageId; }
	public Notification d() { return notification; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(from);
		out.writeString(messageId);
		out.writeInt(data.size());
		for (Map.Entry<String, String> e : data.entrySet()) {
			out.writeString(e.getKey());
			out.writeString(e.getValue());
		}
		out.writeInt(notification != null ? 1 : 0);
		if (notification != null)
			out.writeStringArray(notification.texts);
	}

	public static final Parcelable.Creator<RemoteMessage> CREATOR = new Parcelable.Creator<RemoteMessage>() {
		public RemoteMessage createFromParcel(Parcel in) {
			String from = in.readString();
			String messageId = in.readString();
			Map<String, String> data = new HashMap<String, String>();
			for (int n = in.readInt(); n > 0; n--)
				data.put(in.readString(), in.readString());
			Notification notification = null;
			if (in.readInt() == 1) {
				String[] t = in.createStringArray();
				notification = new Notification(t[0], t[1], t[2], t[3], t[4], t[5]);
			}
			return new RemoteMessage(from, messageId, data, notification);
		}

		public RemoteMessage[] newArray(int size) {
			return new RemoteMessage[size];
		}
	};
}
