package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * Reads a label command file and builds the printer commands in buffer. byteCount bytes of buffer
 * are written to the output file.
 */
public class PdfFormRenderer {
   CMyFormDlg formDialog = null;  
   ServerConnection writer = null;  
   PdfDocument pdfDocument = null;
   PdfDocument.PageInfo pageInfo;
   String pendingText = "";
   boolean printing;
   boolean debugMode;  
   String label2; 
   boolean done;
   TextFileReader charSource;
   int lineCount;
   int lineIndex; 
   String dateFormat;
   String timeFormat;
   String decimalSeparator;
   String groupSeparator;
   String auxText;
   String commandSuffix;
   int tempFileIndex;
   boolean capturing;
   boolean inHeader;
   boolean suppressed;  
   double repeatCount;
   String currentText;
   int lastRow;
   int layoutPass;
   int pageNumber;
   double cursorY;
   double offsetY;
   boolean autoFeed;
   boolean cutPaper;
   int copies2;
   String adText;
   String fontName;
   double fontSize;
   double charHeight;
   double scale2;
   double pageHeight;
   double baseMargin;
   double pageWidth;
   double marginLeft;
   double marginTop;
   double boxWidth;
   double bottomMargin;
   double offsetX;
   double offsetY2;
   double lastHeight;
   boolean dryRun;
   boolean drawRaw;
   int[] rowStates;
   int[] blockFlags;
   double[] blockHeights;
   ArgEntry[] blocks;
   int byteCount;
   byte[] buffer;
      
   // Devolve o comprimento de um caracter conforme o tipo de letra e o tamanho

