// Stand-in for Bouncy Castle's ASN1InputStream (obfuscated org.a.a.k): d() reads the one DER object the bytes
// hold, as a.b_2 needs it (tag, contents).
package org.a.a;

import java.io.IOException;
import java.util.Arrays;

public class k {
	// One DER element: its tag and its content bytes.
	public static class Element {
		public final int tag;
		public final byte[] contents;

		Element(int tag, byte[] contents) {
			this.tag = tag;
			this.contents = contents;
		}
	}

	private final byte[] data;
	private int pos;

	public k(byte[] data) {
		this.data = data;
	}

	public Element d() throws IOException {
		if (pos + 2 > data.length)
			throw new IOException("DER data too short");
		int tag = data[pos++] & 0xff;
		int len = data[pos++] & 0xff;
		if (len > 0x7f) {
			int n = len & 0x7f;
			if (n == 0 || n > 4 || pos + n > data.length)
				throw new IOException("Bad DER length");
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (data[pos++] & 0xff);
		}
		if (len < 0 || pos + len > data.length)
			throw new IOException("DER length past the end");
		Element e = new Element(tag, Arrays.copyOfRange(data, pos, pos + len));
		pos += len;
		return e;
	}
}
