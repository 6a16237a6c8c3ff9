/*
 * Shows a splash screen built from values in the main database's project table: an image, an
 * optional text line drawn over it with its own font, colours and alignment, and a display time.
 * The image is scaled by scaleDimension and then shrunk, keeping its proportions, to fit the
 * screen. The text view gets the same bounds as the image. After the configured duration, a
 * handler closes the activity. If the image file cannot be decoded, the activity closes at once.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CSplashInicioDlg extends Activity {
	
	/**
	 * One handler is shared by the expression evaluator and the delayed finish.
	 */
	final Handler	   handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView splash = new ImageView(this);
		splash.setBackgroundColor(Color.TRANSPARENT);
		SqliteResultSet rsMain = new SqliteResultSet(CDadosCarregados.mainDb);
		ExpressionEvaluator exprEval = new ExpressionEvaluator(null, handler);
		String imageUrl = CUtil.replaceResourceIdPath(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH", null), "");
		AbsoluteLayout.LayoutParams params;
		int		 duration = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_DUR", null)),
				 mode = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_TRANS_MODE", null)),
				 newWidth, newHeight, fontSize, fontProperties, textColor, vAlign, hAlign;
		int[]    transparentColor = new int[1];
		String	 fontName, textBackgroundColor;
		double	 scale;
		
		transparentColor[0] = CUtil.parseArgbColor(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_TRANS_COLOR", null));
		// The splash text is run through the expression evaluator, so it can contain expressions
		// rather than only fixed text.
		String textToDisplay = exprEval.evaluateString(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_TEXT", null), null, 1, 1, null, true, false, "", null, 0, null, 0);
		fontName = CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_FNAME", null);
		fontSize = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_FSIZE", null));
		fontProperties = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_FPROPERTIES", null));
		textColor = CUtil.parseArgbColor(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_FCOLOR", null));
		textBackgroundColor = CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_TEXT_BCOLOR", null);
		vAlign = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_VALIGN", null));
		hAlign = CUtil.StringToInt(CUtil.readMainTableValue(rsMain, "PRJ_SPLASH_HALIGN", null));
		// decodeFile returns null when the path is missing or not an image, which leads to the
		// early close below.
		Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
		// On this early return rsMain is freed before closing.
		if (bmp == null) {
			rsMain.freeResults();
			finish();
			return;
		}
		splash.setImageBitmap(bmp);
	    rsMain.freeResults();
	    newWidth = scaleDimension(bmp.getWidth());
	    newHeight = scaleDimension(bmp.getHeight());
	    double scaleWidth = 1, scaleHeight = 1;
	    // Each axis gets a factor only if it overflows the screen, and the smaller factor is used
	    // for both. Example: 800x600 on a 480x800 screen gives 0.6 and 1, so the image becomes
	    // 480x360.
	    if (newWidth > CDadosCarregados.screenWidth)
	    	scaleWidth = (double)CDadosCarregados.screenWidth / (double)newWidth;
	    if (newHeight > CDadosCarregados.screenHeight)
	    	scaleHeight = (double)CDadosCarregados.screenHeight / (double)newHeight;
	    scale = Math.min(scaleWidth, scaleHeight);
	    if (scale != 1.0f) {
	    	newWidth = (int)(newWidth * scale);
		    newHeight = (int)(newHeight * scale);
	    }
	    AbsoluteLayout layout = new AbsoluteLayout(this);
		layout.setBackgroundColor(Color.TRANSPARENT);
		params = new AbsoluteLayout.LayoutParams(newWidth, newHeight, 0, 0);
		layout.addView(splash, params);
	    TextView textView = new TextView(this);
		textView.setText(textToDisplay);
		applyFont(textView, fontName, fontSize, fontProperties);
		textView.setTextColor(textColor);
	    // A negative background value means transparent. Any other value is parsed as an ARGB
	    // colour.
	    if (CUtil.StringToInt(textBackgroundColor) < 0)
	        textView.setBackgroundColor(Color.TRANSPARENT);
	    else
	    	textView.setBackgroundColor(CUtil.parseArgbColor(textBackgroundColor));
	    int gravity;
	    // Alignment code 1 means top or left, 3 means bottom or right, and any other value
	    // centres.
	    if (vAlign == 1)
	    	gravity = Gravity.TOP;
	    else if (vAlign == 3)
	    	gravity = Gravity.BOTTOM;
	    else
	    	gravity = Gravity.CENTER_VERTICAL;
	    if (hAlign == 1)
	    	gravity |= Gravity.LEFT;
	    else if (hAlign == 3)
	    	gravity |= Gravity.RIGHT;
	    else
	    	gravity |= Gravity.CENTER_HORIZONTAL;
	    textView.setGravity(gravity);
	    // The text view has the same size and origin as the image, so its gravity places the text
	    // within the image area.
	    params = new AbsoluteLayout.LayoutParams(newWidth, newHeight, 0, 0);
	    layout.addView(textView, params);
		setContentView(layout);
		// The delay is in milliseconds. A duration of zero closes the splash on the next message
		// loop pass.
		handler.postDelayed(new Runnable(){
			public void run() {
				finish();
			}
		}, duration);
	}
	
	/**
	 * The mode is chosen by CDadosCarregados.timeoutSeconds. Mode 3 uses the smaller of scaleX[0]
	 * and scaleY[0], and mode 2 keeps the size. Any other mode multiplies by scaleFactor and adds
	 * 0.5 before truncating, so 101 × 1.5 = 151.5 becomes 152.
	 */
	public int scaleDimension(int measurement) {
		if (CDadosCarregados.timeoutSeconds == 3) {
			if (CDadosCarregados.scaleX[0] < CDadosCarregados.scaleY[0])
				return (int)(measurement * CDadosCarregados.scaleX[0]);
			else
				return (int)(measurement * CDadosCarregados.scaleY[0]);
		} else if (CDadosCarregados.timeoutSeconds == 2) {
			return measurement;
		} else
			return (int)(measurement * CDadosCarregados.scaleFactor + 0.5f);
	}
	
	/**
	 * fontProperties is one code, not a bit set. 1 is bold, 2 underline, 3 italic, 4 bold and
	 * italic, 5 bold and underline, 6 all three, and 7 italic and underline.
	 */
	void applyFont(TextView textView, String fontName, int fontSize, int fontProperties) {
		int style = 0;
	    if (fontProperties == 1 || fontProperties == 4 || fontProperties == 5 || fontProperties == 6)
	    	style |= Typeface.BOLD;
	    if (fontProperties == 3 || fontProperties == 4 || fontProperties == 6 || fontProperties == 7)
	    	style |= Typeface.ITALIC;
	    textView.setTypeface(CUtil.createTypeface(fontName, fontProperties), style);
	    // The size rule depends on defaultIndex. -1 converts points to pixels at 96 dpi and then
	    // scales. -36 multiplies by zoom and truncates. Every other value scales fontSize
	    // directly.
	    if (CDadosCarregados.defaultIndex == -1)
	    	textView.setTextSize(CDadosCarregados.bufferOffset, scaleDimension(CUtil.pointsToPixels(fontSize, 96)));
	    else if (CDadosCarregados.defaultIndex == -2)
	    	textView.setTextSize(CDadosCarregados.bufferOffset, scaleDimension(fontSize));
    	else if (CDadosCarregados.defaultIndex == -36)
    		textView.setTextSize(CDadosCarregados.bufferOffset, (int)(fontSize * CDadosCarregados.zoom));
	    else
	    	textView.setTextSize(CDadosCarregados.bufferOffset, scaleDimension(fontSize));
	    if (fontProperties == 2 || fontProperties == 5 || fontProperties == 6 || fontProperties == 7)
		    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	    else
	    	textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}
}
