// Stand-in for Picasso's cache helper (com.squareup.picasso, obfuscated w): a(picasso) empties its memory cache.
package com.squareup.picasso;

public class w {
	public static void a(Picasso picasso) {
		picasso.cache.evictAll();
	}
}
