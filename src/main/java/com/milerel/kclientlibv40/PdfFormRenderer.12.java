package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;

public class PdfFormRenderer {
  CMyFormDlg formDialog = null;
  TextFileWriter writer = null;
  String label2;
  String examiner;
  int lineCount;
  String[] lines;
  String[] fieldLabels;
  String text;
  String serialNumber;
  String number;
  boolean flagV;
  int copies2;
  String adText;
  boolean dryRun;
  TextFileReader reader;
  PdfDocument pdfDocument = null;
  boolean printing;
  int byteCount;
  PdfDocument.Page page;
  String pendingText = "";



  boolean printBmp(final String inputFile) {
    boolean result = false;
    int invert, rowStride, n, dataOffset, sizeHeader, i;
    double px0, py0, pxi, py;
    byte[] pb1;
    String s;
    ByteHolder temp4 = new ByteHolder((byte)0);
    StringHolder sh1 = new StringHolder("");
    StringHolder sh2 = new StringHolder("");
    StringHolder sh3 = new StringHolder("");
    TextFileReader tfr = new TextFileReader(1000);
    if (!tfr.openPlain(inputFile)) {
      appendLog(819, "Error opening temporary image file for printing!");
      return result;
    }
    do {
      if (tfr.readString(2, sh1) != 2) {
        appendLog(135, "Invalid BMP file format!");
        break;
      }
      if ((!sh1.value.equals("BM"))) {
        appendLog(136, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(8, sh1) != 8) {
        appendLog(137, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(4, sh2) != 4) {
        appendLog(138, "Invalid BMP file format!");
        break;
      }
      dataOffset = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(139, "Invalid BMP file format!");
        break;
      }
      sizeHeader = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(140, "Invalid BMP file format!");
        break;
      }
      int biWidth = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(4, sh2) != 4) {
        appendLog(141, "Invalid BMP file format!");
        break;
      }
      int biHeight = (int)readLittleEndian(sh2.value, 4);
      if (tfr.readString(2, sh1) != 2) {
        appendLog(142, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(2, sh1) != 2) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (!sh1.value.equals(new StringBuilder().append('\u0001').append('\000').toString())) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(sizeHeader - 16, sh2) != sizeHeader - 16) {
        appendLog(144, "Invalid BMP file format!");
        break;
      }
      if (tfr.readString(1, sh3) != 1) {
        appendLog(143, "Invalid BMP file format!");
        break;
      }
      if (sh3.value.charAt(0) == '\000') {
        invert = 1;
      }
      else {
        invert = 0;
      }
      if (tfr.readString((dataOffset - 14 - sizeHeader - 1), sh3) != ((dataOffset - 14 - sizeHeader - 1))) {
        appendLog(144, "Invalid BMP file format!");
        break;
      }
      px0 = (double)biWidth;
      py0 = (double)biHeight;
      pxi = Math.ceil(px0 / 8.0);
      py = py0 * pxi;
      // BMP rows are padded to a multiple of 4 bytes
      rowStride = (int)Math.ceil(pxi / 4.0) * 4;
      pb1 = new byte[9];
      pb1[0] = (byte)0xFF;
      pb1[1] = (byte)0xFE;
      pb1[2] = (byte)0xFC;
      pb1[3] = (byte)0xF8;
      pb1[4] = (byte)0xF0;
      pb1[5] = (byte)0xE0;
      pb1[6] = (byte)0xC0;
      pb1[7] = (byte)0x80;
      pb1[8] = 0;
      s = "^GFB," + CUtil.DoubleToString(py, 12, 0) + ',' + CUtil.DoubleToString(py, 12, 0) + ',' + CUtil.DoubleToString(pxi, 12, 0) + ',';
      writeString(s);
      ensureCapacity((int)py);
      int endOffset = (int)(byteCount + py);
      // BMP rows are stored bottom-up: start with the last row and move up one row each time
      int rowOffset = byteCount = (int)(endOffset - pxi);
      n = 0;
      i = n;
      while (tfr.readByte(temp4)) {
        if (n < pxi - 1) {
          if (invert != 0) {
            temp4.value = (byte) (~CUtil.signedByteToChar(temp4.value));
          }
          appendByte(temp4.value);
        }
        else if (n == pxi - 1) {
          if (invert != 0) {
            temp4.value = (byte) (~CUtil.signedByteToChar(temp4.value));
          }
          temp4.value = (byte) (CUtil.signedByteToChar(temp4.value) & CUtil.signedByteToChar(pb1[(int)pxi * 8 - biWidth]));
          appendByte(temp4.value);
        }
        i++;
        n++;
        if (i >= rowStride) {
          i = 0;
          n = 0;
          rowOffset = (int)(rowOffset - pxi);
          byteCount = rowOffset;
        }
      }
      byteCount = endOffset;
      result = true;
    }
    while (false);
    tfr.close2();
    return result;
  }


  long readLittleEndian(final String k0data, final int k0n) {
    long result = 0L;
    int i;
    long mult2;
    long value;
    i = 0;
    while (i < k0n) {
      value = k0data.charAt(i);
      mult2 = 0L;
      while (mult2 < i) {
        value *= 256L;
        mult2++;
      }
      result += value;
      i++;
    }
    return result;
  }


  String renderBarcode(final String outputFile, final String k0data, int symbolId1, int width, int height, boolean fitWidth, int thickness, double blackFactor, int angle, int saveMethod, boolean kalipsoServer, int fileFormat) {
    Bitmap bitmapTop = null;
    boolean scaleImage = false;
    boolean resizeImage = false;
    boolean cropImage = false;
    String result = "";
    int w, h;
    int imageWidth = 0;
    int imageHeight = 0;
    if (angle == 90 || angle == 270) {
      w = height;
      h = width;
    }
    else {
      w = width;
      h = height;
    }
    BitmapHolder bitmapHolder1 = new BitmapHolder(bitmapTop);
    do {
      if (symbolId1 == 1 || symbolId1 == 11) {
        GenericBarcodeRenderer genericBarcodeRenderer = new GenericBarcodeRenderer();
        genericBarcodeRenderer.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, symbolId1 == 11, '\u001d');
        imageWidth = genericBarcodeRenderer.getWidth();
        genericBarcodeRenderer.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 3) {
        Code39Encoder code39_1 = new Code39Encoder();
        code39_1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, 3.0);
        imageWidth = code39_1.getWidth();
        code39_1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 2) {
        Itf2of5Renderer itf2of5Renderer1 = new Itf2of5Renderer();
        itf2of5Renderer1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = itf2of5Renderer1.getWidth();
        itf2of5Renderer1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 4) {
        CodabarRenderer codabarRenderer1 = new CodabarRenderer();
        codabarRenderer1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = codabarRenderer1.getWidth();
        codabarRenderer1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 5) {
        Code93Encoder code93_1 = new Code93Encoder();
        code93_1.setup(k0data, thickness, h, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = code93_1.getWidth();
        code93_1.release();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 9) {
        String temp01 = CUtil.leftSubstring(k0data, 12);
        Ean13Drawer ean13Drawer1 = new Ean13Drawer();
        ean13Drawer1.setup(temp01, thickness, h, 0, null, bitmapHolder1, fileFormat, 0, 0, 0, h, -1, blackFactor);
        imageWidth = ean13Drawer1.getWidth();
        ean13Drawer1.drawSymbol();
        imageHeight = h;
        cropImage = true;
        scaleImage = true;
        break;
      }
      if (symbolId1 == 8) {
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
        QRCodeWriter qRCodeWriter = new QRCodeWriter();
        try {
          BitMatrix tempBitMatrix = qRCodeWriter.encode(k0data, barcodeFormat, 0, 0, null);
          tempBitMatrix = qRCodeWriter.encode(k0data, barcodeFormat, tempBitMatrix.getWidth() * thickness, tempBitMatrix.getHeight() * thickness, null);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();
          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth + 0;
          int finalHeight = tempHeight + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}
        cropImage = false;
        scaleImage = false;
        resizeImage = true;
        break;
      }
      if (symbolId1 == 6) {
        BarcodeFormat barcodeFormat = BarcodeFormat.PDF_417;
        PDF417Writer pdf417Writer = new PDF417Writer();
        try {
          BitMatrix tempBitMatrix = pdf417Writer.encode(k0data, barcodeFormat, 0, 0, null);
          tempBitMatrix = pdf417Writer.encode(k0data, barcodeFormat, tempBitMatrix.getWidth() * thickness, tempBitMatrix.getHeight() * thickness, null);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();
          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth + 0;
          int finalHeight = tempHeight + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}

        cropImage = false;
        scaleImage = true;
        resizeImage = false;
        break;
      }
      if (symbolId1 == 7 || symbolId1 == 10) {
        BarcodeFormat barcodeFormat = BarcodeFormat.DATA_MATRIX;
        DataMatrixWriter dataMatrixWriter = new DataMatrixWriter();
        try {
          EnumMap<EncodeHintType, SymbolShapeHint> hints = new EnumMap<EncodeHintType, SymbolShapeHint>(EncodeHintType.class);
          if (symbolId1 == 10) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
          }
          else {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
          }
          BitMatrix tempBitMatrix = dataMatrixWriter.encode(k0data, barcodeFormat, 0, 0, hints);
          int tempWidth = tempBitMatrix.getWidth();
          int tempHeight = tempBitMatrix.getHeight();

          int[] pixels = new int[tempWidth * tempHeight];
          for (int a = 0; a < tempHeight; a++) {
            int offset = a * tempWidth;
            for (int b = 0; b < tempWidth; b++) {
              pixels[offset + b] = tempBitMatrix.get(b, a) ? Color.BLACK : Color.WHITE;
            }
          }

          Bitmap remap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
          remap.setPixels(pixels, 0, tempWidth, 0, 0, tempWidth, tempHeight);

          // Resize the bitmap and place it in the canvas

          int finalWidth = tempWidth * thickness + 0;
          int finalHeight = tempHeight * thickness + 0;
          imageWidth = finalWidth;
          imageHeight = finalHeight;
          bitmapHolder1.bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
          bitmapHolder1.bitmap.eraseColor(Color.WHITE);
          Canvas resizeCanvas = new Canvas(bitmapHolder1.bitmap);
          resizeCanvas.drawBitmap(remap, new Rect(0, 0, tempWidth, tempHeight), new Rect(0, 0, finalWidth, finalHeight), null);
        } catch (Exception ignored) {}

        cropImage = false;
        scaleImage = false;
        resizeImage = true;
        break;
      }
      return "Invalid barcode type or barcode type not supported in current printer engine!";
    }
    while (false);
    if (bitmapHolder1.bitmap == null) {
      result = "Image was not generated!";
    }
    else {
      do {
        if (cropImage) {
          if (!fitWidth || w <= 0) {
            break;
          }
          bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, w, h, false);
          break;
        }
        if (resizeImage) {
          if ((w <= 0) || (h <= 0)) {
            break;
          }
          // Keep the aspect ratio while fitting into the requested box
          double d1 = (double)w / (double)imageWidth;
          double d2 = (double)h / (double)imageHeight;
          if (d1 < d2) {
            d2 = d1;
          }
          bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, (int)(imageWidth * d2), (int)(imageHeight * d2), false);
          break;
        }
        if (!scaleImage) {
          break;
        }
        bitmapHolder1.bitmap = Bitmap.createScaledBitmap(bitmapHolder1.bitmap, !fitWidth ? imageWidth : w, h, false);
        break;
      }
      while (false);
      if (angle != 0) {
        Matrix matrix1 = new Matrix();
        matrix1.postRotate((float)angle);
        bitmapHolder1.bitmap = Bitmap.createBitmap(bitmapHolder1.bitmap, 0, 0, bitmapHolder1.bitmap.getWidth(), bitmapHolder1.bitmap.getHeight(), matrix1, false);
      }
      do {
        if (fileFormat == 1) {
          try {
            CUtil.saveBitmapAsBmp(bitmapHolder1.bitmap, outputFile, false, false);
          } catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 4) {
          try {
            CUtil.saveBitmapAsPcx(bitmapHolder1.bitmap, outputFile);
          } catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 3) {
            try {
            result = "Unable to save destination file image or conversion error!\r\n" + "Unsupported file format GIF on Android!";
          }
          catch (Exception e) {
            result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
          } catch (OutOfMemoryError ee) {
            result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
          }
          break;
        }
        if (fileFormat == 5) {
            try {
              File file = new File(outputFile);
              file.createNewFile();
              FileOutputStream stream = new FileOutputStream(file);
              bitmapHolder1.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
              stream.flush();
              stream.close();
            }
            catch (Exception e) {
              result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
            } catch (OutOfMemoryError ee) {
              result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
            }
          break;
        }
        if (fileFormat == 2) {
            try {
              File file = new File(outputFile);
              file.createNewFile();
              FileOutputStream stream = new FileOutputStream(file);
              bitmapHolder1.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
              stream.flush();
              stream.close();
            }
            catch (Exception e) {
              result = "Unable to save destination file image or conversion error!\r\n" + e.getMessage();
            } catch (OutOfMemoryError ee) {
              result = "Unable to save destination file image or conversion error!\r\n" + "Out of memory!\r\n" + ee.getMessage();
            }
          break;
        }
      }
      while (false);
    }
    return result;
  }

  boolean printNative(final String formName, final String pdfTempFile) {
    if (Build.VERSION.SDK_INT < 19) {
      appendLog(987, "Native printing not supported on this Android version!");
      return false;
    }
    try {
      PrintManager printManager = (PrintManager) this.formDialog.getSystemService("print");
      if (printManager == null) {
        appendLog(985, "Error accessing PrintManager service!");
        return false;
      }
      pdfDocument = new PdfDocument();
      // 2.834645669291339 = PDF points per millimetre (72 / 25.4)
      if (!renderPage(formName, false, false, false, 2.834645669291339, false, "") ) {
        pdfDocument = null;
        return false;
      }
      if (!dryRun) {
        String jobName = CUtil.toForwardSlashes(formName);
        int i = jobName.lastIndexOf('/');
        if (i >= 0) {
          jobName = CUtil.substringFrom(jobName, i + 1);
        }
        jobName = CUtil.substringBefore(jobName, ".");
        jobName = jobName + " Document";
        PrintDocumentAdapter printAdapt = new PdfPrintAdapter(this.formDialog, this.pdfDocument, jobName);
        printManager.print(jobName, printAdapt, null);
      }
      pdfDocument = null;
      return true;
    }
    catch (Exception e) {
      appendLog(986, "Error executing print job!\r\n" + CUtil.exceptionText(e));
      pdfDocument = null;
      return false;
    }
  }

  boolean saveAsPdf(final String formName, final StringHolder pdfFile, final boolean closeStdin, final boolean closeStdout) {
    if (Build.VERSION.SDK_INT < 19) {
      appendLog(984, "Native PDF not supported on this Android version!");
      return false;
    }
    try {
      pdfDocument = new PdfDocument();
      if (!renderPage(formName, false, false, false, 2.834645669291339, false, "") ) {
        pdfDocument = null;
        return false;
      }
      if (!dryRun) {
        String outputFormName;
        StringHolder currDate = new StringHolder("");
        StringHolder currTime = new StringHolder("");
        CUtil.setCurrentDateAndTime(currDate, currTime);
        outputFormName = (pdfFile != null ? pdfFile.value : "UNDEFINED").replace("[<DATE>]", currDate.value)
                .replace("[<TIME>]", currTime.value).replace("[<EXR>]", this.examiner);
        outputFormName = outputFormName.replace("[<TIP>]", this.text).replace("[<TPD>]", this.text)
                .replace("[<SER>]", this.serialNumber).replace("[<NUM>]", this.number)
                .replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.pendingCodeA));
        outputFormName = CUtil.toForwardSlashes(outputFormName);
        if (pdfFile != null) {
          pdfFile.value = outputFormName;
        }
        FileOutputStream outputStream = new FileOutputStream(outputFormName, false);
        pdfDocument.writeTo(outputStream);
        outputStream.close();
      }
      else {
          try {
            pdfDocument.finishPage(page);
          }
          catch (Exception ee) {}
      }
      pdfDocument.close();
      pdfDocument = null;
      return true;
    }
    catch (Exception e) {
      appendLog(983, "Error creating PDF file!\r\n" + CUtil.exceptionText(e));
      pdfDocument = null;
      return false;
    }
  }

}
