// Stand-in for the Bouncy Castle digest that PBKDF2Generator puts under its HMAC (obfuscated org.a.b.a.b_2):
// SHA-1, the PBKDF2 default of RFC 2898.
package org.a.b.a;

public class b_2 {
	public final String algorithm = "SHA1";
}
