// Stand-in for the chart library's bar renderer (obfuscated com.a.e.c_2): draws every bar series of the plot,
// one bar per value from the range origin, coloured by a(index, series) (the series' formatter here; a subclass
// may colour each bar). a(FIXED_WIDTH, w) = bar width, a(SIDE_BY_SIDE) = the bars of one x share that width
// side by side instead of overlapping.
package com.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.a.c.j;

import java.util.ArrayList;
import java.util.List;

public class c_2 extends j {
	public enum e { FIXED_WIDTH }

	public enum d { SIDE_BY_SIDE }

	private final r plot;
	private float barWidth;
	private boolean sideBySide;

	public c_2(r plot) {
		this.plot = plot;
	}

	public void a(e mode, float width) {
		barWidth = width;
	}

	public void a(d mode) {
		sideBySide = true;
	}

	public b_2 a(int index, t series) {
		return (b_2) plot.formatters.get(plot.series.indexOf(series));
	}

	@Override
	public void draw(Canvas canvas, RectF area) {
		List<t> bars = new ArrayList<t>();
		int most = 0;
		for (int i = 0; i < plot.series.size(); i++)
			if (plot.formatters.get(i) instanceof b_2) {
				t s = (t) plot.series.get(i);
				bars.add(s);
				most = Math.max(most, s.size());
			}
		if (bars.isEmpty() || most == 0)
			return;
		float width = barWidth > 0 ? barWidth : area.width() / most * 0.8f;
		float each = sideBySide ? width / bars.size() : width;
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		float base = plot.yOf(plot.origin());
		for (int si = 0; si < bars.size(); si++) {
			t s = bars.get(si);
			for (int i = 0; i < s.size(); i++) {
				if (s.getY(i) == null)
					continue;
				b_2 fmt = a(i, s);
				float left = plot.xOf(i) - width / 2 + (sideBySide ? si * each : 0);
				float top = plot.yOf(s.getY(i).doubleValue());
				fill.setColor(fmt.fillColor);
				border.setColor(fmt.borderColor);
				canvas.drawRect(left, Math.min(top, base), left + each, Math.max(top, base), fill);
				canvas.drawRect(left, Math.min(top, base), left + each, Math.max(top, base), border);
			}
		}
	}
}
