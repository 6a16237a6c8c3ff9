// Stand-in for Picasso's memory policy (com.squareup.picasso, obfuscated p): NO_CACHE = don't read the memory
// cache, NO_STORE = don't keep the result in it.
package com.squareup.picasso;

public enum p { NO_CACHE, NO_STORE }
