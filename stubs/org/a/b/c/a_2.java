// Stand-in for Bouncy Castle's KeyParameter (obfuscated org.a.b.c.a_2): a key, copied from the bytes given.
package org.a.b.c;

import java.util.Arrays;

public class a_2 implements org.a.b.a_2 {
	private final byte[] key;

	public a_2(byte[] key) {
		this(key, 0, key.length);
	}

	public a_2(byte[] key, int off, int len) {
		this.key = Arrays.copyOfRange(key, off, off + len);
	}

	public byte[] getKey() {
		return key;
	}
}
