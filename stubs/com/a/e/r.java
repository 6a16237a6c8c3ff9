// Stand-in for the chart library's XY plot view (obfuscated com.a.e.r): a graph of series against x = 0, 1, 2...
// with range and domain ticks, their labels, axis labels and a legend. Bar series are drawn by their renderer,
// line series by the plot itself. a(n) = range origin (bars start there), a(INCREMENT_BY_VAL, v) = range step,
// b(min, max, FIXED) = domain bounds, c(max, FIXED) / d(min, FIXED) = range bounds.
package com.a.e;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.a.c.j;

import java.text.Format;

public class r extends com.a.b_2 {
	// The graph area's sizes and paints: e = room above (title), h = room left (range label), f = width of the
	// range tick labels, g = room below (domain labels, legend), b(l, t, r, b) = padding inside the graph,
	// h() i() j() k() = left/right margin and left/right padding, l() = redraw; m = background, d = graph
	// background, q / r = domain / range tick label paints, s / t = domain / range grid lines, y = origin line.
	public class GraphWidget {
		float top, left, rangeTicks, bottom, right = 10;
		float padLeft, padTop, padRight, padBottom;
		final Paint background = new Paint(), graphBackground = new Paint();
		final Paint domainTicks = text(), rangeTicksPaint = text();
		final Paint domainGrid = line(), rangeGrid = line(), origin = line();

		public void b(float l, float t, float r, float b) { padLeft = l; padTop = t; padRight = r; padBottom = b; invalidate(); }
		public void e(float top) { this.top = top; invalidate(); }
		public void f(float width) { rangeTicks = width; invalidate(); }
		public void g(float bottom) { this.bottom = bottom; invalidate(); }
		public void h(float left) { this.left = left; invalidate(); }
		public float h() { return left; }
		public float i() { return right; }
		public float j() { return padLeft; }
		public float k() { return padRight; }
		public void l() { invalidate(); }
		public Paint d() { return graphBackground; }
		public Paint m() { return background; }
		public Paint q() { return domainTicks; }
		public Paint r() { return rangeTicksPaint; }
		public Paint s() { return domainGrid; }
		public Paint t() { return rangeGrid; }
		public Paint y() { return origin; }
	}

	// The legend: a(height) / a(height, mode) = its room, a(visible), b() = its text paint.
	public static class Legend extends TextWidget {
		boolean visible = true;

		Legend() { super(14); }

		public void a(float height) { this.height = height; }
		public void a(boolean visible) { this.visible = visible; }
		public Paint b() { return paint; }
	}

