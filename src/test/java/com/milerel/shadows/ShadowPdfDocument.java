package com.milerel.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks: each page is a white
 * Bitmap that the page's Canvas draws on, and writeTo hands the finished pages to PDFBox as page-sized images.
 * The document's own checks (closed, page not finished, invalid page) stay those of PdfDocument.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Bitmap pixels per PDF point (144 dpi), so that thin lines and barcodes keep their shape. */
    static final int PIXELS_PER_POINT = 2;

    @RealObject PdfDocument document;
    private final List<Bitmap> pageBitmaps = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        ReflectionHelpers.callInstanceMethod(document, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(document, "throwIfCurrentPageNotFinished");
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * PIXELS_PER_POINT,
                pageInfo.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pageBitmaps.add(bitmap);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        ReflectionHelpers.setField(document, "mCurrentPage", page);
        return page;
    }

    /** Called by writeTo once no page is open, so every page started is finished. */
    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> infos = document.getPages();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < infos.size(); i++) {
                PdfDocument.PageInfo info = infos.get(i);
                Bitmap bitmap = pageBitmaps.get(i);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
        for (Bitmap bitmap : pageBitmaps) {
            bitmap.recycle();
        }
        pageBitmaps.clear();
    }
}
