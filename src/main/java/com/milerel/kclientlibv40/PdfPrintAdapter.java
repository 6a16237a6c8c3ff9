/*
 * Feeds a PdfDocument that is already built to the Android print framework. onLayout reports the
 * page count and flags changed content only on the first successful layout. onWrite streams the
 * whole document to the destination, whatever pages were requested. onFinish closes and drops the
 * document, so the adapter serves a single print job.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class PdfPrintAdapter extends PrintDocumentAdapter {

    CMyFormDlg form;
    PdfDocument pdfDocument;
    String documentName;
    /**
     * Stays true until the first successful layout, so the framework reads the content once and
     * later relayouts report it as unchanged.
     */
    boolean layoutNeeded;

    public PdfPrintAdapter(CMyFormDlg form, PdfDocument pdfDocument, String documentName) {
        this.form = form;
        this.pdfDocument = pdfDocument;
        this.documentName = documentName;
        layoutNeeded = true;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // A document with no pages fails layout instead of reporting a zero-page job.
        if (pdfDocument.getPages().size() > 0) {
            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pdfDocument.getPages().size())
                    .build();
            // Content layout reflow is complete
            callback.onLayoutFinished(info, layoutNeeded);
            layoutNeeded = false;
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        try {

            // pageRanges and the cancellation signal are not consulted; every page is written.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (Exception e) {
            callback.onWriteFailed(e.toString());
            return;
        } catch (Error e) {
            callback.onWriteFailed(e.toString());
            return;
        }
        // Signal the print framework the document is complete
        callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
    }

    @Override
    public void onFinish() {
        // Release the adapter's internal resources
        pdfDocument.close();
        // Once the document is closed and dropped, this adapter has no document left for another
        // onLayout or onWrite.
        pdfDocument = null;

        super.onFinish();
    }
    
}
