// Stand-in for the ping library's result (obfuscated com.b.a.c_2): a() = replies received, c() = their round
// trip times in ms, b() = the mean of those times.
package com.b.a;

public class c_2 {
	private final float[] times;

	c_2(float[] times) {
		this.times = times;
	}

	public int a() {
		return times.length;
	}

	public float b() {
		float sum = 0;
		for (float t : times)
			sum += t;
		return times.length == 0 ? 0 : sum / times.length;
	}

	public float[] c() {
		return times;
	}
}
