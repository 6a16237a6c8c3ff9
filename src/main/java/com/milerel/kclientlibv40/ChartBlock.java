/*
 * Shows a chart control on a form and fills it from a database query. loadData builds SQL in one
 * of two ways: from the configured table and column fields (dataMode 2), or from an evaluated
 * custom query (dataMode 3). It runs the query and copies each row into the parallel arrays
 * valueStrings, labelStrings and colorValues, plus groupKeys and groupNames for chart types 4 to
 * 7. refreshChart then rebuilds the view's series from those arrays on form.uiHandler, with
 * separate branches for type 1, types 2–3 and types 4–7. addToLayout creates or adopts the view,
 * replays the stored fields through the setters, places it by bounds[form.orientation] and wires
 * the X1 and X18 actions. Those actions depend on flags from setFormat, so setFormat has to run
 * before addToLayout.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps all chart settings and the last loaded rows in plain fields, so a view that is recreated
 * can be filled again from them. widget is null until addToLayout runs and again after isChecked,
 * and most methods that touch it check for that first.
 */
public class ChartBlock extends ControlItem
{
    /**
     * The displayed chart view. Its class follows chartType: com.a.b.a_2 for type 1 and com.a.e.r
     * for types 2 to 7. The casts in refresh, setForeColor and refreshChart depend on that
     * pairing.
     */
    com.a.b_2 widget = null;

    //Border color
    int borderColor;

    //Pie or Bar or Line
    int chartType;

    /**
     * Unscaled font size for axis numbers and legend text. refresh scales it through
     * form.scaleFontSize, while the title and the axis titles use position[form.orientation]
     * instead.
     */
    int labelSize = 0;
    /**
     * When not empty, this is the color string for every row of types 1 to 5, in place of the
     * color read from the result columns. Types 6 and 7 ignore it.
     */
    String seriesLabelOverride = "";

    //2: table, 3: custom query
    int dataMode = 0;
    /**
     * fromTable and keyTable are only used in dataMode 3, to pick the connection configuration.
     * dataMode 2 uses form.tablePrefix and tableName instead.
     */
    String fromTable = "";
    String keyTable = "";
    /**
     * In dataMode 2 with type 6 or 7, this is a list of column names separated by
     * CDadosCarregados.startMarker, one series per name. For other types, a non-empty value adds
     * it as the second selected data column.
     */
    String seriesColumn = "";
    String labelColumn = "";
    /**
     * For types 6 and 7, and for every type in dataMode 3, valueExpression and keyExpression are
     * marker-separated lists of expressions. Each token is evaluated into one series color and one
     * series name. For types 4 and 5 in dataMode 2, they are instead columns selected last and
     * first.
     */
    String valueExpression = "";
    String keyExpression = "";
    /**
     * Only the exact string "2.4" sends the where and order clauses through calc.translateSql. Any
     * other value uses calc.evaluateString.
     */
    String queryVersion = "";
    String whereClause = "";
    String orderClause = "";

    String tableName = "";
    /**
     * The whole SQL statement for dataMode 3. loadData passes it through calc.evaluateString
     * before executing it.
     */
    String sourceQuery = "";
    /**
     * Number of points held in the parallel arrays. For types 6 and 7 it is result rows times
     * series count. getLength reports it.
     */
    int rowCount = 0;
    /**
     * valueStrings, labelStrings and colorValues are parallel by point index. They are reallocated
     * only when a load yields at least one point. After an empty result the old arrays remain, but
     * rowCount is 0, so refreshChart draws nothing.
     */
    String[] valueStrings = null;
    String[] labelStrings = null;
    int[] colorValues = null;
    /**
     * The series name of each point, used only by types 4 to 7. refreshChart groups points by
     * matching it against groupNames.
     */
    String[] groupKeys = null;

    /**
     * The category labels of the largest series. The domain formatter of types 4 to 7 shows them
     * by index.
     */
    String[] groupLabels = null;
    /**
     * Distinct series names in the order first seen. addGroupValue appends to it, and groupCount
     * is its used length.
     */
    String[] groupNames = null;

    /**
     * In loadData this first counts the series tokens. For types 4 to 7 it is then reset and
     * counted again as addGroupValue finds distinct names.
     */
    int groupCount = 0;
    /**
     * Point count of the largest series. It sizes the bars and the domain range of types 4 to 7.
     */
    int maxGroupSize;

    //To X/Y labels on graph.
    String domainLabel = "";
    /**
     * When rangeMinText or rangeMaxText is non-empty, it fixes that end of the range axis through
     * CUtil.StringToInt. Both also feed the width estimate for the axis numbers.
     */
    String rangeLabel = "";
    String rangeMinText = "";
    String rangeMaxText = "";
    /**
     * 0 leaves the view's own range step in place. Any other value is applied as a fixed
     * increment.
     */
    double rangeIncrement = 0;
    /**
     * Any value other than 2 sets one graph paint to color 0, which is fully transparent in ARGB.
     */
    int gridStyle = 2;
    /**
     * Largest absolute value seen in the last load. refreshChart formats it to estimate how wide
     * the range numbers are.
     */
    double maxAbsValue = 0;

    //Clickable?
    boolean clickEnabled = true;
    /**
     * Both flags start true, but setFormat first clears them and then enables only the tokens it
     * finds. They are read when addToLayout attaches listeners and when isChecked removes them.
     */
    boolean longClickEnabled = true;

    /**
     * Sets inherited fields and allocates one Bounds per orientation. Every position getter and
     * setter indexes bounds by form.orientation, so that value has to be 0 or 1.
     */
    public ChartBlock()
    {
        offset = 12;
        type = 0;
        bounds = new Bounds[2];
        bounds[0] = new Bounds();
        bounds[1] = new Bounds();
        tag = "";
    }

