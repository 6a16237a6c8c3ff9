// Stand-in for Bouncy Castle's CipherParameters (obfuscated org.a.b.a_2, as PBKDF2Generator calls it): a marker
// for whatever initialises a cipher or MAC.
package org.a.b;

public interface a_2 {
}
