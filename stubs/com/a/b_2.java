// Stand-in for the base plot view of the chart library that ChartBlock draws with (an Android plotting library
// called under obfuscated names com.a.*; no registry serves it under these names). The view has a title, a
// background and a border, holds the series with their formatters and the renderers the formatters ask for,
// and draws them on its Canvas. a(l, t, r, b) = margins, a(series, formatter) = add a series, c() = remove
// every series, c(class) = the renderer of that class, e() = redraw.
package com.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.a.c.Formatter;
import com.a.c.j;
import com.a.c.k;

import java.util.ArrayList;
import java.util.List;

public abstract class b_2 extends View {
	// A text element: c() = its paint, a(height, mode) = the room it takes.
	public static class TextWidget {
		protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public float height;

		public TextWidget(float textSize) {
			paint.setColor(Color.BLACK);
			paint.setTextSize(textSize);
		}

		public Paint c() {
			return paint;
		}

		public void a(float height, k mode) {
			this.height = height;
		}
	}

	private String title;
	private final TextWidget titleWidget = new TextWidget(20);
	private final Paint borderPaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	public final List<Object> series = new ArrayList<Object>();
	public final List<Object> formatters = new ArrayList<Object>();
	private final List<j> renderers = new ArrayList<j>();
	private final int[] margins = new int[4];

	protected b_2(Context context, String title) {
		super(context);
		this.title = title;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.BLACK);
		backgroundPaint.setColor(Color.WHITE);
	}

	public void a(int left, int top, int right, int bottom) {
		margins[0] = left;
		margins[1] = top;
		margins[2] = right;
		margins[3] = bottom;
		invalidate();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public TextWidget getTitleWidget() {
		return titleWidget;
	}

	public Paint getBorderPaint() {
		return borderPaint;
	}

	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}

	public List<j> getRendererList() {
		return renderers;
	}

	public void a(Object s, Object formatter) {
		series.add(s);
		formatters.add(formatter);
		if (formatter instanceof Formatter && c(((Formatter) formatter).a()) == null)
			renderers.add(((Formatter) formatter).a(this));
		invalidate();
	}

	public void c() {
		series.clear();
		formatters.clear();
		invalidate();
	}

	public j c(Class<?> rendererClass) {
		for (j r : renderers)
			if (r.getClass() == rendererClass)
				return r;
		return null;
	}

	public void e() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		drawContent(canvas, new RectF(margins[0], margins[1], getWidth() - margins[2], getHeight() - margins[3]));
		Paint tp = titleWidget.paint;
		if (title != null && title.length() > 0)
			canvas.drawText(title, (getWidth() - tp.measureText(title)) / 2, margins[1] + tp.getTextSize(), tp);
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
	}

	// Draws the plot in area (the view less its margins); the title is drawn over its top.
	protected abstract void drawContent(Canvas canvas, RectF area);
}