    /**
     * Either builds a new view, when viewToUpdate is null, or adopts the given one. It then pushes
     * every stored setting onto it, draws the loaded data, and adds or moves the view in the
     * layout. It always returns true.
     */
    @Override
    public boolean addToLayout(AbsoluteLayout layout, int i, Context c, View viewToUpdate)
    {
        //Create the chart view
        if(viewToUpdate == null)
        {
            // Type 1 gets its own view class. Types 2 to 7 share com.a.e.r.
            if(chartType == 1)
            {
                widget = new com.a.b.a_2(c, "");
            }
            else if(chartType == 2 || chartType == 3
                    || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
            {
                widget = new com.a.e.r(c, "");

                // Types 2 and 3 get 0 here, and types 4 to 7 get 1.2 times the legend text size.
                // refresh makes the same split at chartType > 3.
                if (chartType != 4 && chartType != 5 && chartType != 6 && chartType != 7)
                    ((com.a.e.r) widget).getLegendWidget().a(0);
                else
                    ((com.a.e.r) widget).getLegendWidget().a(((com.a.e.r) widget).getLegendWidget().b().getTextSize() * 1.2f);
            }
        }
        else
        {
            // A reused view has to be of the class that matches chartType, because later casts
            // rely on it.
            widget = (com.a.b_2) viewToUpdate;
        }

        widget.a(0, 0,0, 0);
        // Reset on every call, so a STANDARD style always draws a black border.
        borderColor = Color.BLACK;

        // Each setter receives its own backing field, so these calls only replay stored values
        // onto the view. The pairs are: setText2 takes foreColor, setForeColor takes backColor,
        // and setCaption takes prefix.
        setVisible(visible);
        setWidth2(labelHeight);
        setText2(foreColor);
        setForeColor(backColor);
        setCaption(prefix);
        // Fonts and spacing are applied after the title and colors, so they measure against the
        // final title.
        refresh();

        setStyle(style);
        setChecked2(editable);
        // Draws rows loaded before the view existed, so a recreated view shows the previous data
        // without another query.
        refreshChart();

        if(viewToUpdate == null)
        {
            // The id is set before addView. setViewId also stores it in maxLength.
            this.setViewId(i);

            // toPixels gets 1 for horizontal values (x, width) and 2 for vertical ones (y,
            // height). All placement code here keeps that pairing.
            layout.addView(getView(), i, new AbsoluteLayout.LayoutParams(form.toPixels(bounds[form.orientation].getWidth(), 1),
                form.toPixels(bounds[form.orientation].getHeight(), 2), form.toPixels(bounds[form.orientation].getX(), 1),
                form.toPixels(bounds[form.orientation].getY(), 2)));
        }
        else
        {
            //Just update Layout.
            AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) widget.getLayoutParams();
            // Edits the view's existing LayoutParams in place. The cast assumes the view already
            // sits in an AbsoluteLayout.
            ll.x = form.toPixels(bounds[form.orientation].getX(), 1);
            ll.y = form.toPixels(bounds[form.orientation].getY(), 2);
            ll.width = form.toPixels(bounds[form.orientation].getWidth(), 1);
            ll.height = form.toPixels(bounds[form.orientation].getHeight(), 2);
            widget.setLayoutParams(ll);
        }

        //Enable click and long click, as specified
        if(clickEnabled && widget != null)
        {
            // A click sends action "X1" for this control's index on the form. The listener runs on
            // the UI thread, so new Handler() binds to that thread's looper.
            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CommandSender(new Handler(),form).runActionAsync(form.formId, index, "X1");
                }
            });
        }

        if(longClickEnabled && widget != null)
        {
            widget.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // When the container has a last grid, selectItem(container, false) is called
                    // on it before the long-press action is sent.
                    if(container.lastGrid != null)
                        container.lastGrid.selectItem(container, false);

                    new CommandSender(new Handler(),form).runActionAsync(form.formId, index, "X18");

                    // Returning true consumes the long press, so Android does not also deliver a
                    // click for it.
                    return true;
                }
            });
        }

        return true;
    }

    /**
     * Detaches the listeners and drops the view reference, always returning true. After this,
     * methods that check widget do nothing until addToLayout runs again. A listener is removed
     * only if its flag is still set.
     */
    @Override
    public boolean isChecked()
    {
        if(widget != null)
        {
            if (clickEnabled)
                widget.setOnClickListener(null);

            if(longClickEnabled)
                widget.setOnLongClickListener(null);
        }

        widget = null;
        return true;
    }

    /**
     * Stores the size and reapplies fonts right away. Without a view, refresh returns at once and
     * the size is applied on the next addToLayout.
     */
    public void setLabelSize(int labelS)
    {
        labelSize = labelS;
        refresh();
    }

    @Override
    public void refresh()
    {
        // cc is the scaled title and axis-title size, and cc2 the scaled number and legend size.
        // The spacing values below are sums of these two.
        if(widget == null)
            return;

        //Label Size + Font
        int cc = form.scaleFontSize(position[form.orientation]);
        int cc2 = form.scaleFontSize(labelSize);

        //Title font
        Paint paint = widget.getTitleWidget().c();
        if(paint != null)
        {
            paint.setTypeface(CUtil.createTypeface(label, labelWidth));
            paint.setTextSize(cc);

            // Setting the same title again is how this code gets the view to use the changed
            // paint. The same pattern follows for the domain and range labels.
            widget.setTitle(widget.getTitle());
        }

        //Adjust distance between area for title and graph area
        if(chartType == 1)
        {
            com.a.b.a_2 w = ((com.a.b.a_2) widget);
            // An empty title gets zero spacing. Otherwise the spacing equals the title font size.
            if(prefix.length() == 0)
                w.getPieWidget().e(0);
            else
                w.getPieWidget().e(cc);
        }
        else
        {
            com.a.e.r w = ((com.a.e.r) widget);
            // Example: with cc2 = 20, (int)(20 * .75) = 15, so 15 is passed with no title and cc +
            // 15 with one.
            if(prefix.length() == 0)
                w.getGraphWidget().e((int)((double)cc2 * .75));
            else
                w.getGraphWidget().e(cc + (int)((double)cc2 * .75));

            //Fonts for Graph
            paint = w.getDomainLabelWidget().c();
            if(paint != null)
            {
                paint.setTypeface(CUtil.createTypeface(label, labelWidth));
                paint.setTextSize(cc);
                w.setDomainLabel(w.getDomainLabel());

                // An empty domain title gets size 0, so no space is kept for it. Otherwise it gets
                // 1.2 times the title font.
                if(domainLabel.length() == 0)
                    w.getDomainLabelWidget().a(0, com.a.c.k.ABSOLUTE);
                else
                    w.getDomainLabelWidget().a(cc * 1.2f, com.a.c.k.ABSOLUTE);
            }

            //Fonts for Graph
            paint = w.getRangeLabelWidget().c();
            if(paint != null)
            {
                paint.setTypeface(CUtil.createTypeface(label, labelWidth));
                paint.setTextSize(cc);
                w.setRangeLabel(w.getRangeLabel());

                // As with the domain title, an empty range label reserves nothing and a non-empty
                // one reserves cc.
                if(rangeLabel.length() == 0)
                    w.getGraphWidget().h(0);
                else
                    w.getGraphWidget().h(cc);
            }

            paint = w.getGraphWidget().q();
            if(paint != null)
            {
                paint.setTypeface(CUtil.createTypeface(label, labelWidth));
                paint.setTextSize(cc2);

                //Just refresh
                w.setDomainLabel(w.getDomainLabel());
            }

            paint = w.getGraphWidget().r();
            if(paint != null)
            {
                paint.setTypeface(CUtil.createTypeface(label, labelWidth));
                paint.setTextSize(cc2);

                //Just refresh
                w.setRangeLabel(w.getRangeLabel());
            }

            paint = w.getLegendWidget().b();
            if(paint != null)
            {
                paint.setTypeface(CUtil.createTypeface(label, labelWidth));
                paint.setTextSize(cc2);

                //Just refresh
                w.setRangeLabel(w.getRangeLabel());

                // chartType > 3 covers the grouped types 4 to 7, the only ones whose legend gets a
                // size here. refreshChart also turns their legend on.
                if(chartType > 3)
                    w.getLegendWidget().a(cc2 * 1.2f, com.a.c.k.ABSOLUTE);
                else
                    w.getLegendWidget().a(0, com.a.c.k.ABSOLUTE);
            }

            //Padding from the label sizes
            if(domainLabel.length() == 0)
                w.getGraphWidget().g(cc2
                        + (chartType > 3 ? cc2 : 0));
            else
                w.getGraphWidget().g(cc + cc2
                        + (chartType > 3 ? cc2 : 0));

            //Pretend something changed.
            ((com.a.e.r) widget).getGraphWidget().l();
        }
    }

    /**
     * Stores foreColor and parses it with CUtil.parseArgbColor into the title paint. For types
     * other than 1 it also goes into the axis titles, axis numbers and legend text. It runs on the
     * calling thread, unlike setCaption, which uses form.uiHandler.
     */
    @Override
    public void setText2(String c)
    {
        foreColor = c;

        if(widget == null)
            return;

        //Title color
        Paint paint = widget.getTitleWidget().c();
        if(paint != null)
        {
            paint.setColor(CUtil.parseArgbColor(c));
            widget.setTitle(widget.getTitle());
        }

        //Series labels, legend text and axis numbers
        if(chartType != 1)
        {
            com.a.e.r w = ((com.a.e.r) widget);

            paint = w.getDomainLabelWidget().c();
            if(paint != null)
            {
                paint.setColor(CUtil.parseArgbColor(c));
                w.setDomainLabel(w.getDomainLabel());
            }

            paint = w.getRangeLabelWidget().c();
            if(paint != null)
            {
                paint.setColor(CUtil.parseArgbColor(c));
                w.setRangeLabel(w.getRangeLabel());
            }

            paint = w.getGraphWidget().q();
            if(paint != null)
            {
                paint.setColor(CUtil.parseArgbColor(c));
                w.setRangeLabel(w.getRangeLabel());
            }

            paint = w.getGraphWidget().r();
            if(paint != null)
            {
                paint.setColor(CUtil.parseArgbColor(c));
                w.setRangeLabel(w.getRangeLabel());
            }

            //Legend text
            paint = w.getLegendWidget().b();
            if(paint != null)
            {
                paint.setColor(CUtil.parseArgbColor(c));
                w.setRangeLabel(w.getRangeLabel());
            }
        }
    }

    /**
     * The value is stored in backColor. Besides the view background, backColor is the border color
     * for non-STANDARD styles and the base color that CUtil.autoColor receives.
     */
    @Override
    public void setForeColor(String c)
    {
        backColor = c;

        if(widget != null)
        {
            int color = CUtil.parseArgbColor(c);

            //View background
            widget.setBackgroundColor(color);
            widget.getBackgroundPaint().setColor(color);

            //Software rendering
            widget.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);

            if(chartType == 1)
            {
                // Type 1 needs nothing beyond the view background.
                com.a.b.a_2 w = ((com.a.b.a_2) widget);
            }
            else if(chartType == 2 || chartType == 3
                    || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
            {
                com.a.e.r w = ((com.a.e.r) widget);
                // The two graph paints of types 2 to 7 take the same color, so the plot area
                // matches the view background.
                w.getGraphWidget().m().setColor(color);

                //Bg color
                w.getGraphWidget().d().setColor(color);
            }

            //Reapply the border color
            setStyle(this.style);
        }
    }


    /**
     * STANDARD draws the border in borderColor. Any other style paints it in the background color,
     * so it blends into the view.
     */
    @Override
    public void setStyle(BorderStyle style)
    {
        this.style = style;

        if(widget != null)
        {
            if(this.style == BorderStyle.STANDARD)
            {
                //Border for the widget.
                widget.getBorderPaint().setColor(borderColor);
            }
            else
            {
                widget.getBorderPaint().setColor(CUtil.parseArgbColor(backColor));
            }
        }
    }

    /**
     * Only stores the value. Nothing here reads labelHeight back.
     */
    @Override
    public void setWidth2(int labelH)
    {
        labelHeight = labelH;
    }

    @Override
    public void setChecked2(boolean e)
    {
        editable = e;
    }

    /**
     * Parses a marker-separated token list. "X1" and "X18", matched ignoring case, re-enable click
     * and long click. For example, "x1" + marker + "X5" enables only click, and an empty string
     * leaves both disabled.
     */
    @Override
    public void setFormat(String fmtString)
    {
        clickEnabled = false;
        longClickEnabled = false;

        if(fmtString.equals(""))
            return;

        CMyToken tok = new CMyToken(fmtString, CDadosCarregados.startMarker);

        while(tok.HasTokens())
        {
            String tokenS = tok.GetNextToken();

            if(tokenS.equalsIgnoreCase("X1"))
            {
                clickEnabled = true;
            }
            else if(tokenS.equalsIgnoreCase("X18"))
            {
                longClickEnabled = true;
            }
        }
    }


    /**
     * Returns null when no view exists yet or after isChecked.
     */
    @Override
    public View getView()
    {
        return widget;
    }

    /**
     * Toggles visibility only. INVISIBLE keeps the view's space in the layout, and nothing is
     * stored if no view exists.
     */
    @Override
    public void setBordered(boolean vis)
    {
        if(widget != null)
            widget.setVisibility(vis ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    /**
     * Stores the title in prefix and, when a view exists, applies it on form.uiHandler through
     * CUtil.runOnHandlerAndWait. s is final so the inner class can capture it.
     */
    @Override
    public void setCaption(final String s)
    {
        prefix = s;

        if(widget != null)
        {
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    widget.setTitle(s);
                    setPlacement(label, position[form.orientation], labelSize, labelWidth);
                }
            });

        }
    }

    /**
     * Without a view, this returns the stored prefix. With a view, only type 1 reads the title
     * back from it; for types 2 to 7 the holder keeps its initial "", so the result is empty.
     */
    @Override
    public String getName()
    {
        //No chart view yet
        if(widget == null)
            return prefix;

        //For Pie...grab it!
        final StringHolder s = new StringHolder("");

        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                if(chartType == 1)
                {
                    s.value = widget.getTitle();
                }
            }
        });

        return s.value;
    }

    /**
     * Stores the text in suffix and also shows it as the title. Because setCaption writes prefix,
     * the value replaces the stored title as well.
     */
    @Override
    public void setValue(String txt)
    {
        suffix = txt;
        setCaption(txt);
    }

    @Override
    public String getValue()
    {
        //Match result of getName
        return getName();
    }

    /**
     * Reapplies fonts and spacing first, then replaces the LayoutParams with ones built from the
     * stored left, top, width and height of the current orientation. orient is read once so all
     * four values come from the same Bounds.
     */
    @Override
    public void invalidate()
    {
        if(widget != null)
        {
            final int orient = form.orientation;

            //Refresh fonts and padding first.
            refresh();

            widget.setLayoutParams(new AbsoluteLayout.LayoutParams(form.toPixels(bounds[orient].getWidth(), 1), form.toPixels(bounds[orient].getHeight(), 2),
                    form.toPixels(bounds[orient].getLeft(), 1), form.toPixels(bounds[orient].getTop(), 2)));
        }
    }

    /**
     * Despite its name, this stores the value as the left edge and moves the view's x. In
     * orientation 1 with scan mode 2 the value is first converted by form.convertX, and the
     * converted value is what gets stored.
     */
    @Override
    public void setHeight(int h)
    {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) h = form.convertX(h);
        bounds[form.orientation].setLeft(h);

        if(widget != null)
        {
            //Update Widget
            AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) widget.getLayoutParams();
            ll.x = form.toPixels(h, 1);
            widget.setLayoutParams(ll);
        }
    }

    /**
     * Stores the value as the top edge and moves the view's y, converting through form.convertY
     * under the same orientation and scan-mode condition.
     */
    @Override
    public void setAlign(int y)
    {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) y = form.convertY(y);
        bounds[form.orientation].setTop(y);

        if(widget != null)
        {
            AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) widget.getLayoutParams();
            ll.y = form.toPixels(y, 2);
            widget.setLayoutParams(ll);
        }
    }

    /**
     * Stores the value as the width and resizes the view, with the same conversion rule as
     * setHeight.
     */
    @Override
    public void setX(int x)
    {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) x = form.convertX(x);
        bounds[form.orientation].setWidth(x);
        if(widget != null)
        {
            AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) widget.getLayoutParams();
            ll.width = form.toPixels(x, 1);
            widget.setLayoutParams(ll);
        }
    }

    /**
     * Stores the value as the height and resizes the view, with the same conversion rule as
     * setAlign.
     */
    @Override
    public void setY(int y)
    {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) y = form.convertY(y);
        bounds[form.orientation].setHeight(y);
        if(widget != null)
        {
            AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) widget.getLayoutParams();
            ll.height = form.toPixels(y, 2);
            widget.setLayoutParams(ll);
        }
    }

    /**
     * Each getter returns the stored value for the current orientation, not the view's measured
     * size. getX gives the left edge, getY the top, then width and height.
     */
    @Override
    public int getX()
    {
        return bounds[form.orientation].getLeft();
    }

    @Override
    public int getY()
    {
        return bounds[form.orientation].getTop();
    }

    @Override
    public int getWidth()
    {
        return bounds[form.orientation].getWidth();
    }

    @Override
    public int getHeight()
    {
        return bounds[form.orientation].getHeight();
    }

    @Override
    public int getLength()
    {
        return rowCount;
    }

    /**
     * Writes the id into both maxLength and the view. It does not check widget, so the view has to
     * exist first.
     */
    public void setViewId(int id)
    {
        maxLength = id;
        widget.setId(id);
    }

    /**
     * Calls widget.c() and empties the renderer list on form.uiHandler, waiting for it to finish.
     * loadData uses this before loading and after each failure, so a failed load leaves an empty
     * chart.
     */
    void blinkLoop()
    {
        if(widget == null)
            return;


        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                //Clear data and series renderers
                widget.c();

                List renderers;
                if ((renderers = widget.getRendererList()) != null) renderers.clear();
            }
        });
    }

    /**
     * Builds and runs the query for dataMode 2 or 3 and fills the point arrays, then redraws. It
     * returns "" on success or the database error text. rowCount is reset first, so any other
     * dataMode redraws an empty chart.
     */
    String loadData()
    {
        rowCount = 0;
        DatabaseConnection db = new DatabaseConnection();
        ExpressionEvaluator calc = new ExpressionEvaluator(form);
        // The TempVars start with a zeroed error state and carry the project's table variables
        // from CDadosCarregados.getTableVars. Every expression evaluated below reads them.
        TempVars gv = new TempVars();

        gv.errorState = new CommandContext();
        gv.errorState.index = 0;
        gv.errorState.code = 0;
        gv.errorState.text = "";
        gv.errorState.extra = "";
        gv.recordCount = new IntHolder(0);
        gv.popup = new IntHolder(0);

        gv.subProjectPrefix = form.tablePrefix;
        StringArrayHolder vV = new StringArrayHolder(null);
        FlagHolder vS = new FlagHolder(null);
        CDadosCarregados.getTableVars(form.tablePrefix, vV, vS);
        gv.variaveisProject = vV.values;
        gv.variaveisStringProject = vS.flags;

        int i = 0;

        //Initial clear
        blinkLoop();
        // Per-series names and colors for types 6 and 7 and for dataMode 3. They are sized
        // groupCount + 1 once groupCount is known.
        String[] groupKeysTmp = null;
        String[] groupValuesTmp = null;
        groupNames = null;
        groupCount = 0;

        if(dataMode == 3 || dataMode == 2)
        {
            if(dataMode == 3)
            {
                // On failure, the chart is blanked and the connection's error text is returned
                // before any query is built.
                if (!db.loadConfigByTable(fromTable, keyTable, "", true))
                {
                    //Clear Data, Render
                    blinkLoop();

                    return db.errorMessage;
                }
            }
            else
            {
                if (!db.loadConfigByTable(form.tablePrefix, "", tableName, true))
                {
                    //Clear Data, Render
                    blinkLoop();

                    return db.errorMessage;
                }
            }

            String query;
            boolean series = false;

            if(dataMode == 2)
            {
                //Single table
                if(chartType == 6 || chartType == 7)
                {
                    //Labels.
                    if (db.useAuthQuery)
                        query = "Select \"" + labelColumn + "\"";
                    else
                        query = "Select " + labelColumn;

                    //Make headers
                    CMyToken tokens = new CMyToken(seriesColumn, CDadosCarregados.startMarker);

                    while (tokens.HasTokens())
                    {
                        String columnName = tokens.GetNextToken();
                        if(columnName.length() == 0)
                            columnName = "''";
                        else
                        {
                            if (db.useAuthQuery)
                                columnName = "\"" + columnName + "\"";
                        }

                        //One series per column name
                        query += ", " + columnName;

                        groupCount++;
                    }

                    //Keys for each series
                    groupKeysTmp = new String[groupCount + 1];
                    groupValuesTmp = new String[groupCount + 1];

                    CMyToken tokensK = new CMyToken(this.keyExpression, CDadosCarregados.startMarker);
                    CMyToken tokensV = new CMyToken(this.valueExpression, CDadosCarregados.startMarker);

                    // The i-th key and value tokens are evaluated together, so token order in
                    // keyExpression and valueExpression has to match the column order in
                    // seriesColumn.
                    for (i = 0; i < groupCount; i++)
                    {
                        groupKeysTmp[i] = form.CalculaExpressaoStr(tokensK.GetNextToken(), gv);
                        groupValuesTmp[i] = form.CalculaExpressaoStr(tokensV.GetNextToken(), gv);
                    }

                    series = true;
                }
                else
                {
                    // Resulting column order: an optional key column for types 4 and 5, then the
                    // label, then seriesColumn (or the label again), then valueExpression. The
                    // reading loop below depends on these positions.
                    series = seriesColumn.equals("") ? false : true;
                    String temp2 = "";
                    if (chartType == 4 || chartType == 5)
                    {
                        if (db.useAuthQuery)
                            temp2 = "\"" + keyExpression + "\", ";
                        else
                            temp2 = keyExpression + ", ";
                    }

                    if (db.useAuthQuery)
                    {
                        if (series)
                            query = "Select " + temp2 + "\"" + labelColumn + "\", \"" + seriesColumn + "\", \"" + valueExpression + "\"";
                        else
                            query = "Select " + temp2 + "\"" + labelColumn + "\", \"" + labelColumn + "\", \"" + valueExpression + "\"";
                    }
                    else
                    {
                        if (series)
                            query = "Select " + temp2 + labelColumn + ", " + seriesColumn + ", " + valueExpression;
                        else
                            query = "Select " + temp2 + labelColumn + ", " + labelColumn + ", " + valueExpression;
                    }

                    // Quoting a '' column name yields "''", which would be read as an identifier.
                    // This turns it back into the empty string literal.
                    if (db.useAuthQuery)
                        query = query.replace("\"''\"", "''");
                }

                // db.schemaPrefix goes right before the table name. With db.noLogOn, " (nolock)"
                // follows it.
                if (db.useAuthQuery)
                    query = query + " From " + db.schemaPrefix + "\"" + tableName + "\"";
                else
                    query = query + " From " + db.schemaPrefix + tableName;

                if (db.noLogOn)
                    query = query + " (nolock)";

                StringHolder converterS = new StringHolder("");

                // orderClause and whereClause here are locals that shadow the fields, read through
                // this. Both translations share converterS, so the final query carries any rewrite
                // either of them makes.
                if(queryVersion.equals("2.4"))
                {
                    converterS.value = query;
                    String orderClause = calc.translateSql(this.orderClause, converterS, db.useAuthQuery, db.noLogOn, db.schemaPrefix, gv);
                    String whereClause = calc.translateSql(this.whereClause, converterS, db.useAuthQuery, db.noLogOn, db.schemaPrefix, gv);
                    query = converterS.value;

                    if (!whereClause.equals(""))
                    {
                        String temp = whereClause.trim();

                        // A translated clause that starts with ORDER BY or GROUP BY, with one or
                        // two spaces, is appended as written. For example, "group by L" becomes "
                        // group by L" rather than " Where group by L".
                        if ((CUtil.leftSubstring(temp, 8).equalsIgnoreCase("ORDER BY")) ||
                                (CUtil.leftSubstring(temp, 8).equalsIgnoreCase("GROUP BY")) ||
                                (CUtil.leftSubstring(temp, 9).equalsIgnoreCase("ORDER  BY")) ||
                                (CUtil.leftSubstring(temp, 9).equalsIgnoreCase("GROUP  BY")))
                            query = query + " " + temp;
                        else
                            query = query + " Where " + temp;
                    }

                    if (!orderClause.equals(""))
                        query = query + " Order By " + orderClause.trim();
                }
                else
                {
                    if (!whereClause.equals(""))
                    {
                        converterS.value = query;
                        String whereClause = calc.evaluateString(this.whereClause, gv, 1, 1, converterS, db.useAuthQuery, db.noLogOn, db.schemaPrefix, null, 0, null, 0);
                        query = converterS.value;

                        if (!whereClause.equals("")) query = query + " Where " + whereClause;
                    }

                    if (!orderClause.equals(""))
                    {
                        // The order clause is evaluated without the query holder and with fixed
                        // flags (true, false, ""), not with the connection's quoting settings used
                        // for the where clause.
                        String orderClause = calc.evaluateString(this.orderClause, gv, 1, 1, null, true, false, "", null, 0, null, 0);
                        if (!orderClause.equals("")) query = query + " Order By " + orderClause;
                    }
                }
            }
            else
            {
                // Example: a keyExpression of "K1" + marker + "K2" has one marker, so groupCount
                // is 2. The first two tokens of both expression lists are then evaluated into
                // series names and colors.
                query = calc.evaluateString(sourceQuery, gv, 1, 1, null, true, false, "", null, 0, null, 0);

                //Look for markers in Key column
                groupCount = CUtil.countOccurrences(keyExpression, CDadosCarregados.startMarker) + 1;
                groupKeysTmp = new String[groupCount + 1];
                groupValuesTmp = new String[groupCount + 1];

                CMyToken tokensK = new CMyToken(keyExpression, CDadosCarregados.startMarker);
                CMyToken tokensV = new CMyToken(valueExpression, CDadosCarregados.startMarker);

                for (i = 0; i < groupCount; i++)
                {
                    groupKeysTmp[i] = form.CalculaExpressaoStr(tokensK.GetNextToken(), gv);
                    groupValuesTmp[i] = form.CalculaExpressaoStr(tokensV.GetNextToken(), gv);
                }

                series = true;
            }

            // On failure the connection is closed, the chart is blanked and the error is returned
            // with a fixed prefix.
            if (!db.execute(query))
            {
                db.close();

                //Clear previous
                blinkLoop();

                return "Error filling a combo box!\r\n" + db.errorMessage;
            }

            //Adjust size...
            if(chartType == 6 || chartType == 7)
                rowCount += db.getRowCount() * groupCount;
            else
                rowCount += db.getRowCount();

            int[] groupColors = null;
            int totalLength = rowCount;

            if(totalLength > 0)
            {
                valueStrings = new String[totalLength];
                labelStrings = new String[totalLength];
                colorValues = new int[totalLength];

                // Sized by the point count, which is an upper bound on how many distinct series
                // names can appear.
                if(chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
                {
                    groupKeys = new String[totalLength];
                    groupNames = new String[totalLength];
                    groupColors = new int[totalLength];
                }
            }

            maxAbsValue = 0;

            new IntHolder(0);

            int colorOffset = 0;
            // This local shadows the inherited offset set in the constructor. A value of 1 skips
            // the leading key column of types 4 and 5.
            int offset = (chartType == 4 || chartType == 5) ? 1 : 0;
            int loopMax = 1;
            // For types 6 and 7 the outer loop runs once per series over the same result set.
            // groupCount is zeroed so that addGroupValue rebuilds groupNames from scratch.
            if (chartType == 6 || chartType == 7)
            {
                loopMax = groupCount;
                //Groups are counted again while adding them
                groupCount = 0;
            }
            else if (chartType == 4 || chartType == 5)
            {
                //Groups are counted while adding them
                groupCount = 0;
            }
            int thisColor = Color.BLACK;
            int row = 0;

            //Load Data
            for (i = 0; i < loopMax; ++i)
            {
                // Rewinds for every pass. row is not reset, so each series fills a consecutive
                // block of the arrays.
                db.moveFirst();

                while (!db.isEof())
                {
                    //Load Series key
                    if (chartType == 4 || chartType == 5)
                    {
                        // Types 4 and 5 take the series name from column 0 and its color string
                        // from column 3.
                        groupKeys[row] = db.getColumn(0);
                        thisColor = addGroupValue(db.getColumn(0), db.getColumn(3), groupColors);
                    }
                    else if (chartType == 6 || chartType == 7)
                    {
                        // Types 6 and 7 use the i-th evaluated key and color, so every row of a
                        // pass belongs to the same series.
                        groupKeys[row] = groupKeysTmp[i];
                        thisColor = addGroupValue(groupKeysTmp[i], groupValuesTmp[i], groupColors);
                    }

                    //Categories
                    labelStrings[row] = db.getColumn(offset);

                    if (chartType == 6 || chartType == 7)
                    {
                        // Column 0 is the label, so series i's value is in column i + 1.
                        valueStrings[row] = db.getColumn(i + 1);
                    }
                    else
                    {
                        if (series)
                        {
                            //Data points
                            valueStrings[row] = db.getColumn(offset + 1);
                        }
                        else
                        {
                            //Data points
                            valueStrings[row] = db.getColumn(offset);
                        }
                    }

                    // Tracks the largest magnitude. For example, values "-40" and "25" leave
                    // maxAbsValue at 40.
                    maxAbsValue = Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(valueStrings[row])));

                    //Get color string..
                    String cS = "";

                    // Color source, in order of priority: the series color for types 6 and 7, then
                    // seriesLabelOverride, then the result column after the value.
                    if (chartType == 6 || chartType == 7)
                        cS = groupValuesTmp[i];
                    else if (seriesLabelOverride.length() != 0)
                        cS = seriesLabelOverride;
                    else
                        cS = db.getColumn(2 + offset);

                    // Without a color string, type 1 takes a rotating automatic color based on the
                    // background. Types 2 and 3 use opaque blue, and types 4 to 7 reuse their
                    // series color.
                    if (cS.equals(""))
                    {
                        if (chartType == 1)
                        {
                            //Pie
                            colorValues[row] = CUtil.autoColor(colorOffset++, CUtil.parseArgbColor(backColor));
                        }
                        else if (chartType == 2 || chartType == 3)
                        {
                            //Blue.
                            colorValues[row] = 0xFF0000FF;
                        }
                        else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
                        {
                            colorValues[row] = thisColor;
                        }
                    }
                    else
                    {
                        colorValues[row] = CUtil.parseArgbColor(cS);
                    }

                    row++;
                    db.moveNext();
                }
            }

            db.close();
        }

        //Set "data", then refresh.
        refreshChart();

        return "";
    }

    /**
     * Rebuilds the view's content from the stored arrays on form.uiHandler and waits for it to
     * finish. This keeps drawing separate from loading, so addToLayout can call it to show earlier
     * data again.
     */
    private void refreshChart()
    {
        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
        {
            @Override
            public void refresh()
            {
                if(widget != null)
                {
                    //Clear data, render
                    widget.c();

                    // With no points, the method returns right after clearing, so the final
                    // widget.e() call is skipped.
                    if(rowCount == 0)
                        return;

                    if(chartType == 1)
                    {
                        // Type 1 gets one entry per point, pairing its label and value with its
                        // own color.
                        for(int i = 0; i < rowCount; i++)
                        {
                            //Add data: label then value
                            com.a.b.d siA = new com.a.b.d(labelStrings[i], CUtil.StringToDouble(valueStrings[i]));
                            //And colors
                            com.a.b.e fmt = new com.a.b.e(Integer.valueOf(colorValues[i]));

                            widget.a(siA, fmt);
                        }

                        ((com.a.b.b_2) widget.c(com.a.b.b_2.class)).a(0, com.a.b.b_2.a_2.PERCENT);
                    }
                    else if(chartType == 2 || chartType == 3)
                    {
                        com.a.e.r w = ((com.a.e.r) widget);

                        //Series data, and series point styling
                        Number[] numbers = new Number[rowCount];
                        for (int i = 0; i < rowCount; i++)
                            numbers[i] = CUtil.StringToDouble(valueStrings[i]);

                        // Only y values are given, so each point's x is its index. The domain
                        // formatter below turns that index back into labelStrings.
                        com.a.e.k seriesData = new com.a.e.k(Arrays.asList(numbers), com.a.e.k.a_2.Y_VALS_ONLY, "");

                        if(chartType == 2)
                        {
                            // Type 2 passes the whole colorValues array, so each bar can take its
                            // own color. Type 3 uses the first point's color for the whole series.
                            IndexedTypeHolder[] iths = new IndexedTypeHolder[] { new IndexedTypeHolder(seriesData, colorValues ) };

                            w.a(Integer.valueOf( 0));
                            w.a(seriesData, new ColorRuleFactory(Color.BLUE, Color.BLUE, iths));
                        }
                        else if(chartType == 3)
                        {
                            w.a	(seriesData, new com.a.e.f(Integer.valueOf(colorValues[0]),
                                    Integer.valueOf(colorValues[0]), null, null));
                        }

                        //Disable legend
                        w.getLegendWidget().a(false);

                        //Increments of 1 on Y axis.
                        w.setTicksPerRangeLabel(1);

                        if(rangeIncrement != 0)
                            w.a(com.a.e.y.INCREMENT_BY_VAL, rangeIncrement);

                        if(gridStyle != 2)
                        {
                            w.getGraphWidget().t().setColor(0);
                        }

                        if(!rangeMinText.equals(""))
                            w.d(Integer.valueOf(CUtil.StringToInt(rangeMinText)), com.a.e.d.FIXED);

                        if(!rangeMaxText.equals(""))
                            w.c(Integer.valueOf(CUtil.StringToInt(rangeMaxText)), com.a.e.d.FIXED);

                        //Labels
                        w.setRangeLabel(rangeLabel);

                        //Increments of 1.
                        w.setTicksPerDomainLabel(1);
                        w.setDomainStepMode(com.a.e.y.INCREMENT_BY_VAL);
                        w.setDomainStepValue(1);

                        w.setDomainLabel(domainLabel);
                        w.getGraphWidget().s().setColor(0);
                        w.getGraphWidget().y().setColor(0);

                        //Adjust padding to account for Y-labels
                        String temp = CUtil.formatDecimal(Math.max(Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(rangeMaxText))),
                                Math.abs(CUtil.StringToDouble(rangeMinText))), 12, 1, true);

                        //Use one char less than max-string.
                        temp = CUtil.leftSubstring(temp, temp.length() - 1);

                        float removePaddingGroup = w.getGraphWidget().r().measureText(temp);
                        w.getGraphWidget().f(removePaddingGroup);

                        if(chartType == 2)
                        {
                            //Bar width from the available graph width
                            int widthAvail = (int)(w.getWidth() * .8) - (int)(w.getGraphWidget().j() + w.getGraphWidget().k()
                                    + w.getGraphWidget().h() + w.getGraphWidget().i());
                            float widthItem = widthAvail / rowCount;
                            widthItem *= .8f;
                            ((ColorRuleMapper) w.c(ColorRuleMapper.class)).a(com.a.e.c_2.e.FIXED_WIDTH, widthItem);

                            //Pad the bars away from the axes
                            w.getGraphWidget().b(20 + widthItem / 2, 10, widthItem / 2 + 20, 0);
                        }
                        else if(chartType == 3)
                        {
                            // Example: 5 points give a fixed domain from 0 to 4.2.
                            w.b(Integer.valueOf( 0), Double.valueOf( rowCount - .8), com.a.e.d.FIXED);
                        }

                        //Formatters
                        ((com.a.e.r) widget).setDomainValueFormat(new NumberFormat()
                        {
                            @Override
                            public StringBuffer format(double arg0, StringBuffer arg1, FieldPosition arg2)
                            {
                                // Rounds the axis value to the nearest point index before looking
                                // up its label.
                                return format(Math.round(arg0), arg1, arg2);
                            }

                            @Override
                            public StringBuffer format(long position, StringBuffer arg1, FieldPosition arg2)
                            {
                                // Indices at or past rowCount get an empty label.
                                if(position < rowCount)
                                    return new StringBuffer(labelStrings[(int) position]);
                                else
                                    return new StringBuffer("");
                            }

                            @Override
                            public Number parse(String src, ParsePosition pos){throw new UnsupportedOperationException("Not yet implemented.");}
                        });

                        //Update just X-axis labels
                        w.getGraphWidget().l();
                    }
                    else if(chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7)
                    {
                        com.a.e.r w = ((com.a.e.r) widget);

                        // A single array is shared and filled one slot per series. The rule object
                        // for series i therefore sees slots 0 to i set, and later slots are still
                        // null.
                        IndexedTypeHolder[] indexesArr = new IndexedTypeHolder[groupCount];

                        maxGroupSize = 0;

                        for(int i = 0; i < groupCount; i++)
                        {
                            //Count numbers
                            int groupSize = 0;

                            //Values
                            for(int k = 0; k < rowCount; k++)
                            {
                                // Counts the points whose series name matches, scanning all points
                                // for each series.
                                if(groupNames[i].equals(groupKeys[k]))
                                    groupSize++;
                            }

                            //At least two points for a single bar
                            if(chartType == 6 && groupSize == 1)
                                groupSize++;

                            //Data
                            Number[] numbers = new Number[groupSize];
                            String[] labels = new String[groupSize];
                            int[] colors = new int[groupSize];
                            int at = 0;

                            for(int k = 0; k < rowCount; k++)
                            {
                                if(groupNames[i].equals(groupKeys[k]))
                                {
                                    numbers[at] = CUtil.StringToDouble(valueStrings[k]);
                                    labels[at] = labelStrings[k];
                                    colors[at] = colorValues[k];

                                    at++;
                                }
                            }

                            //Pad the single point
                            if(chartType == 6 && at == 1)
                            {
                                numbers[1] = 0;
                                labels[1] = labels[0];
                                colors[1] = colors[0];
                            }

                            com.a.e.k seriesData = new com.a.e.k(Arrays.asList(numbers), com.a.e.k.a_2.Y_VALS_ONLY, "");
                            seriesData.a(groupNames[i]);

                            if(chartType == 4 || chartType == 6)
                            {
                                indexesArr[i] = new IndexedTypeHolder(seriesData, colors);
                                w.a(seriesData, new ColorRuleFactory(colors[0], colors[0], indexesArr));
                            }
                            else if(chartType == 5 || chartType == 7)
                            {
                                w.a(seriesData, new com.a.e.f(Integer.valueOf(colors[0]),
                                        Integer.valueOf(colors[0]), null, null));
                            }

                            // The largest series supplies the domain labels. On a tie, the first
                            // series keeps them.
                            if(at > maxGroupSize)
                            {
                                maxGroupSize = at;
                                groupLabels = labels;
                            }
                        }

                        if(chartType == 4 || chartType == 6)
                        {
                            w.a(Integer.valueOf( 0));
                        }

                        //Enable legend
                        w.getLegendWidget().a(true);

                        //Increments, if not default
                        if(rangeIncrement != 0)
                            w.a(com.a.e.y.INCREMENT_BY_VAL, rangeIncrement);

                        if(gridStyle != 2)
                        {
                            w.getGraphWidget().t().setColor(0);
                        }

                        w.setTicksPerRangeLabel(1);

                        if(!rangeMinText.equals(""))
                            w.d(Integer.valueOf(CUtil.StringToInt(rangeMinText)), com.a.e.d.FIXED);

                        if(!rangeMaxText.equals(""))
                            w.c(Integer.valueOf(CUtil.StringToInt(rangeMaxText)), com.a.e.d.FIXED);

                        //Labels
                        w.setRangeLabel(rangeLabel);

                        //Increments of 1.
                        w.setTicksPerDomainLabel(1);
                        w.setDomainStepMode(com.a.e.y.INCREMENT_BY_VAL);
                        w.setDomainStepValue(1);

                        w.setDomainLabel(domainLabel);

                        w.getGraphWidget().s().setColor(0);
                        w.getGraphWidget().y().setColor(0);

                        //Adjust padding to account for Y-labels
                        String temp = CUtil.formatDecimal(Math.max(Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(rangeMaxText))),
                                Math.abs(CUtil.StringToDouble(rangeMinText))), 12, 1, true);

                        //Use two chars less than max-string.
                        temp = CUtil.leftSubstring(temp, temp.length() - 2);

                        float removePaddingGroup = w.getGraphWidget().r().measureText(temp);
                        w.getGraphWidget().f(removePaddingGroup);

                        if(chartType == 4 || chartType == 6)
                        {
                            //Bar width from the available graph width
                            int widthAvail = (int)(w.getWidth() * .8) - (int)(w.getGraphWidget().j() + w.getGraphWidget().k()
                                    + w.getGraphWidget().h() + w.getGraphWidget().i());
                            // Example: 300 px available and a largest series of 3 points give 100,
                            // × 0.9 = 90 px per bar.
                            float widthItem = widthAvail / maxGroupSize;
                            widthItem *= .9f;
                            ((ColorRuleMapper) w.c(ColorRuleMapper.class)).a(com.a.e.c_2.e.FIXED_WIDTH, widthItem);

                            //Pad the bars away from the axes
                            w.getGraphWidget().b(20 + widthItem / 2, 10, widthItem / 2 + 20, 0);

                            //Side by side parts:
                            ((ColorRuleMapper) w.c(ColorRuleMapper.class)).a(com.a.e.c_2.d.SIDE_BY_SIDE);
                        }
                        else if(chartType == 5 || chartType == 7)
                        {
                            //Squeeze them together
                            w.b(Integer.valueOf( 0), Double.valueOf( maxGroupSize - .8), com.a.e.d.FIXED);
                        }

                        //Formatters
                        ((com.a.e.r) widget).setDomainValueFormat(new NumberFormat()
                        {
                            @Override
                            public StringBuffer format(double arg0, StringBuffer arg1, FieldPosition arg2)
                            {
                                return format(Math.round(arg0), arg1, arg2);
                            }

                            @Override
                            public StringBuffer format(long position, StringBuffer arg1, FieldPosition arg2)
                            {
                                // Labels come from groupLabels, the largest series, so positions
                                // at or past maxGroupSize show nothing.
                                if(position < maxGroupSize)
                                    return new StringBuffer(groupLabels[(int) position]);
                                else
                                    return new StringBuffer("");
                            }

                            @Override
                            public Number parse(String src, ParsePosition pos){throw new UnsupportedOperationException("Not yet implemented.");}
                        });

                        //Update just X-axis labels
                        w.getGraphWidget().l();
                    }

                    //Redraw
                    widget.e();
                }
            }
        });
    }

    /**
     * Looks the name up among the first groupCount entries of groupNames and returns its stored
     * color; any new color string is ignored for a known name. A new name is appended with the
     * parsed color, or with CUtil.autoColor(groupCount, background) when the string is empty.
     * Example: names A, B, A give A slot 0, B slot 1, and the third call returns A's color.
     */
    private int addGroupValue(String name, String color, int[] colorsArr)
    {
        for(int i = 0; i < groupCount; i++)
        {
            if(name.equals(groupNames[i]))
                return colorsArr[i];
        }

        //Pick an automatic color when not specified
        int rrr =  color.equals("") ? CUtil.autoColor(groupCount, CUtil.parseArgbColor(backColor)) : CUtil.parseArgbColor(color);
        groupNames[groupCount] = name;
        colorsArr[groupCount] = rrr;
        groupCount++;
        return rrr;
    }

    /**
     * Renders the view at its LayoutParams size into an ARGB_8888 bitmap and writes it to the
     * given path. Type codes: 5 is PNG, 2 is JPEG, 4 is PCX and 1 is BMP; any other code writes
     * nothing. An OutOfMemoryError is rethrown as an Exception.
     */
    public void saveImage(String str, int type) throws Exception
    {
        try
        {
            Bitmap image = Bitmap.createBitmap(widget.getLayoutParams().width, widget.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(image);

            // Lays the view out at its current position so draw renders it at its present size.
            widget.layout(widget.getLeft(), widget.getTop(), widget.getRight(), widget.getBottom());

            // A STANDARD border is switched to NONE while drawing, which paints it in the
            // background color. It is then restored, so the saved image has no visible border.
            boolean styleChange = style == BorderStyle.STANDARD ? true : false;

            if(styleChange)
                setStyle(BorderStyle.NONE);

            widget.draw(c);

            if(styleChange)
                setStyle(BorderStyle.STANDARD);

            File f = new File(str);

            switch(type)
            {
                case 5:
                    //PNG
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    // PNG is lossless, so Android ignores the quality value of 100 here. It only
                    // matters for the JPEG case.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    break;

                case 2:
                    //JPEG
                    f.createNewFile();
                    out = new FileOutputStream(f);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    break;

                case 4:
                    CUtil.saveBitmapAsPcx(image, str);
                    break;

                case 1:
                    CUtil.saveBitmapAsBmp(image, str, false, false);
                    break;
            }
        }
        catch(OutOfMemoryError o)
        {
            throw new Exception("Out of memrory!\r\n" + o.getMessage());
        }
    }
}
