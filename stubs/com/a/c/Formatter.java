// Stand-in for the chart library's formatter base (com.a.c, obfuscated in the library): the style of a series and
// the renderer that draws it, a() = the renderer's class, a(plot) = a new renderer for the plot.
package com.a.c;

import com.a.b_2;

public abstract class Formatter {
	public abstract Class<? extends j> a();

	public abstract j a(b_2 plot);
}
