// Stand-in for Bouncy Castle's PBEParametersGenerator (obfuscated org.a.b.f): holds the password a, the salt b and
// the iteration count c; a(bits) / b(bits) give the derived key parameters.
package org.a.b;

public abstract class f {
	protected byte[] a;
	protected byte[] b;
	protected int c;

	public abstract a_2 a(int keyBits);

	public abstract a_2 b(int keyBits);
}
