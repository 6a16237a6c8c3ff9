/*
 * ControlItem is the abstract base for form controls. It holds public state that callers write
 * directly: position, colors, SQL binding, value limits and blink settings. Subclasses supply the
 * view operations, and the shared code here builds on them: SQL literal formatting, visibility and
 * borders, foreground blinking on a background thread, and insets for custom shape borders. The
 * static loadFromRecord fills a control from one result-set row by fixed column positions. It sets
 * the common fields, then branches on the control type code for subclass-specific setup and can
 * add the view to a layout.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Most fields are public and are assigned straight from loadFromRecord and from the subclasses, so
 * they act as shared state and not as encapsulated properties.
 */
public abstract class ControlItem
{
    /**
     * Compared with form.activeIndex and with 0 in setVisible to decide whether a border is shown;
     * loadFromRecord reads it from column 37 and raises form.counter to the largest value seen.
     */
    public int type;
    public String tag = "";
    /**
     * Read from column 0 of the record in loadFromRecord.
     */
    public int index;
    public boolean visible = true;
    public String value = "";
    public boolean editable = true;
    /**
     * loadFromRecord reads this field right after calling setStyle, so a custom border binding is
     * attached only if the subclass's setStyle stores the style here.
     */
    protected BorderStyle style = BorderStyle.NONE;
    /**
     * Shape drawn as a custom border; kept only while style is CUSTOM, and computeInsets reads its
     * shapeType, lineWidth, rounded and cornerRadii.
     */
    public ShapeView binding = null;

    /**
     * Captured by blinkLoop when blinking starts and passed to setForeColor once the loop ends.
     */
    public String backColor = "255255255";
    public String foreColor = "000000000";
    /**
     * The two color strings blinkLoop alternates between, indexed 0 and 1; filled by startBlink.
     */
    public String[] texts = new String[2];
    public String label;
    public int labelWidth;
    public int labelHeight;
    public CMyFormDlg form;
    public ControlList container;
    /**
     * Sleep time in milliseconds between blink steps.
     */
    public int delay;
    /**
     * Number of blink steps before the loop ends; -1 means it runs until stopped.
     */
    public int repeatCount;
    /**
     * Set by startBlink(false); the blink thread checks it only at the top of each iteration.
     */
    public boolean stopped;
    /**
     * True while blinkLoop is executing; startBlink uses it to choose between starting a thread
     * and requesting a restart.
     */
    public boolean running = false;
    /**
     * Tells a running blinkLoop to reset its step counter after the current sleep.
     */
    public boolean restartRequested;
    /**
     * Value 2 is treated as numeric by toSqlValue; loadFromRecord overwrites it from column 24 for
     * several control kinds.
     */
    public int dataType = 1;
    public boolean readOnly = false;
    public int offset = 0;
    /**
     * Indexed by form.orientation. loadFromRecord always writes entry 0 and writes entry 1 only in
     * scan modes 1 to 3. It never allocates the array, so the array and both entries must already
     * exist.
     */
    public Bounds[] bounds;
    public boolean changed = true;
    public boolean sized = true;
    public boolean underlined = false;
    public boolean centered = false;
    protected String prefix = "";
    protected String suffix = "";
    public int maxLength = -1;
    public enum BorderStyle { NONE, STANDARD, CUSTOM }
    /**
     * Holds x at index 0 and y at index 1, as passed to setPlacement.
     */
    public int[] position = new int[2];
    public enum WrapMode { NONE, WRAP }
    public String dataSource = "";
    /**
     * loadFromRecord sets minValue and maxValue to -1 during a control's setup and view creation.
     * It assigns the values from columns 30 and 41 only afterwards.
     */
    public int minValue = -1;
    public int maxValue = -1;
    public String sqlName = "";
    public String sqlTable = "";
    public String sqlColumn = "";
    /**
     * Filled with the type value returned by form.readColumnTypeAndMask during loading.
     */
    public int precision = -1;
    public String formatPattern = "";
    public String fontFace = "";
    public String captionText = "";
    /**
     * Abstract view operations each subclass implements. The shared code calls them: setBordered
     * from setVisible, refresh from setPlacement, getValue from toSqlValue, getLength from
     * applyState, and setForeColor from the blink loop.
     */
    public abstract void setHeight(int n);
    public abstract void setX(int n);
    public abstract void setY(int n);
    public abstract void setWidth2(int n);
    public abstract void setCaption(String s);
    public abstract void setText2(String s);
    public abstract void setAlign(int n);
    public abstract void setFormat(String s);
    public abstract void setForeColor(String s);
    public abstract void setStyle(BorderStyle bs);
    public abstract void setBordered(boolean b);
    public abstract void setValue(String s);
    public abstract void setChecked2(boolean b);
    public abstract String getValue();
    public abstract String getName();
    public abstract boolean isChecked();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getX();
    public abstract int getY();
    public abstract int getLength();
    public abstract void invalidate();
    public abstract View getView();
    public abstract void refresh();
    /**
     * loadFromRecord calls this with the target layout, an insertion index, the form as the
     * Context and a null view.
     */
    public abstract boolean addToLayout(AbsoluteLayout rl, int i, Context context,
        View view);

    /**
     * Maps a stored border code to a style: 1 gives STANDARD, 2 gives CUSTOM, and every other
     * value, including 0 and negatives, gives NONE. For example, a column 52 value of "2" yields
     * CUSTOM.
     */
    public static BorderStyle styleFromCode(int code)
    {
        if (code == 1)
            return BorderStyle.STANDARD;
        else
        if (code == 2)
            return BorderStyle.CUSTOM;
        else
            return BorderStyle.NONE;
    }

    /**
     * Only code 1 yields WRAP; any other value, including 0 or a negative, yields NONE.
     */
    public static WrapMode wrapFromCode(int code)
    {
        if (code == 1)
            return WrapMode.WRAP;
        else
            return WrapMode.NONE;
    }

    /**
     * Builds an SQL literal from getValue by doubling each single quote. With keepBrackets, a text
     * value such as O'Neil becomes 'O''Neil'. A numeric control (dataType 2) is never wrapped in
     * quotes whatever keepBrackets says, and an empty numeric value becomes "0" so the expression
     * still has an operand.
     */
    public final String toSqlValue(boolean keepBrackets)
    {
        String text = getValue().replace("'", "''");

        // type 2 is numeric and stays unquoted
        if (dataType != 2)
        {
            if (keepBrackets)
                text = "'" + text + "'";
        }
        else
        if (text.equals(""))
        {
            text = "0";
        }
        return text;
    }

