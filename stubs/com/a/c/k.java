// Stand-in for the chart library's size mode (obfuscated com.a.c.k): sizes given in pixels.
package com.a.c;

public enum k { ABSOLUTE }
