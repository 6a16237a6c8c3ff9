package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.oned.Code39Writer;

/**
 * Draws Code 39 (type 3; the Code 93 symbol is drawn by Code39Encoder). zxing gives the modules
 * with wide elements two modules wide; each run becomes one narrow or wide element here, so the
 * wide-to-narrow ratio of initialize applies. Lower case and other ascii go out as full ascii
 * pairs.
 */
public class Code93Encoder extends BarcodeRenderer {

    public Code93Encoder() {
        type = 3;
    }

    /**
     * Symbols including start and stop: 13 modules each, less the gap after the last one. Text
     * that Code 39 cannot carry counts 0 and draws nothing.
     */
    static int countSymbols(String data) {
        try {
            return (new Code39Writer().encode(data).length + 1) / 13;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    @Override
    void draw() {
        if (countSymbols(data) == 0)
            return;
        boolean[] modules = new Code39Writer().encode(data);
        StringBuilder pattern = new StringBuilder();

        // A run of one module is narrow, a run of two is wide; runs alternate bar and space.
        for (int i = 0; i < modules.length; ) {
            int run = 1;
            while (i + run < modules.length && modules[i + run] == modules[i])
                run++;
            pattern.append(run == 1 ? 'n' : 'w');
            i += run;
        }
        encode(pattern.toString());
    }

    /**
     * 'n' is narrow and anything else wide; even positions are bars and odd ones spaces.
     */
    @Override
    void encode(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            int w = pattern.charAt(i) == 'n' ? barWidth : wideBarWidth;

            paint.setColor((i % 2) == 0 ? Color.BLACK : Color.WHITE);
            canvas.drawRect(new Rect(margin, padding, margin + w, padding + barHeight), paint);
            margin += w;
        }
    }
}
