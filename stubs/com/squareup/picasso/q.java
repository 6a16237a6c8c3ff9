// Stand-in for Picasso's network policy (com.squareup.picasso, obfuscated q); it only matters for images
// fetched over the network, which the code never loads.
package com.squareup.picasso;

public enum q { NO_CACHE, NO_STORE }
