// Stand-in for the chart library's XY series (obfuscated com.a.e.t): y values at x = 0, 1, 2..., and a title.
package com.a.e;

public interface t {
	int size();

	Number getY(int index);

	String getTitle();
}
