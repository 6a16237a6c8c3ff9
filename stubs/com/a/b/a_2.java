// Stand-in for the chart library's pie chart view (obfuscated com.a.b.a_2): its segments are drawn by the pie
// renderer, below a room for the title set by getPieWidget().e(height).
package com.a.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.a.c.j;

public class a_2 extends com.a.b_2 {
	public static class PieWidget {
		int top;

		public void e(int top) {
			this.top = top;
		}
	}

	private final PieWidget pieWidget = new PieWidget();

	public a_2(Context context, String title) {
		super(context, title);
	}

	public PieWidget getPieWidget() {
		return pieWidget;
	}

	@Override
	protected void drawContent(Canvas canvas, RectF area) {
		area.top += pieWidget.top;
		for (j r : getRendererList())
			r.draw(canvas, area);
	}
}
