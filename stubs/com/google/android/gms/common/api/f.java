// Stand-in for the Google Play services API client (com.google.android.gms.common.api, called under its
// obfuscated names: f = the client, f.a_2 = its builder). A plain stand-in: the client connects at once.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class f {
	// The outcome of a connect: b() = success.
	public static class Result {
		private final boolean success;

		Result(boolean success) { this.success = success; }

		public boolean b() { return success; }
	}

	public static class a_2 {
		public a_2(Context context) {
		}

		// Adds an API to the client.
		public a_2 a(Object api) {
			return this;
		}

		// Builds the client.
		public f b() {
			return new f();
		}
	}

	// Connects, waiting up to the given time.
	public Result a(long time, TimeUnit unit) {
		return new Result(true);
	}
}
