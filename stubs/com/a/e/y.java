// Stand-in for the chart library's step mode (obfuscated com.a.e.y): INCREMENT_BY_VAL = a tick every given value.
package com.a.e;

public enum y { INCREMENT_BY_VAL }
