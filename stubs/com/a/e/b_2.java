// Stand-in for the chart library's bar formatter (obfuscated com.a.e.b_2): fill and border colour of a bar;
// a() = the class of the renderer that draws bars, a(plot) = a new one (ColorRuleFactory gives its own).
package com.a.e;

import com.a.c.Formatter;
import com.a.c.j;

public class b_2 extends Formatter {
	final int fillColor;
	final int borderColor;

	public b_2(int fillColor, int borderColor) {
		this.fillColor = fillColor;
		this.borderColor = borderColor;
	}

	@Override
	public Class<? extends j> a() {
		return c_2.class;
	}

	@Override
	public j a(com.a.b_2 plot) {
		return a((r) plot);
	}

	public j a(r plot) {
		return new c_2(plot);
	}
}
