// Stand-in for the chart library's pie segment (obfuscated com.a.b.d): a title and a value.
package com.a.b;

public class d {
	final String title;
	final Number value;

	public d(String title, Number value) {
		this.title = title;
		this.value = value;
	}
}
