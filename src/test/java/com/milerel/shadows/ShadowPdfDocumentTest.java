package com.milerel.shadows;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A PdfDocument drawn through its pages' Canvas writes a PDF that PDFBox reads back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowPdfDocumentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pagesDrawnOnTheCanvasAreWrittenAsPdfPages() throws Exception {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(200, 100, 1).create();
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.BLUE};
        for (int color : colors) {
            PdfDocument.Page page = document.startPage(info);
            Canvas canvas = page.getCanvas();
            paint.setColor(color);
            canvas.drawRect(10, 10, 50, 50, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(20);
            canvas.drawText("Page", 100, 40, paint);
            document.finishPage(page);
        }
        assertEquals(2, document.getPages().size());
        File file = folder.newFile("two.pdf");
        FileOutputStream out = new FileOutputStream(file);
        document.writeTo(out);
        out.close();
        document.close();

        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(2, pdf.getNumberOfPages());
            assertEquals(200, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < colors.length; i++) {
                // At 72 dpi one image pixel is one point of the page.
                BufferedImage image = renderer.renderImage(i);
                assertEquals(colors[i] & 0xFFFFFF, image.getRGB(30, 30) & 0xFFFFFF);
                assertEquals(Color.WHITE & 0xFFFFFF, image.getRGB(150, 90) & 0xFFFFFF);
            }
        }
    }
}
