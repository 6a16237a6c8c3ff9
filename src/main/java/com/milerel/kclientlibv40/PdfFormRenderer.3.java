package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

public class PdfFormRenderer
{
    CMyFormDlg formDialog = null;
    ServerConnection spooledServer = null;
    PdfDocument doc = null;

    // plain-text report state

    String titleText;
    String[] lines;             // 100 string registers
    String outputName;
    String sourceName;
    int lineIndex;              // next free column in bitmapRows
    int[][] bitmapRows;         // row 0 and row 1 hold the two values set by CR
    String dateFormat;
    String timeFormat;
    String decimalSeparator;
    String groupSeparator;
    String lineBreak;

    boolean autoFeed;           // result of the current IF/IA/IO condition

    // PDF report state

    String adText;
    double fontSize;
    ArgEntry[] blocks;          // query result blocks
    String jobName;

    /**
     * Evaluates IF, IA, IO, EL and /IF into autoFeed. Returns false only when the argument count
     * is wrong, after logging; any other command is left untouched and returns true.
     */
    boolean runConditional(StringHolder cmd, String[] args, IntHolder argc)
    {
        if (cmd.value.equalsIgnoreCase("IF"))
        {
            if (argc.value != 4)
            {
                appendLog(19, CDadosCarregados.buildPrinterMessage(5,"IF",-1,""));
                return false;
            }

            String c2,c7,c9,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            // Drops the last and then the first character, so "'12'" becomes "12". A value without
            // a leading quote is used unchanged.
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            // Handles "[MMn]": the last character is dropped and the text after "[MM" is read as a
            // register number, so "[MM12]" becomes "12" and then lines[12]; a number outside 0..99
            // gives "". The result goes through the two checks below, so a register that itself
            // holds a "[<MM" or "[<RVAR" reference is substituted again.
            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            // "[<RVAR(n)..." loses 7 leading and 3 trailing characters, the form without
            // parentheses 6 and 2, so "[<RVAR(3)>]" and "[<RVAR3>]" both give "3". The value is
            // taken as c7 directly and never resolved further.
            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                // An out-of-range number leaves c7 as "".
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            // A to F compare both sides as numbers via StringToDouble, while G and H compare the
            // exact strings, case-sensitively. With an unknown operator IF leaves autoFeed as it
            // was, unlike IA and IO.
            c9 = args[2];
            if (c9.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c9.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c9.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));

            return true;
        }

