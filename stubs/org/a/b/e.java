// Stand-in for Bouncy Castle's Mac interface (obfuscated org.a.b.e): a() = MAC size in bytes, a(params) = init
// with a key, a(in, off, len) = update, a(out, off) = finish into out and reset.
package org.a.b;

public interface e {
	int a();

	void a(a_2 params);

	void a(byte[] in, int off, int len);

	int a(byte[] out, int off);
}
