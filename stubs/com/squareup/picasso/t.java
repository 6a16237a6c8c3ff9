// Stand-in for Picasso's shared-instance accessor (com.squareup.picasso, obfuscated t): b() = the loader.
package com.squareup.picasso;

public class t {
	public static Picasso b() {
		return Picasso.get();
	}
}
