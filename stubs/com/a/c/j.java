// Stand-in for the chart library's renderer base (obfuscated com.a.c.j): draws one kind of series of a plot.
package com.a.c;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class j {
	// Draws into area, the plot's data area.
	public abstract void draw(Canvas canvas, RectF area);
}
