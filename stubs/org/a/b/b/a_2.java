// Stand-in for Bouncy Castle's HMac (obfuscated org.a.b.b.a_2): an HMAC over the given digest, done by the
// platform's javax.crypto.Mac.
package org.a.b.b;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class a_2 implements org.a.b.e {
	private final Mac mac;

	public a_2(org.a.b.a.b_2 digest) {
		try {
			mac = Mac.getInstance("Hmac" + digest.algorithm);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int a() {
		return mac.getMacLength();
	}

	@Override
	public void a(org.a.b.a_2 params) {
		try {
			mac.init(new SecretKeySpec(((org.a.b.c.a_2) params).getKey(), mac.getAlgorithm()));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void a(byte[] in, int off, int len) {
		mac.update(in, off, len);
	}

	@Override
	public int a(byte[] out, int off) {
		try {
			mac.doFinal(out, off);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return mac.getMacLength();
	}
}
