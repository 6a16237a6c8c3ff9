package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The report renderer: its barcode images and the layouts it prints. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfFormRendererTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void barcodeType2IsCode39AsThePrintersNumberIt() throws Exception {
        File png = tmp.newFile("barcode.png");
        PdfFormRenderer renderer = new PdfFormRenderer(tmp.getRoot().getPath(), false, null, null);
        assertEquals("", renderer.renderBarcode(png.getPath(), "CODE-39", 2, 0, 60, false, 2, 3.0, 0, 0, false, 5));

        // The image has no quiet zone of its own: a reader needs white on both sides.
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap page = Bitmap.createBitmap(image.getWidth() + 80, image.getHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        new Canvas(page).drawBitmap(image, 40, 0, null);
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels);
        assertEquals("CODE-39", new Code39Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void bitmapRowsAreSentWithoutTheirBmpPadding() throws Exception {
        // 8 pixels wide, so each row is 1 byte of data and 3 of padding; the file holds the bottom row first
        Bitmap page = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        new Canvas(page).drawRect(0, 0, 4, 1, new Paint());
        File bmp = tmp.newFile("page.bmp");
        CUtil.saveBitmapAsBmp(page, bmp.getPath(), true, false);

        PdfFormRenderer renderer = new PdfFormRenderer(tmp.getRoot().getPath(), false, null, null);
        assertTrue(renderer.EncodeBmpRaster(bmp.getPath()));
        String raster = new String(renderer.buffer, 0, renderer.byteCount, StandardCharsets.ISO_8859_1);
        assertEquals("g\0\2\0\0g\0\2\0\u00f0", raster.substring(raster.indexOf("M\2") + 2));

        // line by line (ESC v): 2 rows of 1 byte, both in one literal of 2
        renderer.byteCount = 0;
        assertTrue(renderer.printBitmap(bmp.getPath()));
        assertEquals("\u001bv\2\1\1\0\u00f0", new String(renderer.buffer, 0, renderer.byteCount, StandardCharsets.ISO_8859_1));
    }

    /**
     * Prints the layout on a printer of the type to a file and returns what the file holds; the job
     * has 30 s to end.
     */
    String print(int type, String layout) throws Exception {
        File rpt = tmp.newFile();
        Files.write(rpt.toPath(), layout.getBytes(StandardCharsets.ISO_8859_1));
        File out = new File(tmp.getRoot(), "out.prn");
        CDadosCarregados.printerType = type;
        PdfFormRenderer renderer = new PdfFormRenderer(tmp.getRoot().getPath(), false, null, null);
        boolean[] printed = {false};
        Thread job = new Thread(() -> printed[0] = renderer.printDocument(rpt.getPath(), "", "", "", "", new StringHolder(out.getPath()), false, false, "", out.getPath()));
        job.setDaemon(true);
        job.start();
        job.join(30000);
        assertFalse("the job hangs", job.isAlive());
        assertTrue(renderer.pendingText, printed[0]);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void alignedTextIsPaddedToItsWidthOnLineAndLabelPrinters() throws Exception {
        String layout = "<PP 40 0 0 0 0 0>\n<CT R 0 -2 8>Total</CT>\n<CT C 0 -2 8>Total</CT>\n<EF>\n";
        String lines = print(-21, layout);
        assertTrue(lines, lines.contains("   Total\r\n  Total "));
        String label = print(-5, layout);
        assertTrue(label, label.contains(" 0 0    Total\r\n"));
        assertTrue(label, label.contains("   Total \r\n"));
    }

    @Test
    public void lineBelowThePagesLastGoesToTheTopOfTheNextPage() throws Exception {
        // 10 lines less the margins of 2 and 2 leave 6: line 9 (TP 1) is past the last one
        String report = print(-1, "<PP 40 10 0 2 0 2>\n<CT L 0 -2 5>Top</CT>\n<TP 1>\n<CT L 0 -1 5>End</CT>\n<EF>\n");
        assertTrue(report, report.contains("Top  \r\n"));
        assertTrue(report, report.contains(" \r\n \r\n\r\nEnd  \r\n"));
    }

    @Test
    public void labelCircleHasItsOwnThickness() throws Exception {
        // a circle of radius 5 mm, 2 mm thick, at 8 dots a millimetre
        String label = print(-4, "<PP 40 30 0 0 0 0>\n<CF 10 10 5 2>\n<EF>\n");
        assertTrue(label, label.contains("^GC80,16,B^FS"));
    }

    @Test
    public void laterPdfPagesKeepTheTopMargin() throws Exception {
        // a top margin of 5 mm and a right margin of 20 mm: the text is as far down on both pages
        String pdf = print(-7, "<PP 100 60 0 5 20 0>\n<CT L 0 0 50>Mark</CT>\n<EP>\n<CT L 0 0 50>Mark</CT>\n<EF>\n");
        try (PDDocument document = Loader.loadPDF(pdf.getBytes(StandardCharsets.ISO_8859_1))) {
            PDFRenderer pages = new PDFRenderer(document);
            assertEquals(2, document.getNumberOfPages());
            assertEquals(firstDarkRow(pages.renderImage(0)), firstDarkRow(pages.renderImage(1)));
        }
    }

    static int firstDarkRow(java.awt.image.BufferedImage page) {
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if ((page.getRGB(x, y) & 0xFF) < 128)
                    return y;
        return -1;
    }
}
