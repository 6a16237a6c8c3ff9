package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.oned.Code128Writer;

/**
 * Draws Code 128 (type 4), or GS1-128 when gs1 is set. zxing picks the code sets; the fnc1
 * character of the data stands for FNC1, and GS1-128 starts with one.
 */
public class GenericBarcodeRenderer extends BarcodeRenderer {
    boolean[] modules;

    public GenericBarcodeRenderer() {
        type = 4;
    }

    /**
     * Same parameters as BarcodeRenderer.setup, with gs1 and the FNC1 character in place of the
     * symbol count and the ratio. Text that Code 128 cannot carry draws nothing.
     */
    void setup(String s, double d, double d1, GraphicObject graphicobject, BitmapHolder bitmapholder, int i, int j, int k, int l, int i1, boolean gs1, char fnc1) {
        String text = s.replace(fnc1, '\u00f1');
        if (gs1)
            text = '\u00f1' + text;
        try {
            modules = new Code128Writer().encode(text);
        } catch (IllegalArgumentException e) {
            modules = new boolean[35];
        }
        // 11 modules per symbol besides the 35 of start, check and stop
        initialize(s, d, d1, graphicobject, bitmapholder, i, j, k, l, i1, (modules.length - 35) / 11, 1.0);
        draw();
    }

    @Override
    void draw() {
        StringBuilder pattern = new StringBuilder();
        for (boolean bar : modules)
            pattern.append(bar ? 'b' : 's');
        encode(pattern.toString());
    }

    /**
     * One module per character, 'b' black and anything else white.
     */
    @Override
    void encode(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            paint.setColor(pattern.charAt(i) == 'b' ? Color.BLACK : Color.WHITE);
            canvas.drawRect(new Rect(margin, padding, margin + barWidth, padding + barHeight), paint);
            margin += barWidth;
        }
    }
}
