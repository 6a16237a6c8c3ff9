package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Subclasses set type before initialize, because type selects the width formula.
 */
public abstract class BarcodeRenderer {
    int width;

    int type;
    Canvas canvas;
    Paint paint;
    int wideBarWidth;
    int barWidth;
    int barHeight;
    int margin;
    int padding;
    String data;
    Bitmap bitmap;

    /**
     * The two doubles are the narrow bar width and bar height, d2 is the wide-to-narrow ratio, j
     * and k are the horizontal margin and vertical padding, and l and i1 are minimum bitmap sizes.
     * A negative j1 defaults to the data length.
     */
    void initialize(String s, double d, double d1, GraphicObject graphicobject, BitmapHolder bitmapholder, int i, int j, int k, int l, int i1, int j1, double d2) {
        data = s; margin = j; padding = k;
        if (j1 < 0)
            j1 = s.length();
        barHeight = (int)d1;
        barWidth = (int)d;
        // Example: a bar width of 2 with ratio 2.5 gives a wide bar width of 5.
        wideBarWidth = (int)((double)barWidth * d2);
        switch (type) {

                // Codabar
                case 0:
                    width = 0;
                    // Only A to D count as Codabar start characters; any other first character
                    // gets an "A" prefix.
                    if (CUtil.leftSubstring(data, 1).equals("A") || CUtil.leftSubstring(data, 1).equals("B") || CUtil.leftSubstring(data, 1).equals("C") || CUtil.leftSubstring(data, 1).equals("D")) {
                        // data already has a start character
                    } else {

                        // add start character if none found
                        data = "A" + data;
                    }
                    if (CUtil.rightSubstring(data, 1).equals("A") || CUtil.rightSubstring(data, 1).equals("B") || CUtil.rightSubstring(data, 1).equals("C") || CUtil.rightSubstring(data, 1).equals("D")) {
                        // data already has a stop character
                    } else {

                        // add stop character if none found
                        data = data + "B";
                    }

                    // Characters outside the Codabar set add no width.
                    for (int j2 = 0; j2 < data.length(); j2++) {
                        char c = data.charAt(j2);
                        switch (c) {
                        case 48: // '0'
                        case 49: // '1'
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 53: // '5'
                        case 54: // '6'
                        case 55: // '7'
                        case 56: // '8'
                        case 57: // '9'
                        case 45: // '-'
                        case 36: // '$'
                            // Example: with bar width 2 and wide width 5, a digit adds 2*6 + 5*2 =
                            // 22.
                            width += barWidth * 6 + wideBarWidth * 2;
                            break;

                        case 47: // '/'
                        case 43: // '+'
                        case 46: // '.'
                        case 58: // ':'
                        case 65: // 'A'
                        case 66: // 'B'
                        case 67: // 'C'
                        case 68: // 'D'
                            width += barWidth * 5 + wideBarWidth * 3;
                            break;
                        }
                    }

                    break;

                case 2: // Interleaved 2 of 5
                    width = 0;

                    // handle odd length data (check digit not included)
                    if ((data.length() % 2) > 0) {
                        // Interleaved 2 of 5 encodes digits in pairs, so odd-length data gets a
                        // leading zero.
                        data = "0" + data;
                    }
                    // The start pattern is 4 narrow bars, each digit takes 3 narrow and 2 wide,
                    // and the stop pattern is 2 narrow and 1 wide.
                    width = barWidth * 4;
                    width = width + (barWidth * 3 + wideBarWidth * 2) * data.length();
                    width = width + barWidth * 2 + wideBarWidth;
                    break;

                case 3:
                    width = Code93Encoder.countSymbols(data) * ((wideBarWidth * 3) + (barWidth * 7));
                    break;

                case 4:
                    // 11 modules per symbol plus 35 fixed modules
                    width = (j1 * 11 + 35) * barWidth;
                    break;

                case 5:
                    // Fixed width of 95 modules, independent of the data.
                    width = 95 * barWidth;
                    break;

                case 6:
                    width = (Code39Encoder.measureWidth(data) * 9 + 1) * barWidth;
                    break;
            }

        // create a bitmap if needed
        if (graphicobject == null) {

            // get required width
            int k2 = width + margin * 2;

            // get required height
            int l1 = (int)(d1 + padding * 2);

            // size the bitmap as specified or as required
            int i3 = l > k2 ? l : k2;
            // The bitmap is the larger of the requested size and the size the code needs, so it is
            // never smaller than the barcode.
            int j3 = i1 > l1 ? i1 : l1;

            // create the bitmap
            bitmap = Bitmap.createBitmap(i3, j3, Bitmap.Config.ARGB_8888);
            // The caller receives the new bitmap through the holder; with a graphicobject,
            // bitmapholder is not touched.
            bitmapholder.bitmap = bitmap;
        } else {

            // use the bitmap from canvasView
            bitmap = graphicobject.canvasView.bitmap;
        }

        // create the paint object
        paint = new Paint();

        // set a antialiasing and dithering
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);

        // set style to fill
        paint.setStyle(Paint.Style.FILL);

        // set join and cap
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        // create a canvas that can draw on the bitmap
        canvas = new Canvas(bitmap);

        // erase the bitmap with a white background
        bitmap.eraseColor(Color.WHITE);

    }


    /**
     * Sizes the bitmap as initialize does and draws the symbol on it.
     */
    void setup(String s, double d, double d1, GraphicObject graphicobject, BitmapHolder bitmapholder, int i, int j, int k, int l, int i1, int j1, double d2) {
        initialize(s, d, d1, graphicobject, bitmapholder, i, j, k, l, i1, j1, d2);
        draw();
    }

    /**
     * Drops the drawing objects; the bitmap stays with the caller.
     */
    void release() {
        canvas = null;
        paint = null;
    }

    int getWidth() {
            return width;
        }

    abstract void encode(String s);

    abstract void draw();

}
