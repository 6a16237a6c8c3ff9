// Stand-in for the chart library's pie renderer (obfuscated com.a.b.b_2): draws each segment as a slice of the
// circle sized by its share of the total, in its formatter's colour, with its title; a(size, PERCENT) = the
// size of the hole in the middle (0 = none).
package com.a.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.a.c.j;

public class b_2 extends j {
	public enum a_2 { PERCENT }

	private final com.a.b.a_2 plot;
	private float hole;

	b_2(com.a.b.a_2 plot) {
		this.plot = plot;
	}

	public void a(float size, a_2 mode) {
		hole = size / 100f;
	}

	@Override
	public void draw(Canvas canvas, RectF area) {
		double total = 0;
		for (Object s : plot.series)
			total += Math.max(0, ((d) s).value.doubleValue());
		if (total <= 0)
			return;
		float radius = Math.min(area.width(), area.height()) / 2 * 0.9f;
		float cx = area.centerX(), cy = area.centerY();
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
		label.setColor(Color.BLACK);
		label.setTextSize(Math.max(10, radius / 8));
		float start = -90;
		for (int i = 0; i < plot.series.size(); i++) {
			d seg = (d) plot.series.get(i);
			float sweep = (float) (Math.max(0, seg.value.doubleValue()) / total * 360);
			fill.setColor(((e) plot.formatters.get(i)).color);
			canvas.drawArc(oval, start, sweep, true, fill);
			double mid = Math.toRadians(start + sweep / 2);
			float lx = cx + (float) Math.cos(mid) * radius * 0.65f, ly = cy + (float) Math.sin(mid) * radius * 0.65f;
			if (seg.title != null && sweep > 0)
				canvas.drawText(seg.title, lx - label.measureText(seg.title) / 2, ly + label.getTextSize() / 3, label);
			start += sweep;
		}
		if (hole > 0)
			canvas.drawCircle(cx, cy, radius * hole, plot.getBackgroundPaint());
	}
}