    /**
     * saveNow clears the changed flag whatever the state. State 1 always clears sized and sets
     * centered and underlined from align and underlineMode being 1. State 3 does the same only
     * when getLength() is 0 or less, so state 3 with a length of 5 leaves those flags as they
     * were. Other states touch only changed.
     */
    public final void applyState(boolean saveNow, int state, int align, int underlineMode)
    {
        if (saveNow)
            changed = false;
        if (state == 1)
        {
            sized = false;
            centered = (align == 1);
            underlined = (underlineMode == 1);

        }
        else if (state == 3 && getLength() <= 0)
        {
            sized = false;
            centered = (align == 1);
            underlined = (underlineMode == 1);
        }
    }

    /**
     * A border is drawn only when the control is shown and its type equals form.activeIndex or is
     * 0; a hidden control is always unbordered. form must already be set, which loadFromRecord
     * does before any setVisible call.
     */
    public final void setVisible(boolean shown)
    {
        visible = shown;
        if (visible && (type == form.activeIndex || type == 0))
            setBordered(true);
        else
            setBordered(false);
    }

    /**
     * Runs on the thread started by startBlink. Each pass pushes texts[current] to setForeColor
     * through form.uiHandler, sleeps for delay and counts one step. With repeatCount 3 it shows
     * texts[0], texts[1], texts[0] and then leaves, because the counter reaches 3 after the third
     * update.
     */
    private final void blinkLoop()
    {
        int state = 0; // whether on or off
        int counter = 0; // loop count
        final String savedBackColor = backColor;
        // Set before the first update so a startBlink call made while this loop runs only requests
        // a restart and does not start a second thread.
        running = true;
        restartRequested = false;
        // held in a final holder so the Refreshable can read it
        final IntHolder currentState = new IntHolder(state);
        while (! stopped)
        {
            // The foreground change is handed to form.uiHandler so setForeColor runs there and not
            // on this background thread.
            CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable()
            {
                @Override
                public void refresh()
                {
                    setForeColor(texts[currentState.value]);
                }
            });

            ++counter;
            CUtil.sleepMillis(delay);

            // A restart resets only the step count; the blink phase continues, and the texts,
            // delay and repeatCount already replaced by startBlink take effect on the next pass.
            if (restartRequested)
            {
                restartRequested = false;
                counter = 0;
            }
            // With repeatCount -1 this never breaks, so the loop then ends only through stopped,
            // checked after the next update and sleep.
            if (repeatCount > 0 && counter >= repeatCount)
                break;
            // Toggles the phase between 0 and 1 so the two texts alternate.
            ++currentState.value;
            if (currentState.value > 1)
                currentState.value = 0;
        }
        // After the loop ends, the foreground is set on the UI handler to the backColor value
        // captured when blinking began.
        CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable()
        {
            @Override
            public void refresh()
            {
                setForeColor(savedBackColor);
            }
        });

        // Cleared after the final update, so a later startBlink sees no running loop and starts a
        // new thread.
        running = false;
    }

    /**
     * With start true it stores both texts, the delay and the count, and maps a count of 0 or less
     * to -1, meaning unlimited. It clears stopped and then either flags an already running loop to
     * restart its count or starts a new blink thread. With start false it only sets stopped, so
     * the loop finishes its current sleep before ending.
     */
    public final void startBlink(boolean start, String text1, String text2, int delayMs, int times)
    {
        if (start)
        {
            texts[0] = text1;
            texts[1] = text2;
            delay = delayMs;
            repeatCount = times;
            if (repeatCount <= 0)
                repeatCount = -1;
            stopped = false;
            if (running)
                restartRequested = true;
            else
            {
            /*
             * start a separate thread to do the blinking
             */
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        blinkLoop();
                    }
                }).start();
            }
        }
        else
        {
            stopped = true;
        }
    }

    /**
     * Stores the label text, its x and y position and its width, then calls refresh so the
     * subclass redraws with the new placement.
     */
    public final void setPlacement(String control, int x, int y, int width)
    {
        label = control;
        position[0] = x;
        position[1] = y;
        labelWidth = width;
        refresh();
    }

    /**
     * Writes insets into iX and iY only for a CUSTOM border with a bound shape; otherwise both
     * holders are left unchanged. form.orientation picks which bounds and corner radius entry to
     * use, so it must be a valid index into both arrays.
     */
    public final void computeInsets(IntHolder iX, IntHolder iY)
    {
        if (style != BorderStyle.CUSTOM)
            return;
        if (binding == null)
            return;
        // The orientation selects both the bounds entry and the corner radius entry used below.
        int scanMode = form.orientation;

        // For a circle, the inset along the longer side first takes half the size difference,
        // which centres a square of the shorter side. The ring gap is then added: a is the radius
        // minus the scaled line width, and a square inscribed in that circle leaves a gap of a -
        // a/√2. For width 100, height 60 and a scaled line width of 2: iXh = 20, a = 28, gap =
        // (int)(28 - 19.80) = 8, iYh = 10, iXh = 30.
        if (binding.shapeType == 4)
        {
            // insets for circle
            int ew = form.toPixels(bounds[scanMode].getWidth(), 1);
            int eh = form.toPixels(bounds[scanMode].getHeight(), 2);

            int iXh, iYh;
            if (ew > eh)
            {
                iXh = (form.toPixels(bounds[scanMode].getWidth(), 1)
                        - form.toPixels(bounds[scanMode].getHeight(), 2))
                    / 2;
                double a = form.toPixels(bounds[scanMode].getHeight(), 2) / 2
                    - form.scaleValue(binding.lineWidth);

                if (a <= 0) // no room for the 'inscribed' square
                    iYh = 0;
                else
                    iYh = form.scaleValue(binding.lineWidth)
                        + (int) (a - Math.sqrt(a * a / 2)); // space between circle and square
                // The horizontal inset combines the centring offset with the same ring gap used
                // vertically.
                iXh += iYh;
            }
            else
            {
                // Tall or square circle: the same calculation with width and height swapped, so
                // the vertical inset carries the centring offset.
                iYh = (form.toPixels(bounds[scanMode].getHeight(), 2)
                        - form.toPixels(bounds[scanMode].getWidth(), 1))
                    / 2;
                double a = form.toPixels(bounds[scanMode].getWidth(), 1) / 2
                    - form.scaleValue(binding.lineWidth);
                if (a <= 0)
                    iXh = 0;
                else
                    iXh = form.scaleValue(binding.lineWidth)
                        + (int) (a - Math.sqrt(a * a / 2));
                iYh += iXh;
            }

            // One extra pixel is added to each inset; the earlier example ends with iX 31 and iY
            // 11.
            iX.value = iXh + 1;
            iY.value = iYh + 1;
            // Each inset is clamped to half the control size in pixels, so opposite insets never
            // overlap.
            if (iX.value > 0 && iX.value * 2 > form.toPixels(bounds[scanMode].getWidth(), 1))
                iX.value = form.toPixels(bounds[scanMode].getWidth(), 1) / 2;
            if (iY.value > 0 && iY.value * 2 > form.toPixels(bounds[scanMode].getHeight(), 2))
                iY.value = form.toPixels(bounds[scanMode].getHeight(), 2) / 2;
        }
        else
        {
            // insets for regular borders
            iX.value = form.scaleValue(binding.lineWidth);

            if (binding.rounded)
                iX.value = Math.max(iX.value, form.scaleValue(binding.cornerRadii[scanMode]));

            iY.value = form.scaleValue(binding.lineWidth);


            // clamp insets to half the control size
            if (iX.value > 0 && iX.value * 2 > form.toPixels(bounds[scanMode].getWidth(), 1))
                iX.value = form.toPixels(bounds[scanMode].getWidth(), 1) / 2;
            // Same half-size clamp as for the horizontal inset.
            if (iY.value > 0 && iY.value * 2 > form.toPixels(bounds[scanMode].getHeight(), 2))
                iY.value = form.toPixels(bounds[scanMode].getHeight(), 2) / 2;
        }
    }

    /**
     * load from a DBQuery record
     * @param cl the control to fill
     * @param pri the fetched record
     * @param form the form
     * @param controlList the parent list
     * @param isNew whether the control's view is added to the layout (grids are always added)
     * @param al the layout the view is added to
     * @param addIndex position of the view in the layout
     * @param binding shape used as custom border
     */
    public static final void loadFromRecord(ControlItem cl, SqliteResultSet pri,
                                           CMyFormDlg form, ControlList controlList, boolean isNew,
                                           AbsoluteLayout al, int addIndex, ShapeView binding)
    {
        int controlType = 0;
        IntHolder typeN = new IntHolder(0);
        StringHolder maskHlder = new  StringHolder("");

        // Column 1 selects the switch branch below; cl must be an instance of the matching
        // subclass, or the cast there throws ClassCastException.
        controlType = CUtil.StringToInt( pri.getString( 1 ) );
        cl.tag = pri.getString(38);
        cl.form = form;
        cl.container = controlList;
        cl.index = CUtil.StringToInt( pri.getString( 0 ) );
        // Columns 2 to 5 hold the first bounds and columns 60 to 63 hold the second, each as x, y,
        // width and height.
        int newXTo = CUtil.StringToInt(pri.getString(2));
        int newYTo = CUtil.StringToInt(pri.getString(3));
        int newWidTo = CUtil.StringToInt(pri.getString(4));
        int newHeiTo = CUtil.StringToInt(pri.getString(5));
        int newXT = CUtil.StringToInt(pri.getString(60));
        int newYT = CUtil.StringToInt(pri.getString(61));
        int newWidT = CUtil.StringToInt(pri.getString(62));
        int newHeiT = CUtil.StringToInt(pri.getString(63));

        // setBounds receives right and bottom edges, so x 10 with width 50 gives a right edge of
        // 60.
        cl.bounds[0].setBounds(newXTo, newYTo, newXTo + newWidTo, newYTo + newHeiTo);

        // Scan modes 1 and 2 derive the second bounds through form.convertX and convertY. Mode 3
        // reads them from their own columns and takes the placement y from column 105. Any other
        // mode leaves bounds[1] unchanged and passes column 10 as both placement x and y.
        if (CDadosCarregados.scanMode == 1 ||
            CDadosCarregados.scanMode == 2 )
        {
            // second bounds are converted from the first
            cl.bounds[1].setBounds(
                form.convertX(newXTo),
                form.convertY(newYTo),
                form.convertX(newXTo + newWidTo),
                form.convertY(newYTo + newHeiTo));
            cl.setPlacement(pri.getString(9),
                CUtil.StringToInt(pri.getString(10)),
                form.convertY(CUtil.StringToInt(pri.getString(10))),
                CUtil.StringToInt(pri.getString(12)));
        }
        else
        {
            if (CDadosCarregados.scanMode == 3)
            {
                // second bounds are read from their own columns
                cl.bounds[1].setBounds(
                    newXT,
                    newYT,
                    newXT + newWidT,
                    newYT + newHeiT);
                cl.setPlacement(pri.getString(9),
                    CUtil.StringToInt(pri.getString(10)),
                    CUtil.StringToInt(pri.getString(105)),
                    CUtil.StringToInt(pri.getString(12)));
            }
            else
            {
                cl.setPlacement(pri.getString(9),
                    CUtil.StringToInt(pri.getString(10)),
                    CUtil.StringToInt(pri.getString(10)),
                    CUtil.StringToInt(pri.getString(12)));
            }
        }

        // form.counter ends up holding the largest type value among the loaded controls.
        cl.type = CUtil.StringToInt( pri.getString(37) );
        if (cl.type > form.counter)
            form.counter = cl.type;

        cl.setFormat( pri.getString( 42 ) );
        cl.setForeColor( pri.getString( 15 ) );
        // The border code comes from column 52; the binding check that follows depends on setStyle
        // having stored the style in the style field.
        cl.setStyle(styleFromCode(CUtil.StringToInt(pri.getString(52))));
        // Only a CUSTOM border keeps the shape, and the shape is marked transparent. Otherwise the
        // binding is dropped, so computeInsets returns without changing its holders.
        if (cl.style == BorderStyle.CUSTOM)
        {
            cl.binding = binding;
            if (binding != null)
                binding.transparent = true;
        }
        else
            cl.binding = null;
        cl.setWidth2( CUtil.StringToInt( pri.getString( 13 ) ) );

        // Codes 1 to 14 each cast the control to its subclass and configure it. Most branches add
        // the view only when isNew, while code 9 adds its view in every case.
        switch (controlType)
        {
        case 1:
            TextFieldControl tfc = (TextFieldControl) cl;
            tfc.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            tfc.setWrapMode(wrapFromCode(CUtil.StringToInt(pri.getString(106))));
            tfc.setText2(pri.getString(11));
            tfc.setCaption(pri.getString(27));
            tfc.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            if (isNew)
                tfc.addToLayout(al, addIndex, form, null);
            break;
        case 2:
            EditControl ec = (EditControl) cl;
            ec.dataType = CUtil.StringToInt(pri.getString( 24 ) );
            ec.numericInput = (CUtil.StringToInt(pri.getString( 16 )) == 1);
            // Negative values (column 64) and decimals (column 40) are read only for numeric
            // edits; an empty column 40 means no decimal places.
            if (ec.dataType == 2)
            {
                ec.allowNegative = ( CUtil.StringToInt(pri.getString(64)) != 0 );
                if (pri.getString(40).equals(""))
                    ec.hasDecimals = false;
                else
                {
                    ec.hasDecimals = true;
                    ec.decimalPlaces = CUtil.StringToInt(pri.getString(40));
                }
            }
            ec.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            // Change events are suspended while the edit is filled and restored at the end of this
            // branch, so loading raises no change events.
            boolean save = ec.changeEventEnabled;
            ec.changeEventEnabled = false;
            ec.formatMask = pri.getString(17);
            ec.formatPrefix = pri.getString(66);
            ec.formatSuffix = pri.getString(29);
            ec.changed = true;
            ec.readOnly = (CUtil.StringToInt(pri.getString(25)) == 1);
            ec.applyFormat = (CUtil.StringToInt(pri.getString(65)) == 1);
            // Column 7 is compared as text: any value except "0" checks the control, and "2" also
            // persists the text.
            ec.setChecked2( ! pri.getString( 7 ).equals( "0" ) );
            ec.setPersistText( pri.getString( 7 ).equals( "2" ) );
            // A maximum length applies only to text data (dataType 1), and minimum and maximum
            // values apply only to numeric data (dataType 2); otherwise the matching has-flags are
            // cleared.
            if (! pri.getString( 20 ).equals( "" ) && ec.dataType == 1 )
            {
                ec.hasMaxLength = true;
                ec.maxLength2 = CUtil.StringToInt( pri.getString( 20 ));
            }
            else
                ec.hasMaxLength = false;
            if (! pri.getString( 21 ).equals("") && ec.dataType == 2 )
            {
                ec.hasMinValue = true;
                ec.minValue2 = CUtil.StringToDouble(pri.getString(21));
            }
            else
                ec.hasMinValue = false;
            if (! pri.getString( 22 ).equals("") && ec.dataType == 2 )
            {
                ec.hasMaxValue = true;
                ec.maxValue2 = CUtil.StringToDouble(pri.getString( 22 ));
            }
            else
                ec.hasMaxValue = false;
            ec.captionText = pri.getString( 31 );
            ec.fontFace = pri.getString( 32 );
            ec.formatPattern = pri.getString( 33 );
            // typeN and maskHlder are reused for every control kind, so their results are copied
            // into precision and sqlColumn right away.
            form.readColumnTypeAndMask(ec.captionText, ec.formatPattern, typeN, maskHlder);
            ec.precision = typeN.value;
            ec.sqlColumn = maskHlder.value;
            ec.sqlTable = pri.getString( 34 );
            ec.sqlName = pri.getString( 35 );
            ec.setText2( pri.getString( 11 ) );
            ec.dataSource = pri.getString( 50 );
            ec.lastValueText = pri.getString( 18 );
            // For dataType 6 the initial text is the terminal number instead of column 18.
            if (ec.dataType == 6)
            {
                ec.lastValueText = CDadosCarregados.terminalNumber;
            }
            // The limits from columns 30 and 41 are applied before setValue and applyDefaultValue
            // only when there is an initial text, formatting is on, or the type is 5 or 6.
            if (! ec.lastValueText.equals("") ||
                    ec.applyFormat || ec.dataType == 5 ||
                    ec.dataType == 6)
            {
                ec.minValue = CUtil.StringToInt(pri.getString(30));
                ec.maxValue = CUtil.StringToInt(pri.getString(41));
            }
            if (! ec.lastValueText.equals(""))
                ec.setValue(ec.lastValueText);
            ec.applyDefaultValue();
            // Limits are reset to -1 around setHint and view creation and are then assigned from
            // columns 30 and 41 in every case.
            ec.minValue = -1; ec.maxValue = -1;
            ec.setHint(pri.getString(104));
            if (isNew)
                ec.addToLayout(al, addIndex, form, null);
            ec.minValue = CUtil.StringToInt(pri.getString(30));
            ec.maxValue = CUtil.StringToInt(pri.getString(41));
            ec.changeEventEnabled = save;

            break;
        case 3:
            ButtonField bf = (ButtonField) cl;
            // Column 16 selects the button style: 2 gives TOGGLE, 3 gives SWITCH, and any other
            // value gives NORMAL.
            int style2 = CUtil.StringToInt(pri.getString(16));
            if (style2 == 2)
                bf.realStyle = ButtonField.ButtonStyle.TOGGLE;
            else if (style2 == 3)
                bf.realStyle = ButtonField.ButtonStyle.SWITCH;
            else
                bf.realStyle = ButtonField.ButtonStyle.NORMAL;
            bf.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            bf.changed = true;
            bf.setText2(pri.getString(11));
            bf.onLabel = pri.getString(98);
            bf.offLabel = pri.getString(99);
            bf.minValue = -1; bf.maxValue = -1;
            bf.captionText = pri.getString( 31 );
            bf.fontFace = pri.getString( 32 );
            bf.formatPattern = pri.getString( 33 );
            form.readColumnTypeAndMask(bf.captionText, bf.formatPattern, typeN, maskHlder);
            bf.precision = typeN.value;
            bf.sqlColumn = maskHlder.value;
            bf.sqlTable = pri.getString( 34 );
            bf.sqlName = pri.getString( 35 );
            bf.dataSource = pri.getString( 50 );
            bf.dataType = (short) CUtil.StringToInt(pri.getString( 24 ));
            bf.setChecked2( CUtil.StringToInt(pri.getString( 7 )) != 0);
            bf.setCaption(pri.getString( 27 ));
            if (isNew)
                bf.addToLayout(al, addIndex, form, null);
            bf.minValue = CUtil.StringToInt(pri.getString(30));
            bf.maxValue = CUtil.StringToInt(pri.getString(41));
            break;

        case 4:
            RadioGroupField rf = (RadioGroupField) cl;
            rf.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            // Check notifications are suspended during setup and restored at the end of this
            // branch.
            boolean selEnable = rf.notifyOnCheck;
            rf.notifyOnCheck = false;
            rf.queryKind = CUtil.StringToInt(pri.getString(45));
            rf.dataSourceKind = CUtil.StringToInt(pri.getString(43));
            rf.changed = true;
            // The control is marked unsized only when the loaded data is dirty and the data source
            // kind is 1.
            if (CDadosCarregados.dirty && rf.dataSourceKind == 1)
                rf.sized = false;
            else
                rf.sized = true;
            rf.sqlSource = pri.getString(44);
            rf.tableQualifier = pri.getString(51);
            rf.tableOwner = pri.getString(97);
            // An empty owner falls back to form.tablePrefix, an owner equal to
            // CDadosCarregados.serverPort becomes no prefix, and any other owner gets a dot
            // appended: "sales" becomes "sales.".
            if (! rf.tableOwner.equals(""))
            {
                if (rf.tableOwner.equals(CDadosCarregados.serverPort))
                    rf.tableOwner = "";
                else
                    rf.tableOwner = rf.tableOwner + ".";
            }
            else
                rf.tableOwner = form.tablePrefix;

            rf.setText2(pri.getString(11));
            rf.minValue = -1; rf.maxValue = -1;
            rf.dataSource = pri.getString( 50 );
            rf.captionText = pri.getString( 31 );
            rf.formatPattern = pri.getString( 33 );
            form.readColumnTypeAndMask(rf.captionText, rf.formatPattern, typeN, maskHlder);
            rf.precision = typeN.value;
            rf.sqlColumn = maskHlder.value;
            rf.tableName = pri.getString(46);
            rf.valueColumn = pri.getString(47);
            // An empty value column becomes the literal '' so a generated query still has a column
            // expression.
            if (rf.valueColumn.equals(""))
                rf.valueColumn = "''";
            rf.displayColumn = pri.getString(32);
            rf.sqlTable = pri.getString( 34 );
            rf.sqlName = pri.getString( 35 );
            rf.sqlVersion = pri.getString(67);
            rf.whereClause = pri.getString(49);
            rf.orderClause = pri.getString(48);
            rf.dataType = (short) CUtil.StringToInt( pri.getString(24) );
            rf.readOnly = (CUtil.StringToInt(pri.getString(25)) == 1);
            rf.perRow = (short) CUtil.StringToInt( pri.getString( 16 ) );
            // At least one item per row is kept, so 0 or a negative from column 16 becomes 1.
            if (rf.perRow <= 0)
                rf.perRow = 1;
            rf.setChecked2( CUtil.StringToInt( pri.getString(7) ) != 0 );
            if (isNew)
                rf.addToLayout(al, addIndex, form, null);
            rf.minValue = CUtil.StringToInt(pri.getString(30));
            rf.maxValue = CUtil.StringToInt(pri.getString(41));
            rf.notifyOnCheck = selEnable;
            break;

        case 5:
            ButtonControl  sf = (ButtonControl) cl;
            sf.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            sf.setText2(pri.getString(11));
            sf.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            sf.setCaption( pri.getString( 27 ) );
            if (isNew)
                sf.addToLayout(al, addIndex, form, null);
            break;

        case 6:
            ComboField cf = (ComboField) cl;
            cf.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            // Reuses the save variable from the edit branch to hold the select flag until setup is
            // complete.
            save = cf.selectEnabled;  // suspend select notification while creating selections
            cf.selectEnabled = false;
            cf.sourceMode = CUtil.StringToInt(pri.getString(45));

            cf.dataMode = CUtil.StringToInt(pri.getString(43));
            cf.sourceExpression = pri.getString(44);
            cf.changed = true;
            // Same dirty rule as for radio groups: unsized only when dirty and the data mode is 1.
            if (CDadosCarregados.dirty && cf.dataMode == 1)
                cf.sized = false;
            else
                cf.sized = true;
            cf.parentTable = pri.getString(51);
            cf.childTable = pri.getString(97);
            // Same owner prefix rule as above: empty uses the form prefix, the server port value
            // gives none, and anything else gets a trailing dot.
            if (! cf.childTable.equals(""))
            {
                if (cf.childTable.equals(CDadosCarregados.serverPort))
                    cf.childTable = "";
                else
                    cf.childTable = cf.childTable + ".";
            }
            else
                cf.childTable = form.tablePrefix;

            cf.dataType = CUtil.StringToInt( pri.getString(24) );
            cf.minValue = -1;
            cf.maxValue = -1;
            cf.dataSource = pri.getString(50);
            cf.captionText = pri.getString( 31 );
            cf.formatPattern = pri.getString( 33 );
            form.readColumnTypeAndMask(cf.captionText, cf.formatPattern, typeN, maskHlder);
            cf.precision = typeN.value;
            cf.sqlColumn = maskHlder.value;
            cf.tableName = pri.getString(46);
            cf.valueColumn = pri.getString(47);
            if (cf.valueColumn.equals(""))
                cf.valueColumn = "''";
            cf.descriptionColumn = pri.getString(32);
            cf.sqlTable = pri.getString( 34 );
            cf.sqlName = pri.getString( 35 );
            cf.queryVersion = pri.getString(67);
            cf.filterClause = pri.getString(49);
            cf.orderClause = pri.getString(48);
            cf.setText2(pri.getString(11));
            cf.readOnly = (CUtil.StringToInt(pri.getString(25)) == 1);
            cf.setChecked2( CUtil.StringToInt( pri.getString(7) ) != 0 );
            if (isNew)
                cf.addToLayout(al, addIndex, form, null);
            cf.minValue = CUtil.StringToInt(pri.getString(30));
            cf.maxValue = CUtil.StringToInt(pri.getString(41));
            cf.selectEnabled = save;
            break;

        case 7:
            GraphicObject pc = (GraphicObject) cl;
            pc.setVisible( CUtil.StringToInt(pri.getString(6)) == 1);
            pc.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            if (isNew)
                pc.addToLayout(al, addIndex, form, null);
            break;

        case 8:
            ChoiceControl bgf = (ChoiceControl) cl;
            bgf.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            String colStr;
            int selAlpha, selTextColor;
            // read optional background style information
            if (CUtil.StringToInt(pri.getString(69)) == 1)
            {
                colStr = pri.getString(74);
                if (colStr.equals("") || CUtil.StringToInt(colStr) < 0)
                    selAlpha = Color.rgb(51,153,255);
                else
                    selAlpha = CUtil.parseArgbColor(colStr);
                colStr = pri.getString(78);
                if (colStr.equals(""))
                    selTextColor = CUtil.parseArgbColor(pri.getString(11));
                else if (CUtil.StringToInt(colStr) < 0)
                    selTextColor = Color.rgb(255,255,255);
                else
                    selTextColor = CUtil.parseArgbColor(colStr);


                bgf.setStyle(true,
                    CUtil.StringToInt(pri.getString(70)),  // gradient
                    CUtil.parseArgbColor( pri.getString( 72 )),  // start
                    CUtil.parseArgbColor( pri.getString( 73 )),  // end
                    selAlpha,
                    selTextColor,
                    pri.getString(16).equals("1")
                );
            }
            else
            {
                // An unstyled choice control receives zero colors and false flags.
                bgf.setStyle(false, 0, 0, 0, 0, 0, false);
            }
            // Selection-change messages are suspended for the rest of this branch and restored
            // after the view is added.
            selEnable = bgf.selectionChangeEnabled;
            bgf.selectionChangeEnabled = false;  // suspend selection changed msgs while creating
            bgf.sourceMode = CUtil.StringToInt( pri.getString(45) );

            bgf.dataMode = CUtil.StringToInt(pri.getString(43));
            bgf.sourceExpression = pri.getString(44);
            bgf.changed = true;
            if (CDadosCarregados.dirty && bgf.dataMode == 1)
                bgf.sized = false;
            else
                bgf.sized = true;
            bgf.parentTable = pri.getString(51);
            bgf.childTable = pri.getString(97);
            if (! bgf.childTable.equals(""))
            {
                if (bgf.childTable.equals(CDadosCarregados.serverPort))
                    bgf.childTable = "";
                else
                    bgf.childTable = bgf.childTable + ".";
            }
            else
                bgf.childTable = form.tablePrefix;

            bgf.dataType = (short) CUtil.StringToInt( pri.getString( 24 ));
            bgf.minValue = -1;
            bgf.maxValue = -1;

            bgf.dataSource = pri.getString(50);
            bgf.captionText = pri.getString( 31 );
            bgf.formatPattern = pri.getString(33);
            form.readColumnTypeAndMask(bgf.captionText, bgf.formatPattern, typeN, maskHlder);
            bgf.precision = typeN.value;
            bgf.sqlColumn = maskHlder.value;
            bgf.tableName = pri.getString(46);
            bgf.valueColumn = pri.getString(47);
            if (bgf.valueColumn.equals(""))
                bgf.valueColumn = "''";
            bgf.descriptionColumn = pri.getString(32);
            bgf.sqlTable = pri.getString(34);
            bgf.sqlName = pri.getString(35);
            bgf.queryVersion = pri.getString(67);
            bgf.filterClause = pri.getString(49);
            bgf.orderClause = pri.getString(48);
            bgf.setText2(pri.getString(11));
            bgf.readOnly = (CUtil.StringToInt(pri.getString(25)) == 1);
            bgf.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            if (isNew)
                bgf.addToLayout(al, addIndex, form, null);
            bgf.minValue = CUtil.StringToInt(pri.getString(30));
            bgf.maxValue = CUtil.StringToInt(pri.getString(41));
            bgf.selectionChangeEnabled = selEnable;
            break;

        case 9:
            TableControl gf = (TableControl) cl;
            gf.setVisible( CUtil.StringToInt(pri.getString(6)) == 1);
            gf.setHeaderStyle(
                CUtil.StringToInt(pri.getString(39)) != 0,
                CUtil.StringToInt(pri.getString(96)),
                pri.getString(107),
                CUtil.StringToInt(pri.getString(108)),
                pri.getString(109)
                );
            // Column 76 holds the scroll mode: above 1 turns on scroll bars, 2 or 4 horizontal
            // scrolling, 3 or 5 vertical scrolling, and 4, 5 or 6 zoom. Mode 4, for example, gives
            // scroll bars, horizontal scrolling and zoom but no vertical scrolling. Column 75 set
            // to 2 selects by cell, and any other value by row.
            if (CUtil.StringToInt(pri.getString(69)) == 1)
            {
                colStr = pri.getString(74);
                if (colStr.equals("") || CUtil.StringToInt(colStr) < 0)
                    selAlpha = Color.rgb(0,0,255);
                else
                    selAlpha = CUtil.parseArgbColor(colStr);
                colStr = pri.getString(78);
                if (colStr.equals(""))
                    selTextColor = CUtil.parseArgbColor(pri.getString(11));
                else if (CUtil.StringToInt(colStr) < 0)
                    selTextColor = Color.rgb(255,255,255);
                else
                    selTextColor = CUtil.parseArgbColor(colStr);

                gf.configure(true,
                    CUtil.StringToInt(pri.getString(76)) > 1,  // scroll bars
                    CUtil.StringToInt(pri.getString(70)),  // gradient
                    CUtil.StringToInt(pri.getString(71)) == 1,  // top/bottom only
                    CUtil.parseArgbColor(pri.getString(72)),  // start
                    CUtil.parseArgbColor(pri.getString(73)),  // end
                    selAlpha,
                    selTextColor,
                    (CUtil.StringToInt(pri.getString(75)) == 2) ?
                        TableControl.SELECT_BY_CELL : TableControl.SELECT_BY_ROW,
                    CUtil.StringToInt(pri.getString(76)) == 2 ||
                        CUtil.StringToInt(pri.getString(76)) == 4,  // horiz scroll
                    CUtil.StringToInt(pri.getString(76)) == 3 ||
                        CUtil.StringToInt(pri.getString(76)) == 5,  // vert scroll
                    CUtil.StringToInt(pri.getString(76)) == 4 ||
                        CUtil.StringToInt(pri.getString(76)) == 5 ||
                        CUtil.StringToInt(pri.getString(76)) == 6// zoom
                    );
            }
            else
            {
                gf.configure(false, false, 0, false,
                    0,0,0,0,
                    0, false, false, false);
            }
            // Final copies let the anonymous Refreshable below reach the grid, layout, index and
            // form.
            final TableControl grid = gf;
            final AbsoluteLayout layout = al;
            final int viewId = addIndex;
            final CMyFormDlg fm = form;
            save = grid.X6;
            grid.X6 = false;

            grid.sized = true;
            grid.sqlVersion = pri.getString(67);
            grid.filterExpr = pri.getString(49);
            grid.orderExpr = pri.getString(48);
            grid.queryMode = CUtil.StringToInt(pri.getString(43));
            grid.fullExpr = pri.getString(44);
            grid.sourceTable = pri.getString(51);
            grid.sourceAlias = pri.getString(97);
            // Same alias prefix rule as the other data-bound controls.
            if (! grid.sourceAlias.equals(""))
            {
                if (grid.sourceAlias.equals(CDadosCarregados.serverPort))
                    grid.sourceAlias = "";
                else
                    grid.sourceAlias += ".";
            }
            else
                grid.sourceAlias = form.tablePrefix;

            grid.setText2(pri.getString(11));
            grid.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            grid.dividerMode = CUtil.StringToInt(pri.getString(68));
            colStr = pri.getString(77);
            // The divider falls back to a fixed gray when column 77 is empty or negative, or when
            // the grid is not editable.
            if (colStr.equals("") || CUtil.StringToInt(colStr) < 0 || !grid.editable)
                grid.dividerColor = Color.argb(255, 180, 180, 180);
            else
                grid.dividerColor = CUtil.parseArgbColor(pri.getString(77));

            // the grid view is always added, on the UI handler
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
            {
                @Override
                public void refresh()
                {
                    grid.addToLayout(layout, viewId, fm, null);
                }
            });
            grid.X6 = save;
            break;
        case 10:
            ShapeView shp = (ShapeView) cl;

            // pendingFlag stays true while the shape's fields are filled and is cleared before the
            // line-height adjustment and view creation.
            shp.pendingFlag = true;
            shp.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            // Position and size are copied from the bounds chosen by form.orientation, which must
            // already be set for this record.
            shp.leftPos = shp.bounds[form.orientation].getX();
            shp.topPos = shp.bounds[form.orientation].getY();
            shp.width = shp.bounds[form.orientation].getWidth();
            shp.height = shp.bounds[form.orientation].getHeight();
            shp.foreColor = pri.getString(14);
            shp.shapeType = CUtil.StringToInt(pri.getString(16));
            shp.lineWidth = CUtil.StringToInt(pri.getString(23));
            shp.dashMode = CUtil.StringToInt(pri.getString(57));
            shp.rounded = (CUtil.StringToInt(pri.getString(86)) == 1);
            // The first corner radius comes from column 87. Only scan mode 3 reads the second from
            // column 88; every other mode keeps its current value.
            shp.cornerRadii[0] = CUtil.StringToInt(pri.getString(87));

            if (CDadosCarregados.scanMode == 2)
                shp.cornerRadii[1] = shp.cornerRadii[1];
            else if (CDadosCarregados.scanMode == 3)
                shp.cornerRadii[1] = CUtil.StringToInt(pri.getString(88));
            else
                shp.cornerRadii[1] = shp.cornerRadii[1];
            shp.borderMask = CUtil.fieldAtChar( pri.getString( 110 ), 0, (char) 2 );
            shp.pendingFlag = false;
            if (shp.shapeType == 1) // horizontal line
            {
                // the height follows the line width, scaled for the second bounds

                shp.bounds[0].setHeight(shp.lineWidth);

                // The second bounds' height is the line width times form.getScale(), rounded, so
                // line width 3 at scale 1.5 gives 5.
                shp.bounds[1].setHeight((int) Math.round(shp.lineWidth * form.getScale()));
            }
            if (isNew)
                shp.addToLayout(al, addIndex, form, null);
            break;
        case 11:
            ImageItem vho = (ImageItem) cl;
            // Without the column 69 flag, the image area covers the whole control, from 0,0 to the
            // width and height read from columns 4 and 5.
            if (CUtil.StringToInt(pri.getString(69)) == 1)  // if virtual hotspot
            {
                vho.setBounds(true, CUtil.StringToInt(pri.getString(58)), CUtil.StringToInt(pri.getString(59)),
                    CUtil.StringToInt(pri.getString(80)),
                    CUtil.StringToInt(pri.getString(81)),
                    CUtil.StringToInt(pri.getString(82)),
                    CUtil.StringToInt(pri.getString(83)),
                    CUtil.StringToInt(pri.getString(84)),
                    CUtil.StringToInt(pri.getString(85)));
            }
            else
                vho.setBounds(false, 0, 0, newWidTo, newHeiTo, 0, 0, newWidTo, newHeiTo);
            vho.touchMode = CUtil.StringToInt(pri.getString(53));
            vho.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            vho.changed = true;
            vho.captionText = pri.getString(31);
            vho.fontFace = pri.getString(32);
            vho.formatPattern = pri.getString(33);
            form.readColumnTypeAndMask(vho.captionText, vho.formatPattern, typeN, maskHlder);
            vho.precision = typeN.value;
            vho.sqlColumn = maskHlder.value;
            vho.dataSource = pri.getString(50);
            vho.setHeight2(CUtil.StringToInt(pri.getString(16)));
            vho.setChecked2( CUtil.StringToInt(pri.getString(7)) != 0);
            // The base path and the displayed value are both results of form.CalculaExpressaoStr:
            // the path from column 36 and the value from the data source expression in column 50.
            vho.basePath = form.CalculaExpressaoStr(pri.getString(36),null);
            vho.setPressedPath(pri.getString(55));
            vho.setValue(form.CalculaExpressaoStr(vho.dataSource,null));
            vho.setCaption(pri.getString(27));
            vho.setText2(pri.getString(11));
            if (isNew)
                vho.addToLayout(al, addIndex, form, null);
            break;

        case 12:
            ChartBlock ch = (ChartBlock) cl;
            ch.chartType = CUtil.StringToInt(pri.getString(16));
            ch.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            ch.setText2(pri.getString(11));
            ch.setCaption(pri.getString(27));
            ch.dataMode = CUtil.StringToInt(pri.getString(43));
            ch.sourceQuery = pri.getString(44);
            ch.changed = true;
            if (CDadosCarregados.dirty && ch.dataMode == 1)
                ch.sized = false;
            else
                ch.sized = true;
            ch.fromTable = pri.getString(51);
            ch.keyTable = pri.getString(97);
            if (! ch.keyTable.equals(""))
            {
                if (ch.keyTable.equals(CDadosCarregados.serverPort))
                    ch.keyTable = "";
                else
                    ch.keyTable = ch.keyTable + ".";
            }
            else
                ch.keyTable = form.tablePrefix;

            ch.tableName = pri.getString(46);
            ch.labelColumn = pri.getString(47);
            ch.valueExpression = pri.getString(56);
            ch.keyExpression = pri.getString(55);
            // Chart types 6 and 7 keep empty label, value and key expressions as they are; every
            // other type replaces each empty one with the literal ''.
            if (ch.chartType != 6 && ch.chartType != 7)
            {
                // empty expressions default to ''
                if (ch.labelColumn.equals(""))
                    ch.labelColumn = "''";
                if (ch.valueExpression.equals(""))
                    ch.valueExpression = "''";
                if (ch.keyExpression.equals(""))
                    ch.keyExpression = "''";
            }
            ch.seriesColumn = pri.getString(32);
            ch.queryVersion = pri.getString(67);
            ch.whereClause = pri.getString(49);
            ch.orderClause = pri.getString(48);
            ch.setLabelSize(CUtil.StringToInt(pri.getString(96)));
            ch.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            ch.seriesLabelOverride = pri.getString(14);
            ch.domainLabel = pri.getString(17);
            ch.rangeLabel = pri.getString(18);
            ch.rangeMinText = pri.getString(21);
            ch.rangeMaxText = pri.getString(22);
            // Column 70 is read here as a decimal range increment, while other control kinds use
            // the same column as a gradient code.
            ch.rangeIncrement = CUtil.StringToDouble(pri.getString(70));
            ch.gridStyle = CUtil.StringToInt(pri.getString(68));
            if (isNew)
                ch.addToLayout(al, addIndex, form, null);
            break;

        case 13:
            RecordGridControl gb = (RecordGridControl) cl;
            // Layout kind, cell size and column count are read for layout 0. Scan mode 2 copies
            // the kind and count and converts the cell size, mode 3 reads its own columns, and
            // other modes keep the current second-layout values.
            gb.layoutKinds[0] = CUtil.StringToInt(pri.getString(90));

            gb.cellSizes[0].width = (CUtil.StringToInt(pri.getString(92)));
            gb.cellSizes[0].height = (CUtil.StringToInt(pri.getString(94)));
            gb.columnCounts[0] =  CUtil.StringToInt(pri.getString(102));
            if (gb.columnCounts[0] <= 0)
                gb.columnCounts[0] = 1;

            if (CDadosCarregados.scanMode == 2)
            {
                gb.layoutKinds[1] = CUtil.StringToInt(pri.getString(90));
                gb.cellSizes[1].width = form.convertX(CUtil.StringToInt(pri.getString(92)));
                gb.cellSizes[1].height = form.convertY(CUtil.StringToInt(pri.getString(94)));
                gb.columnCounts[1] = gb.columnCounts[0];
            }
            else if (CDadosCarregados.scanMode == 3)
            {
                gb.layoutKinds[1] = CUtil.StringToInt(pri.getString(91));

                gb.cellSizes[1].width = (CUtil.StringToInt(pri.getString(93)));
                gb.cellSizes[1].height = (CUtil.StringToInt(pri.getString(95)));
                gb.columnCounts[1] =  CUtil.StringToInt(pri.getString(103));
            }
            // The second column count is clamped to at least 1 in every scan mode, as the first
            // one is.
            if (gb.columnCounts[1] <= 0)
                gb.columnCounts[1] = 1;
            gb.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            gb.sized = true;
            gb.dbVersion = pri.getString(67);
            gb.whereSql = pri.getString(49);
            gb.orderSql = pri.getString(48);
            gb.sourceType = CUtil.StringToInt(pri.getString(43));
            gb.customSql = pri.getString(44);
            gb.tableName = pri.getString(51);

            gb.tableOwner = pri.getString(97);
            if (! gb.tableOwner.equals(""))
            {
                if (gb.tableOwner.equals(CDadosCarregados.serverPort))
                    gb.tableOwner = "";
                else
                    gb.tableOwner = gb.tableOwner + ".";
            }
            else
                gb.tableOwner = form.tablePrefix;

            gb.foreColor = pri.getString(11);
            gb.setText2(gb.foreColor);
            gb.setChecked2(CUtil.StringToInt(pri.getString(7)) != 0);
            colStr = pri.getString(74);
            // A column 74 value of "-2" selects a fixed built-in color; any other value is parsed
            // as given.
            if ( colStr.equals("-2") )
                gb.selectedColor = CUtil.parseArgbColor("041164204");
            else
                gb.selectedColor = CUtil.parseArgbColor(colStr);
            gb.selectionStyle = CUtil.StringToInt(pri.getString(75));
            // Column definitions are loaded before the view is added, so the view is built with
            // them.
            gb.loadColumnDefinitions();
            if (isNew)
                gb.addToLayout(al, addIndex, form, null);
            break;

        case 14:
            HtmlViewer st = (HtmlViewer) cl;
            st.setVisible(CUtil.StringToInt(pri.getString(6)) == 1);
            st.changed = true;
            st.setChecked2(! pri.getString(7).equals("0"));
            st.captionText = pri.getString( 31 );
            st.fontFace = pri.getString( 32 );
            st.formatPattern = pri.getString( 33 );
            form.readColumnTypeAndMask(st.captionText, st.formatPattern, typeN, maskHlder);
            st.precision = typeN.value;
            st.sqlColumn = maskHlder.value;
            st.sqlTable = pri.getString( 34 );
            st.sqlName = pri.getString( 35 );
            st.setText2(pri.getString(11));
            st.dataSource = pri.getString( 50 );
            st.minValue = -1; st.maxValue = -1;
            st.setValue(pri.getString( 18 ));
            st.setCaption(pri.getString(27));
            if (isNew)
                st.addToLayout(al, addIndex, form, null);
            st.minValue = CUtil.StringToInt(pri.getString(30));
            st.maxValue = CUtil.StringToInt(pri.getString(41));
            break;

        // An unknown type code gets only the common fields set above: no subclass setup and no
        // view.
        default:
            break;
        }
    }

}
