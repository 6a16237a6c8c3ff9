// Stand-in for the chart library's boundary mode (obfuscated com.a.e.d): FIXED = the bound given.
package com.a.e;

public enum d { FIXED }
