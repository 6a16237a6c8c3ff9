// Stand-in for Bouncy Castle's SubjectPublicKeyInfo (obfuscated org.a.a.a.b_2): a(object) reads it from the DER
// SEQUENCE { algorithm, BIT STRING key }, a() = the key bit string, whose d() = its bytes.
package org.a.a.a;

import org.a.a.k;

import java.io.IOException;
import java.util.Arrays;

public class b_2 {
	public static class BitString {
		private final byte[] bytes;

		BitString(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] d() {
			return bytes;
		}
	}

	private final BitString key;

	private b_2(BitString key) {
		this.key = key;
	}

	public static b_2 a(Object obj) throws IOException {
		k.Element seq = (k.Element) obj;
		if (seq.tag != 0x30)
			throw new IOException("Not a SubjectPublicKeyInfo");
		k in = new k(seq.contents);
		in.d();
		k.Element bits = in.d();
		if (bits.tag != 0x03 || bits.contents.length == 0)
			throw new IOException("No public key bit string");
		return new b_2(new BitString(Arrays.copyOfRange(bits.contents, 1, bits.contents.length)));
	}

	public BitString a() {
		return key;
	}
}
