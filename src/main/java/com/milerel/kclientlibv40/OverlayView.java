/*
 * A bare View that hands all its drawing to a ShapeView, passing the canvas and one anti-aliased
 * Paint that is kept for the view's lifetime.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class OverlayView extends View {
	Paint paint = null;

	ShapeView renderer;
	
	public OverlayView(ShapeView renderer, Context context) {
		super(context);
		
		this.renderer = renderer;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas c) {
		renderer.draw(c, paint);
	}

}