   double getCharWidth(char c) {
      // Font 0 width depends only on the size, not the character. Sizes 0 and 2, and any size not
      // listed, including fractions such as 1.25, give 8.
      if (fontName.equals("0")) {
         double w = 8.0;

         if (fontSize == 1) w = 16.0;
         if (fontSize == 2) w = 8.0;
         if (fontSize == 3) w = 16.0;
         if (fontSize == 4) w = 32.0;
         if (fontSize == 5) w = 16.0;
         if (fontSize == 6) w = 32.0;

         return w;
      } else if (fontName.equals("1")) {
         switch (c) {
            case ' ':
            case 'c':
            case 'o':
            case 'p':
            case 'q':
               return 15.0;
            case '!':
            case '*':
            case '/':
            case 'L':
            case 'a':
            case 'g':
            case 'n':
            case 'z':
               return 17.0;
            case '"':
            case ')':
            case '0':
            case '9':
            case '<':
            case '?':
            case 'd':
               return 19.0;
            case '#':
            case '$':
            case '6':
            case '8':
            case '=':
            case 'J':
               return 21.0;
            case '%':
            case '&':
            case '2':
            case '5':
            case 'H':
            case 'O':
            case 'S':
            case 'V':
            case 'w':
               return 23.0;
            case '\'':
            case ',':
            case '.':
               return 10.0;
            case '(':
            case 'e':
            case '|':
            case '\u009b':
               return 14.0;
            case '+':
            case '>':
            case 'G':
            case 'u':
            case 'y':
               return 18.0;
            case '-':
            case '3':
            case '4':
            case 'C':
            case 'F':
            case 'Y':
               return 20.0;
            case '1':
            case 'I':
            case '[':
            case 'b':
            case 'h':
            case 'k':
            case 's':
            case 'v':
            case 'x':
               return 16.0;
            case '7':
            case '@':
            case 'E':
               return 22.0;
            case ':':
            case 'j':
               return 8.0;
            case ';':
            case '{':
            case '}':
            case '~':
               return 13.0;
            case 'A':
            case 'B':
            case 'N':
            case 'P':
            case 'Q':
            case 'R':
            case '\\':
            case 'm':
               return 26.0;
            case 'D':
            case 'U':
            case 'X':
            case 'Z':
               return 25.0;
            case 'M':
            case 'T':
            case 'W':
               return 28.0;
            case ']':
            case 'f':
            case 't':
               return 12.0;
            case '^':
               return 27.0;
            case '`':
               return 29.0;
            case 'i':
               return 9.0;
            case 'l':
            case 'r':
               return 11.0;
            default:
               return 24.0;
         }
      } else if (fontName.equals("2")) {
         // Fonts 2, 6 and 7 have a fixed width for every character.
         return 20.0;
      } else if (fontName.equals("4")) {
         // Sizes 0 and 1 use the narrower table. Every other size uses the wider one.
         if (fontSize == 0 || fontSize == 1) {
            switch (c) {
               case ' ':
               case '/':
               case 'I':
               case '[':
               case '\\':
               case ']':
               case '|':
                  return 12.0;
               case '!':
               case 'f':
               case 't':
                  return 13.0;
               case '"':
               case 'r':
                  return 15.0;
               case '%':
                  return 37.0;
               case '&':
               case 'A':
               case 'E':
               case 'K':
               case 'P':
               case 'Y':
                  return 28.0;
               case '\'':
                  return 8.0;
               case '(':
               case ')':
               case '-':
               case '`':
               case '{':
               case '}':
                  return 14.0;
               case '*':
                  return 17.0;
               case '+':
               case '<':
               case '=':
               case '>':
               case 'Z':
               case '~':
                  return 25.0;
               case ',':
               case '.':
               case ':':
               case ';':
                  return 11.0;
               case '?':
               case 'a':
               case 'b':
               case 'g':
               case 'o':
               case 'p':
               case 'q':
                  return 24.0;
               case '@':
                  return 43.0;
               case 'B':
               case 'U':
                  return 29.0;
               case 'C':
               case 'D':
               case 'H':
               case 'R':
               case 'w':
                  return 30.0;
               case 'F':
               case 'T':
                  return 26.0;
               case 'G':
               case 'O':
               case 'Q':
                  return 32.0;
               case 'J':
               case '^':
               case 'd':
               case 's':
               case 'v':
               case 'x':
               case 'y':
                  return 21.0;
               case 'M':
               case 'm':
                  return 35.0;
               case 'N':
                  return 31.0;
               case 'S':
               case 'V':
               case 'X':
                  return 27.0;
               case 'W':
                  return 39.0;
               case 'c':
               case 'k':
                  return 22.0;
               case 'i':
               case 'j':
               case 'l':
                  return 10.0;
               case 'z':
                  return 20.0;
               default:
                  return 23.0;
            }
         } else {
            switch (c) {
               case '6':
               case '5':
               case '4':
               case '3':
               case '2':
               case '1':
               case '0':
               case '9':
               case '8':
               case '7':
                  return 51.0;
               case '<':
               case '=':
               case '+':
               case '>':
                  return 54.0;
               case '`':
                  return 31.0;
               case '\'':
                  return 22.0;
               case '\u009b':
                  return 40.0;
               case '?':
                  return 56.0;
               case '"':
                  return 44.0;
               case '!':
                  return 31.0;
               case ' ':
                  return 26.0;
               case '(':
               case ')':
                  return 31.0;
               case '-':
               case ':':
               case ';':
                  return 31.0;
               case '*':
                  return 36.0;
               case ',':
               case '.':
               case '/':
                  return 26.0;
               case '|':
                  return 26.0;
               case '%':
                  return 82.0;
               case '$':
                  return 40.0;
               default:
                  return 51.0;
            }

         }
      } else if (fontName.equals("5")) {
         // As with font 4, only sizes 0 and 1 use the first table.
         if (fontSize == 0 || fontSize == 1) {
            switch (c) {
               case ' ':
                  return 6.0;
               case '!':
               case '(':
               case ')':
               case ':':
               case ';':
               case '[':
               case ']':
               case '`':
               case 'f':
               case 't':
                  return 8.0;
               case '"':
               case '$':
               case '0':
               case '1':
               case '2':
               case '3':
               case '4':
               case '5':
               case '6':
               case '7':
               case '8':
               case '9':
               case '?':
               case 'J':
               case '_':
               case 'a':
               case 'g':
               case 'v':
               case 'x':
               case 'y':
                  return 12.0;
               case '#':
               case '*':
               case 'b':
               case 'o':
                  return 13.0;
               case '%':
               case 'G':
               case 'H':
               case 'K':
               case 'O':
               case 'Q':
                  return 19.0;
               case '&':
               case 'm':
                  return 21.0;
               case '\'':
               case '/':
               case '\\':
               case 'i':
               case 'j':
               case 'l':
                  return 7.0;
               case '+':
               case '<':
               case '=':
               case '>':
               case 'S':
               case 'd':
               case 'h':
               case 'n':
               case 'p':
               case 'q':
               case 'u':
               case '\u009b':
                  return 14.0;
               case ',':
               case '.':
               case 'I':
               case '^':
               case 's':
               case '{':
               case '}':
                  return 10.0;
               case '@':
                  return 23.0;
               case 'A':
               case 'C':
               case 'D':
               case 'N':
               case 'R':
               case 'U':
               case 'V':
               case 'X':
               case 'Y':
               case 'w':
                  return 18.0;
               case 'E':
               case 'Z':
                  return 17.0;
               case 'F':
               case 'P':
               case 'k':
                  return 15.0;
               case 'M':
               case 'W':
                  return 24.0;
               case 'c':
               case 'e':
               case 'r':
               case 'z':
                  return 11.0;
               case '|':
                  return 5.0;
               case '~':
                  return 20.0;
               default:
                  return 16.0;
            }
         } else {
            switch (c) {
               case ' ':
               case '/':
               case ':':
               case ';':
               case '\\':
               case 'i':
               case 'j':
                  return 12.0;
               case '!':
               case '(':
               case ')':
               case '-':
               case '[':
               case ']':
               case '`':
               case 'f':
                  return 14.0;
               case '"':
               case 'J':
                  return 17.0;
               case '%':
                  return 35.0;
               case '&':
               case 'm':
                  return 33.0;
               case '\'':
                  return 10.0;
               case '+':
               case '<':
               case '=':
               case '>':
                  return 24.0;
               case ',':
               case '.':
               case 'l':
                  return 11.0;
               case '?':
               case 'e':
                  return 19.0;
               case '@':
                  return 39.0;
               case 'A':
               case 'D':
               case 'G':
               case 'K':
               case 'N':
               case 'O':
               case 'Q':
               case 'U':
               case 'V':
               case 'X':
               case 'Y':
               case 'w':
                  return 30.0;
               case 'B':
               case 'C':
               case 'R':
                  return 28.0;
               case 'E':
               case 'L':
               case 'Z':
                  return 26.0;
               case 'F':
               case 'P':
               case 'S':
                  return 23.0;
               case 'H':
                  return 31.0;
               case 'I':
               case 'r':
                  return 15.0;
               case 'M':
                  return 37.0;
               case 'T':
                  return 25.0;
               case 'W':
                  return 40.0;
               case '^':
               case 'a':
               case 'g':
               case '{':
               case '}':
                  return 20.0;
               case 'b':
               case 'd':
               case 'h':
               case 'n':
               case 'p':
               case 'q':
               case 'u':
               case '~':
                  return 22.0;
               case 'c':
               case 'z':
                  return 18.0;
               case 's':
                  return 16.0;
               case 't':
                  return 13.0;
               case '|':
                  return 8.0;
               default:
                  return 21.0;
            }
         }
      } else if (fontName.equals("6")) {
         return 28.0;
      } else if (fontName.equals("7")) {
         return 12.0;
      }

      // An unknown font name, including the "D" font set in -4 mode, gets a width equal to scale2.
      return scale2;
   }