        if (cmd.value.equalsIgnoreCase("IA"))
        {
// Two comparisons joined with AND; an unknown operator counts as true.

            if (argc.value != 8)
            {
                appendLog(20, CDadosCarregados.buildPrinterMessage(5, "IA",-1,""));
                return false;
            }

            String c2,c4,c5,c7,c10,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c5 = args[2];
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            // In this first comparison of IA, "[<MM" and "[<RVAR" are matched case-sensitively,
            // whereas IF, IO and the second comparison ignore case.
            if (CUtil.leftSubstring(s, 4).equals("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equals("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equals("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
                else
                    c7="";
            }
            else
                c7=s;

            if (c5.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c5.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));
            else
                autoFeed = true;

            c4=formatValueRef(args[4],args[5],"N","-1");

// fix arg7, if necessary, to remove the delimiters
            s=args[7];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            if (args[6].equalsIgnoreCase("A"))
                c10 = (CUtil.StringToDouble(c4) > CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("B"))
                c10 = (CUtil.StringToDouble(c4) < CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("C"))
                c10 = (CUtil.StringToDouble(c4) == CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("D"))
                c10 = (CUtil.StringToDouble(c4) >= CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("E"))
                c10 = (CUtil.StringToDouble(c4) <= CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("F"))
                c10 = (CUtil.StringToDouble(c4) != CUtil.StringToDouble(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("G"))
                c10 = (c4.equals(c7)) ? "true" : "false";
            else if (args[6].equalsIgnoreCase("H"))
                c10 = (!c4.equals(c7)) ? "true" : "false";
            else
                c10 = "true";

            // autoFeed still holds the first comparison here; the second one, kept as "true" or
            // "false" in c10, is ANDed into it.
            autoFeed = autoFeed && (c10.equalsIgnoreCase("true") ? true : false);

            return true;
        }

        if (cmd.value.equalsIgnoreCase("IO"))
        {
// Two comparisons joined with OR; an unknown operator counts as true.

            if (argc.value != 8)
            {
                appendLog(21, CDadosCarregados.buildPrinterMessage(5, "IO",-1,""));
                return false;
            }

            String c2,c4,c5,c7,c10,s;

// convert arg0 to literal or delimited value
            c2=formatValueRef(args[0],args[1],"N","-1");

// fix arg3, if necessary, to remove the delimiters
            s=args[3];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c5 = args[2];
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equals("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equals("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equals("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
                else
                    c7="";
            }
            else
                c7=s;

            if (c5.equalsIgnoreCase("A"))
                autoFeed = (CUtil.StringToDouble(c2) > CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("B"))
                autoFeed = (CUtil.StringToDouble(c2) < CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("C"))
                autoFeed = (CUtil.StringToDouble(c2) == CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("D"))
                autoFeed = (CUtil.StringToDouble(c2) >= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("E"))
                autoFeed = (CUtil.StringToDouble(c2) <= CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("F"))
                autoFeed = (CUtil.StringToDouble(c2) != CUtil.StringToDouble(c7));
            else if (c5.equalsIgnoreCase("G"))
                autoFeed = (c2.equals(c7));
            else if (c5.equalsIgnoreCase("H"))
                autoFeed = (!c2.equals(c7));
            else
                autoFeed = true;

            c4=formatValueRef(args[4],args[5],"N","-1");

// fix arg7, if necessary, to remove the delimiters
            s=args[7];
            if (s.startsWith("'")) // assume ends with '
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                s=CUtil.rightSubstring(s, s.length()-1);
            }

// substitute [MM/[<MM/[<RVAR, in that order
            c7 = "";

            if (CUtil.leftSubstring(s, 3).equalsIgnoreCase("[MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-1);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-3));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 4).equalsIgnoreCase("[<MM"))
            {
                s=CUtil.leftSubstring(s, s.length()-2);
                int line=CUtil.StringToInt(CUtil.rightSubstring(s, s.length()-4));
                if (line>=0 && line<100)
                    s=lines[line];
                else
                    s="";
            }

            if (CUtil.leftSubstring(s, 6).equalsIgnoreCase("[<RVAR"))
            {
                String t;
                if (CUtil.leftSubstring(s, 7).equalsIgnoreCase("[<RVAR("))
                {
                    t=CUtil.leftSubstring(s, s.length()-3);
                    t=CUtil.rightSubstring(t, t.length()-7);
                }
                else
                {
                    t=CUtil.leftSubstring(s, s.length()-2);
                    t=CUtil.rightSubstring(t, t.length()-6);
                }
                int vsnum=CUtil.StringToInt(t);
                if (vsnum>=0 && vsnum<100)
                    c7=lines[vsnum];
            }
            else
                c7=s;

            // The first comparison is already in autoFeed. An unknown second operator sets the
            // flag to true whatever the first comparison gave.
            c10 = args[6];
            if (c10.equalsIgnoreCase("A"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) > CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("B"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) < CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("C"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) == CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("D"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) >= CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("E"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) <= CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("F"))
                autoFeed = autoFeed || (CUtil.StringToDouble(c4) != CUtil.StringToDouble(c7));
            else if (c10.equalsIgnoreCase("G"))
                autoFeed = autoFeed || (c4.equals(c7));
            else if (c10.equalsIgnoreCase("H"))
                autoFeed = autoFeed || (!c4.equals(c7));
            else
                autoFeed = true;

            return true;
        }

        // Only inverts the current flag, so a second EL inverts it back.
        if (cmd.value.equalsIgnoreCase("EL")) // else for IF, IA, IO
        {
            if (argc.value != 0)
            {
                appendLog(1005, CDadosCarregados.buildPrinterMessage(5,"EL",-1,""));
                return false;
            }

            autoFeed = !autoFeed;
            return true;
        }

        // There is one flag and no stack, so an inner /IF ends every enclosing IF, IA or IO and
        // later commands run unconditionally. This branch has no return of its own and reaches the
        // shared return true below.
        if (cmd.value.equalsIgnoreCase("/IF")) // endif, also used for IA and IO
        {
            if (argc.value != 0)
            {
                appendLog(22, CDadosCarregados.buildPrinterMessage(5,"/IF",-1,""));
                return false;
            }

            autoFeed = true;
        }

        return true;
    }

    /**
     * Runs one script command; s2 carries the query text used by SQ. Each command returns false
     * only after logging an error, and unknown commands return true with no effect.
     */
    boolean runCommand(StringHolder cmd, String[] args, IntHolder argc, StringHolder s2)
    {
        if (cmd.value.equalsIgnoreCase("SQ")) // run a query into a block
        {
// Requires N1 (block number), with optional N2

            StringHolder s1 = new StringHolder("");

            if (argc.value != 1 && argc.value != 2)
            {
                appendLog(43, CDadosCarregados.buildPrinterMessage(5,"SQ",-1,""));
                return false;
            }

// make sure blocks is big enough to hold desired block index (0 based)

            int blockid=ensureCapacity2(CUtil.StringToInt(args[0])-1);

            // The query is expanded in a separate holder, so the caller's s2 keeps its unexpanded
            // text.
            s1.value = s2.value;

            int row;
            // The optional second argument defaults to 0 and is passed to loadConfigByTable as
            // text.
            if (argc.value == 2)
                row=CUtil.StringToInt(args[1]);
            else
                row=0;

            if (!expandMergeTags(s1))
            {
                appendLog(44, CDadosCarregados.getPrinterMessage(7)); // error
                return false;
            }

            String err=renderCell(blocks[blockid],row,s1.value); // non-empty=error
            if (!err.equals(""))
            {
                appendLog(46, CDadosCarregados.getPrinterMessage(8)+"\r\n"+s1.value+"\r\n"+err); // error
                return false;
            }

            // After a successful query the block's cursor is left on its first row.
            CUtil.moveFirst(blocks[blockid]);
            return true;
        }

        if (cmd.value.equalsIgnoreCase("DM")) // date mask
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(35, CDadosCarregados.buildPrinterMessage(5,"DM",-1,""));
                return false;
            }

            dateFormat = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("HM")) // time mask
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(36, CDadosCarregados.buildPrinterMessage(5,"HM",-1,""));
                return false;
            }

            timeFormat = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("DS")) // decimal separator
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"DS",-1,""));
                return false;
            }

            decimalSeparator = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("TS")) // thousands separator
        {
// Requires S1

            if (argc.value != 1)
            {
                // Log code 37 is shared by DS, TS and NL, so only the message text tells them
                // apart.
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"TS",-1,""));
                return false;
            }

            groupSeparator = args[0];
            return true;
        }

        if (cmd.value.equalsIgnoreCase("NL")) // new line characters
        {
// Requires N1 and N2: character codes of the line break; a zero code is skipped.

            if (argc.value != 2)
            {
                appendLog(37, CDadosCarregados.buildPrinterMessage(5,"NL",-1,""));
                return false;
            }

// set eol string
            char n1 = (char)CUtil.StringToInt(args[0]);
            char n2 = (char)CUtil.StringToInt(args[1]);
            if (n1>0)
                if (n2>0) lineBreak = String.valueOf(n1)+String.valueOf(n2);
                else lineBreak = String.valueOf(n1);
            else
                if (n2>0) lineBreak = String.valueOf(n2);
                else lineBreak = "";
            return true;
        }

        if (cmd.value.equalsIgnoreCase("MM")) // register copy command
        {
// Requires N1, N2 and N3, optionally N4 and N5

            if (argc.value != 3 && argc.value != 5)
            {
                appendLog(42, CDadosCarregados.buildPrinterMessage(5,"MM",-1,""));
                return false;
            }

// copy a register or a block cell into a register

            int m=CUtil.StringToInt(args[0]);
            // A target register outside 0..99 makes MM do nothing, though it still reports
            // success.
            if (m>=0 && m<100)
            {
                // The target is cleared before the source is read, so copying a register onto
                // itself (MM 5 0 5) empties it, and an out-of-range source register leaves it
                // empty.
                lines[m]="";

                int n1 = CUtil.StringToInt(args[1]); // 0 for register, else block number
                int n3 = CUtil.StringToInt(args[2]); // source register or column
                if (n1 == 0)
                {
                    if (n3>=0 && n3<100)
                        lines[m]=lines[n3];
                }
                else
                {
                    // A non-zero n1 is a 1-based block number; n3 is then a column of that block's
                    // current row.
                    int blockid=ensureCapacity2(n1-1);
                    lines[m]=CUtil.getCell(blocks[blockid],n3);
                }

// keep only a field of the value, split by the given separator character

                if (argc.value == 5)
                {
                    // args 3 and 4 give a field position and the character code of the separator
                    // that lines[m] is split on.
                    int n4 = CUtil.StringToInt(args[3]);
                    char n5 = (char)CUtil.StringToInt(args[4]);
                    lines[m]= CUtil.fieldAtString(lines[m],n4,String.valueOf(n5));
                }

            }

            return true;
        }

        if (cmd.value.equalsIgnoreCase("SP")) // sleep
        {
// Requires N1

            if (argc.value != 1)
            {
                appendLog(61, CDadosCarregados.buildPrinterMessage(5,"SP",-1,""));
                return false;
            }

            // Blocks the calling thread for the given number of milliseconds.
            CUtil.sleepMillis(CUtil.StringToInt(args[0]));

            return true;
        }

        if (cmd.value.equalsIgnoreCase("CR"))
        {
// Requires N1 and N2

            if (argc.value != 2)
            {
                appendLog(34, CDadosCarregados.buildPrinterMessage(5,"CR",-1,""));
                return false;
            }

            // Each CR fills the next column of both rows and then advances lineIndex, so pairs are
            // stored in the order the CR commands arrive.
            bitmapRows[0][lineIndex]=CUtil.StringToInt(args[0]);
            bitmapRows[1][lineIndex]=CUtil.StringToInt(args[1]);
            lineIndex++;
            return true;
        }

        if (cmd.value.equalsIgnoreCase("PI")) // set job name prefix
        {
// Requires S1

            if (argc.value != 1)
            {
                appendLog(936, CDadosCarregados.buildPrinterMessage(5,"PI",-1,""));
                return false;
            }

            // An empty name stays empty and a name equal to serverPort is cleared; any other name
            // gets a trailing "." so it can serve as a prefix, e.g. "INV" becomes "INV.".
            jobName = args[0];
            if (!jobName.equals(""))
                if (jobName.equals(CDadosCarregados.serverPort))
                    jobName="";
                else
                    jobName = jobName+".";
        }

        return true;
    }

    /**
     * Runs the query into the given block and returns "" on success or an error message otherwise.
     */
    String renderCell(ArgEntry ae, int row, String query)
    {
// if the block was used before, release its previous result

        if (ae.payload != null)
        {
            if (!ae.visible)
                ((DbQuery)ae.payload).freeResults();
            ae.payload = null;
        }

        DbSession rs = new DbSession();

        // The job name prefix and the row, as text, select the session configuration; failure
        // returns printer message 18.
        if (!rs.loadConfigByTable(jobName, CUtil.intToString(row),
                "",
                true))
        {
            return CDadosCarregados.getPrinterMessage(18);
        }

        if (!rs.execute(query))
            return rs.errorMessage;

    // store the block.

        ae.visible = !rs.local;

        // A query with no rows leaves payload null and width 0.
        if (rs.getRowCount()>0)
            ae.payload = rs.getCursor();

        // width is set to the row count and height to the column count; readers of a block must
        // use them that way round.
        ae.width = rs.getRowCount();
        ae.height = rs.getColumnCount();
        ae.scale = -1;

        rs.localQuery = null; // the block keeps the cursor, so close must not free it
        rs.close();
        return "";
    }

}