	private static Paint text() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(14);
		return p;
	}

	private static Paint line() {
		Paint p = new Paint();
		p.setColor(Color.GRAY);
		return p;
	}

	private final GraphWidget graph = new GraphWidget();
	private final TextWidget domainLabelWidget = new TextWidget(14);
	private final TextWidget rangeLabelWidget = new TextWidget(14);
	private final Legend legend = new Legend();
	private String domainLabel = "", rangeLabel = "";
	private Format domainFormat;
	private Number rangeOrigin, rangeMin, rangeMax, domainMin, domainMax;
	private double rangeStep, domainStep = 1;
	private int ticksPerRangeLabel = 1, ticksPerDomainLabel = 1;
	private double lowY, highY, lowX, highX;
	private RectF data = new RectF();

	public r(Context context, String title) {
		super(context, title);
		graph.background.setColor(Color.WHITE);
		graph.graphBackground.setColor(Color.WHITE);
	}

	public GraphWidget getGraphWidget() { return graph; }
	public TextWidget getDomainLabelWidget() { return domainLabelWidget; }
	public TextWidget getRangeLabelWidget() { return rangeLabelWidget; }
	public Legend getLegendWidget() { return legend; }

	public void a(Number origin) { rangeOrigin = origin; invalidate(); }
	public void a(y mode, double step) { rangeStep = step; invalidate(); }
	public void b(Number min, Number max, d mode) { domainMin = min; domainMax = max; invalidate(); }
	public void c(Number max, d mode) { rangeMax = max; invalidate(); }
	public void d(Number min, d mode) { rangeMin = min; invalidate(); }
	public void setDomainStepMode(y mode) { }
	public void setDomainStepValue(double step) { domainStep = step > 0 ? step : 1; invalidate(); }
	public void setTicksPerRangeLabel(int n) { ticksPerRangeLabel = Math.max(1, n); }
	public void setTicksPerDomainLabel(int n) { ticksPerDomainLabel = Math.max(1, n); }
	public String getRangeLabel() { return rangeLabel; }
	public void setRangeLabel(String label) { rangeLabel = label; invalidate(); }
	public String getDomainLabel() { return domainLabel; }
	public void setDomainLabel(String label) { domainLabel = label; invalidate(); }
	public void setDomainValueFormat(Format format) { domainFormat = format; invalidate(); }

	double origin() {
		return rangeOrigin != null ? rangeOrigin.doubleValue() : Math.max(lowY, Math.min(0, highY));
	}

	float xOf(double x) {
		return data.left + (float) ((x - lowX) / (highX - lowX)) * data.width();
	}

	float yOf(double y) {
		return data.bottom - (float) ((y - lowY) / (highY - lowY)) * data.height();
	}

	private void bounds() {
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		int most = 0;
		for (Object o : series) {
			t s = (t) o;
			most = Math.max(most, s.size());
			for (int i = 0; i < s.size(); i++)
				if (s.getY(i) != null) {
					lo = Math.min(lo, s.getY(i).doubleValue());
					hi = Math.max(hi, s.getY(i).doubleValue());
				}
		}
		if (lo > hi)
			lo = hi = 0;
		if (rangeOrigin != null) {
			lo = Math.min(lo, rangeOrigin.doubleValue());
			hi = Math.max(hi, rangeOrigin.doubleValue());
		}
		lowY = rangeMin != null ? rangeMin.doubleValue() : lo;
		highY = rangeMax != null ? rangeMax.doubleValue() : hi;
		if (highY <= lowY)
			highY = lowY + 1;
		lowX = domainMin != null ? domainMin.doubleValue() : 0;
		highX = domainMax != null ? domainMax.doubleValue() : most - 1;
		if (highX <= lowX)
			highX = lowX + 1;
	}

	private static String number(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15)
			return Long.toString((long) v);
		String s = String.format(java.util.Locale.US, "%.2f", v);
		return s.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	@Override
	protected void drawContent(Canvas canvas, RectF area) {
		bounds();
		float legendRoom = legend.visible ? legend.height : 0;
		canvas.drawRect(area, graph.background);
		RectF g = new RectF(area.left + graph.left + graph.rangeTicks, area.top + graph.top,
				area.right - graph.right, area.bottom - graph.bottom);
		if (g.width() <= 0 || g.height() <= 0)
			return;
		canvas.drawRect(g, graph.graphBackground);
		data = new RectF(g.left + graph.padLeft, g.top + graph.padTop, g.right - graph.padRight, g.bottom - graph.padBottom);

		// Range ticks, grid lines and labels.
		double step = rangeStep > 0 ? rangeStep : niceStep((highY - lowY) / 10);
		int n = 0;
		for (double v = Math.ceil(lowY / step) * step; v <= highY + step / 1e6; v += step, n++) {
			float yy = yOf(v);
			canvas.drawLine(g.left, yy, g.right, yy, graph.rangeGrid);
			if (n % ticksPerRangeLabel == 0) {
				String s = number(v);
				canvas.drawText(s, g.left - 4 - graph.rangeTicksPaint.measureText(s), yy + graph.rangeTicksPaint.getTextSize() / 3, graph.rangeTicksPaint);
			}
		}
		// Domain ticks, grid lines and labels.
		n = 0;
		for (double v = lowX; v <= highX + domainStep / 1e6; v += domainStep, n++) {
			float xx = xOf(v);
			canvas.drawLine(xx, g.top, xx, g.bottom, graph.domainGrid);
			if (n % ticksPerDomainLabel == 0) {
				String s = domainFormat != null ? domainFormat.format(v) : number(v);
				canvas.drawText(s, xx - graph.domainTicks.measureText(s) / 2, g.bottom + graph.domainTicks.getTextSize() + 2, graph.domainTicks);
			}
		}
		float oy = yOf(origin());
		canvas.drawLine(g.left, oy, g.right, oy, graph.origin);

		// Axis labels.
		Paint dp = domainLabelWidget.c(), rp = rangeLabelWidget.c();
		if (domainLabel.length() > 0)
			canvas.drawText(domainLabel, g.centerX() - dp.measureText(domainLabel) / 2,
					g.bottom + graph.domainTicks.getTextSize() + dp.getTextSize() + 4, dp);
		if (rangeLabel.length() > 0) {
			canvas.save();
			canvas.rotate(-90, area.left + rp.getTextSize(), g.centerY());
			canvas.drawText(rangeLabel, area.left + rp.getTextSize() - rp.measureText(rangeLabel) / 2, g.centerY(), rp);
			canvas.restore();
		}

		// Series: bars through their renderers, lines here.
		for (j renderer : getRendererList())
			renderer.draw(canvas, data);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (int si = 0; si < series.size(); si++) {
			if (!(formatters.get(si) instanceof f))
				continue;
			t s = (t) series.get(si);
			f fmt = (f) formatters.get(si);
			Path path = new Path();
			boolean started = false;
			for (int i = 0; i < s.size(); i++) {
				if (s.getY(i) == null)
					continue;
				if (started)
					path.lineTo(xOf(i), yOf(s.getY(i).doubleValue()));
				else
					path.moveTo(xOf(i), yOf(s.getY(i).doubleValue()));
				started = true;
			}
			if (fmt.fillColor != null && s.size() > 0) {
				Path under = new Path(path);
				under.lineTo(xOf(s.size() - 1), oy);
				under.lineTo(xOf(0), oy);
				under.close();
				p.setStyle(Paint.Style.FILL);
				p.setColor(fmt.fillColor);
				canvas.drawPath(under, p);
			}
			if (fmt.lineColor != null) {
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3);
				p.setColor(fmt.lineColor);
				canvas.drawPath(path, p);
			}
			if (fmt.vertexColor != null) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(fmt.vertexColor);
				for (int i = 0; i < s.size(); i++)
					if (s.getY(i) != null)
						canvas.drawCircle(xOf(i), yOf(s.getY(i).doubleValue()), 4, p);
			}
		}

		// Legend: a colour box and the title of each series.
		if (legendRoom > 0) {
			Paint lp = legend.b();
			float x = g.left, ly = area.bottom - legendRoom / 2 + lp.getTextSize() / 3, box = lp.getTextSize();
			for (int si = 0; si < series.size(); si++) {
				Object fm = formatters.get(si);
				String title = ((t) series.get(si)).getTitle();
				p.setStyle(Paint.Style.FILL);
				p.setColor(fm instanceof b_2 ? ((b_2) fm).fillColor : ((f) fm).lineColor != null ? ((f) fm).lineColor : Color.BLACK);
				canvas.drawRect(x, ly - box, x + box, ly, p);
				x += box + 4;
				if (title != null) {
					canvas.drawText(title, x, ly, lp);
					x += lp.measureText(title) + box;
				}
			}
		}
	}

	private static double niceStep(double raw) {
		if (raw <= 0)
			return 1;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double norm = raw / mag;
		return (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * mag;
	}
}