   // Devolve a altura de uma linha de texto para o tipo de letra atual, na escala da etiqueta

   double computeLabelLength() {
      double ret = 0.0;

      // In -4 mode every font gives -1. printLabel uses a fixed charHeight of 2.25 instead.
      if (CDadosCarregados.pendingCodeA == -4)
         return -1.0;

      // Font 0 sizes 1 to 6 replace the first value. Any other size keeps 9 for size 0 and 450
      // otherwise, and 8 is then added. Size 3 at scale 8 gives (18+8)/8 = 3.25.
      if (fontName.equals("0")) {
         ret = fontSize == 0 ? 9.0 : 450.0;

         if (fontSize == 1) ret = 9.0;
         if (fontSize == 2) ret = 18.0;
         if (fontSize == 3) ret = 18.0;
         if (fontSize == 4) ret = 18.0;
         if (fontSize == 5) ret = 36.0;
         if (fontSize == 6) ret = 36.0;

         ret += 8;
      } else if (fontName.equals("1")) {
         ret = 48.0;
      } else if (fontName.equals("2")) {
         ret = fontSize == 0 ? 12.0 : 450.0;

         if (fontSize == 1)
            ret = 24.0;
      } else if (fontName.equals("4")) {
         ret = fontSize == 0 ? 47.0 : 450.0;

         if (fontSize == 1) ret = 94.0;

         if (fontSize == 2) ret = 45.0;
         if (fontSize == 3) ret = 90.0;
         if (fontSize == 4) ret = 180.0;
         if (fontSize == 5) ret = 270.0;
         if (fontSize == 6) ret = 360.0;
         if (fontSize == 7) ret = 450.0;
      } else if (fontName.equals("5")) {
         ret = fontSize == 0 ? 28.0 : 450.0;

         if (fontSize == 1) ret = 52.0;
         if (fontSize == 2) ret = 46.0;
         if (fontSize == 3) ret = 92.0;
      } else if (fontName.equals("6")) {
         ret = 27.0;
      } else if (fontName.equals("7")) {
         ret = fontSize == 0 ? 24.0 : 450.0;

         if (fontSize == 1)
            ret = 48.0;
      } else {
         // For an unknown font this gives a result of 1 whenever scale2 is nonzero.
         ret = scale2;
      }

      return ret / scale2;
   }

