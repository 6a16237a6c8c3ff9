// Stand-in for the ping library's request (obfuscated com.b.a.b_2; no registry serves it): the host, the time to
// wait for each reply, how many echo requests to send and their size. a_2 is its builder: a(host), a(long ms),
// a(int count), b(int bytes), a() = the request.
package com.b.a;

public class b_2 {
	public static class a_2 {
		private String host;
		private long timeout = 5000;
		private int count = 1;
		private int size = 56;

		public a_2 a(String host) { this.host = host; return this; }
		public a_2 a(long timeout) { this.timeout = timeout; return this; }
		public a_2 a(int count) { this.count = count; return this; }
		public a_2 b(int size) { this.size = size; return this; }
		public b_2 a() { return new b_2(host, timeout, count, size); }
	}

	final String host;
	final long timeout;
	final int count;
	final int size;

	b_2(String host, long timeout, int count, int size) {
		this.host = host;
		this.timeout = timeout;
		this.count = Math.max(1, count);
		this.size = size;
	}
}
