// Stand-in for the chart library's pie segment formatter (obfuscated com.a.b.e): the segment's fill colour; its
// segments are drawn by the pie renderer b_2.
package com.a.b;

import com.a.c.Formatter;
import com.a.c.j;

public class e extends Formatter {
	final int color;

	public e(Integer color) {
		this.color = color;
	}

	@Override
	public Class<? extends j> a() {
		return b_2.class;
	}

	@Override
	public j a(com.a.b_2 plot) {
		return new b_2((a_2) plot);
	}
}
