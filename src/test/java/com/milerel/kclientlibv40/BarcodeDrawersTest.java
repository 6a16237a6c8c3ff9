/*
 * Each test draws a barcode onto the bitmap of a fresh BitmapHolder through a drawer's setup, then
 * decodes that bitmap's pixels with a zxing one-dimensional reader and compares the decoded text
 * with the text that was drawn.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.OneDReader;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The barcode drawers of the reports draw on a bitmap what a reader reads back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeDrawersTest {
    /**
     * Copies every ARGB pixel into a luminance source and binarizes it; decode throws when it
     * finds no barcode, so a bad drawing fails the test by exception. Hints may be null.
     */
    private static Result read(OneDReader reader, Bitmap bitmap, Map<DecodeHintType, ?> hints) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    }

    @Test
    public void code128IsReadBack() throws Exception {
        BitmapHolder holder = new BitmapHolder(null);
        GenericBarcodeRenderer renderer = new GenericBarcodeRenderer();
        renderer.setup("ABC-123", 2, 40, null, holder, 1, 20, 5, 0, 0, false, '\u001d');
        // The bitmap is as wide as the symbol plus both margins.
        assertEquals(renderer.getWidth() + 40, holder.bitmap.getWidth());
        assertEquals("ABC-123", read(new Code128Reader(), holder.bitmap, null).getText());
    }

    @Test
    public void gs1128StartsWithFnc1AndSeparatesFieldsWithIt() throws Exception {
        BitmapHolder holder = new BitmapHolder(null);
        GenericBarcodeRenderer renderer = new GenericBarcodeRenderer();
        renderer.setup("10ABC\u001d2112", 2, 40, null, holder, 1, 20, 5, 0, 0, true, '\u001d');
        // A reader told to expect GS1 reports the leading FNC1 as ]C1 and the inner one as GS.
        Result result = read(new Code128Reader(), holder.bitmap, Collections.singletonMap(DecodeHintType.ASSUME_GS1, true));
        assertEquals("]C110ABC\u001d2112", result.getText());
    }

    @Test
    public void code39CarriesLowerCaseAsFullAsciiPairs() throws Exception {
        BitmapHolder holder = new BitmapHolder(null);
        Code93Encoder renderer = new Code93Encoder();
        renderer.setup("Ab-1", 2, 40, null, holder, 1, 20, 5, 0, 0, -1, 3.0);
        // The second argument of Code39Reader switches on extended mode, so the reader turns full
        // ASCII pairs back into lower-case letters such as 'b'.
        assertEquals("Ab-1", read(new Code39Reader(false, true), holder.bitmap, null).getText());
    }

    @Test
    public void code93OfTheFirstCommitIsDrawnBySetup() throws Exception {
        BitmapHolder holder = new BitmapHolder(null);
        Code39Encoder renderer = new Code39Encoder();
        renderer.setup("PDF-93", 2, 40, null, holder, 1, 20, 5, 0, 0, -1, 3.0);
        // The bitmap is read only after release, so the drawing must still be on it once release
        // has run.
        renderer.release();
        assertEquals("PDF-93", read(new Code93Reader(), holder.bitmap, null).getText());
    }
}