   // Comanda a impressão de uma etiqueta

   boolean printLabel(String filename, String  filenamePrn) {
      String[] cmd;
      TextFileReader rd;
      StringHolder line = new StringHolder("");
      IntHolder argctr = new IntHolder(0);

      cmd = new String[60];
      rd = new TextFileReader(500);
      rd.keyEnabled = debugMode;

      // The reader key is set only when debugMode is on.
      if (rd.keyEnabled)
         rd.keyString = "xpto";

      // All per-label state is reset here because each copy re-enters this method.
      pageNumber = 1;
      cursorY = 0.0;
      autoFeed = true;
      capturing = false;
      inHeader = false;
      suppressed = false;
      cutPaper = false;
      currentText = "";
      offsetY = 0.0;
      drawRaw = false;
      tempFileIndex = 0;
      lastHeight = 0.0;
      lastRow = -1;
      layoutPass = -1;
      lineIndex = 0;
      dateFormat = "YYYY-MM-DD";
      timeFormat = "HH:MM";
      decimalSeparator = ".";
      groupSeparator = "";
      byteCount = 0;

      // Mode -4 uses the "D" font and fixed sizes, and ends the label with ^XZ. The other mode
      // ends with PRINT.
      if (CDadosCarregados.pendingCodeA == -4) {
         fontName = "D";
         fontSize = 1.25;
         charHeight = 2.25;
      } else {
         fontName = "0";
         fontSize = 3.0;
         // charHeight is divided by whatever scale2 holds at this point, because PR is read later.
         charHeight = computeLabelLength();
      }

      if (!rd.openWithBom(filename)) {
         appendLog(180, CDadosCarregados.buildPrinterMessage(0, filename, 1, ""));
         return false;
      }

      charSource = rd;

      if (!processCommand(line, cmd, argctr)) {
         appendLog(181, CDadosCarregados.getPrinterMessage(4));
         rd.close2();
         return false;
      }

      // The optional header commands must come in the order NI, PR, PP. Each one reads the next
      // command only when it matched, so one out of order is taken as a body command.
      if (line.value.equalsIgnoreCase("NI")) {
         if (argctr.value != 1) {
            appendLog(182, CDadosCarregados.buildPrinterMessage(5, "NI", -1, ""));
            rd.close2();
            return false;
         }

         // NI sets the copy count only while copies2 is negative. The recursive calls below reuse
         // the value they already decremented, so NI is not reread. A caller must set copies2
         // negative before the first call, or the file's NI count is ignored.
         if (copies2 < 0)
            copies2 = CUtil.StringToInt(cmd[0]);

         if (!processCommand(line, cmd, argctr)) {
            appendLog(183, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      // The default scale is 8 unless PR gives one. PR's integer value is stored as a double.
      scale2 = 8.0;

      if (line.value.equalsIgnoreCase("PR")) {
         if (argctr.value != 1) {
            appendLog(184, CDadosCarregados.buildPrinterMessage(5, "PR", -1, ""));
            rd.close2();
            return false;
         }

         scale2 = CUtil.StringToInt(cmd[0]);

         if (!processCommand(line, cmd, argctr)) {
            appendLog(185, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      savePages();

      offsetX = 0.0;
      offsetY2 = 0.0;

      if (line.value.equalsIgnoreCase("PP")) {
         // PP needs six values: page width, page height, left margin, top margin, box width and
         // bottom margin. A page height of 0 means the length is taken from the printed content.
         if (argctr.value != 6) {
            appendLog(186, CDadosCarregados.buildPrinterMessage(5, "PP", -1, ""));
            rd.close2();
            return false;
         }

         if (!cmd[1].equals("0")) {
            String paperHeight = cmd[1];
         }

         pageWidth = CUtil.StringToDouble(cmd[0]);
         pageHeight = CUtil.StringToDouble(cmd[1]);
         marginLeft = CUtil.StringToDouble(cmd[2]);
         marginTop = CUtil.StringToDouble(cmd[3]);
         boxWidth = CUtil.StringToDouble(cmd[4]);
         bottomMargin = CUtil.StringToDouble(cmd[5]);
         baseMargin = pageHeight;
         // Marks where the paper header goes, since its length isn't known until EF is reached.
         writeString("[PAPEL]");

         // In -3 mode the vertical offset starts at the top margin.
         if (CDadosCarregados.pendingCodeA == -3)
            offsetY = marginTop;

         if (CDadosCarregados.pendingCodeA == -4)
            updateFont();

         if (!processCommand(line, cmd, argctr)) {
            appendLog(187, CDadosCarregados.getPrinterMessage(4));
            rd.close2();
            return false;
         }
      }

      // Commands are read until EF. Both branches read the same way, and only the logged code
      // shows whether autoFeed was on.
      while (!line.value.equalsIgnoreCase("EF")) {
         if (!autoFeed) {
            if (!processCommand(line, cmd, argctr)) {
               appendLog(192, CDadosCarregados.getPrinterMessage(10));
               rd.close2();
               return false;
            }
         } else {
            if (!processCommand(line, cmd, argctr)) {
               appendLog(194, CDadosCarregados.getPrinterMessage(10));
               rd.close2();
               return false;
            }
         }
      }

      if (CDadosCarregados.pendingCodeA == -4) {
         writeString("^XZ");
      } else {
         writeString("PRINT" + auxText + commandSuffix);
      }

      // The header is filled in only now, because with a page height of 0 the label length depends
      // on the final cursorY. In -4 mode, with marginTop 2, cursorY 30, charHeight 2.25 and scale
      // 8, the length is (2+30+2.25)*8+1 = 275. In the other mode, with cursorY 30, charHeight
      // 3.25 and scale 8, it is (30+3.25+1)*8 = 274.000.
      replaceInBuffer("[PAPEL]",
         (CDadosCarregados.pendingCodeA == -4) ?
            (pageHeight == 0.0) ?
               "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString((marginTop + cursorY + charHeight) * scale2 + 1.0, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0) :
               "^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale2, 12, 0) + "^LH" + CUtil.DoubleToString(marginLeft * scale2, 12, 0) + "," + CUtil.DoubleToString(marginTop * scale2, 12, 0) :
               (pageHeight == 0.0) ?
                  "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3 ) + " 200 200 " + CUtil.DoubleToString((cursorY + charHeight + 1.0) * scale2, 12, 3) + " 1" + auxText + commandSuffix :
                  "! " + CUtil.DoubleToString(marginLeft * scale2, 12, 3) + " 200 200 " + CUtil.DoubleToString(pageHeight * scale2, 12, 3) + " 1" + auxText + commandSuffix);

      rd.close2();

      // A dry run returns here, before anything is written and before copies2 is decremented. It
      // never repeats for further copies.
      if (dryRun)
         return true;

      FileOutputStream stream;

      if (!filenamePrn.equals("")) {
         try {
            stream = new FileOutputStream(filenamePrn);
         } catch (Exception excep) {
            appendLog(715, "Unable to open output file!");
            rd.close2();
            return false;
         }

         CUtil.stringToCharBytes(adText);

         try {
            // Only the first byteCount bytes of buffer are written.
            stream.write(buffer, 0, byteCount);
         } catch (Exception excep) {
            appendLog(716, "Unable to write to output file!");

            // A failed close is ignored, since the write error is already logged.
            try {
               stream.close();
            } catch (Exception excep2) {
            }

            rd.close2();
            return false;
         }

         try {
            stream.close();
         } catch (Exception excep) {
         }
      } else {
         // Without an output file nothing is written here. The result rests on appendLogAndCheck,
         // which gets errorCountB when it is positive and 10 otherwise.
         if (!appendLogAndCheck(
            512,
            CDadosCarregados.errorCountB > 0 ?
               CDadosCarregados.errorCountB :
               10)) {
            return false;
         }
      }

      // Each pass prints one copy, then calls itself for the next, re-reading the whole file. With
      // NI 3 and copies2 at -1 the count goes 3, 2, 1, 0, so three labels are printed. It ends at
      // 0, so reset it before printing again.
      copies2--;

      if (copies2 > 0) {
         if (!printLabel(filename, filenamePrn))
            return false;
      }

      return true;
   }

   boolean processSection(int row) {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // rowStates is 0 while this row's commands run and -1 afterwards. processCommand returning
      // false ends the section rather than signalling an error, so this returns true on every
      // path.
      rowStates[row] = 0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      rowStates[row] = -1;
      return true;
   }

   boolean processAllSegments() {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // lastRow is 0 during the first pass and -1 after it. Then only rows whose blockFlags are 0
      // or more get their own section.
      lastRow = 0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      lastRow = -1;

      for (int row = 0; row < lineCount; row++) {
         if (blockFlags[row] >= 0) {
            if (!processSection(row))
               return false;
         }
      }

      return true;
   }

   boolean runCountPass() {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      // With a repeat count of 0 the counting pass is skipped entirely.
      if (repeatCount == 0.0)
         return true;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // layoutPass is 0 only during this pass. offsetY restarts at 0 so the pass measures from the
      // top.
      layoutPass = 0;
      offsetY = 0.0;
      rc = processCommand(line, cmd, argctr);

      while (rc) {
         if (!autoFeed)
            rc = processCommand(line, cmd, argctr);
         else
            rc = processCommand(line, cmd, argctr);
      }

      layoutPass = -1;
      return true;
   }

   boolean readSegment(int row) {
      String[] cmd;
      StringHolder line;
      IntHolder argctr;
      boolean rc;

      line = new StringHolder("");
      cmd = new String[60];
      argctr = new IntHolder(0);
      // blockFlags is 0 while the row is being read and -1 afterwards.
      blockFlags[row] = 0;

      // Repeats until the block reports enabled. Each pass runs the block's commands, moves down
      // by its height, and steps the block forward.
      while (!blocks[row].enabled) {
         rc = processCommand(line, cmd, argctr);

         while (rc) {
            if (!autoFeed)
               rc = processCommand(line, cmd, argctr);
            else
               rc = processCommand(line, cmd, argctr);
         }

         offsetY += blockHeights[row];
         blockFlags[row] = 0;
         CUtil.moveNext(blocks[row]);
      }

      // The loop adds one block height per pass, and this takes one away. Three passes of height 5
      // leave offsetY 10 higher, and a block that is enabled on entry leaves it 5 lower.
      offsetY -= blockHeights[row];
      blockFlags[row] = -1;
      return true;
   }
}
