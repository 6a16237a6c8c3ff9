// Stand-in for the chart library's line-and-point formatter (obfuscated com.a.e.f): line colour, point colour,
// fill colour under the line (null = none); the plot r draws these series itself.
package com.a.e;

public class f {
	final Integer lineColor;
	final Integer vertexColor;
	final Integer fillColor;

	public f(Integer lineColor, Integer vertexColor, Integer fillColor, Object pointLabelFormatter) {
		this.lineColor = lineColor;
		this.vertexColor = vertexColor;
		this.fillColor = fillColor;
	}
}
