// Stand-in for the chart library's simple XY series (obfuscated com.a.e.k): a list of y values (Y_VALS_ONLY: the
// x of each is its index) and a title, a(title) sets it.
package com.a.e;

import java.util.ArrayList;
import java.util.List;

public class k implements t {
	public enum a_2 { Y_VALS_ONLY }

	private final List<Number> values;
	private String title;

	public k(List<? extends Number> values, a_2 format, String title) {
		this.values = new ArrayList<Number>(values);
		this.title = title;
	}

	public void a(String title) {
		this.title = title;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public Number getY(int index) {
		return values.get(index);
	}

	@Override
	public String getTitle() {
		return title;
	}
}
