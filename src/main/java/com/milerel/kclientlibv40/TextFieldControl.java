/*
 * Shows one text control as a BorderedTextView placed on an AbsoluteLayout, keeping its text,
 * colours, alignment, style and geometry in fields so they can be set whether or not a view
 * exists. Every setter stores its value first and touches the view only when one is attached.
 * addToLayout creates or adopts the view, replays the stored values onto it, positions it, and
 * installs click listeners as chosen by setFormat. Geometry lives in one Bounds per
 * form.orientation, in form units, and is turned into pixels by form.toPixels, with mode 1 for
 * horizontal values and mode 2 for vertical ones. isChecked detaches the listeners and drops the
 * view, after which the setters only store values again.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

public class TextFieldControl extends ControlItem {

    /**
     * Both flags start true; setFormat clears them and turns back on only those named in the
     * format, and addToLayout reads them to decide which listeners to install.
     */
    boolean onClickEnabled = true;
    boolean onLongClickEnabled = true;
    /**
     * Only WRAP stops horizontal scrolling and makes blinkLoop set a line count; any other mode
     * keeps the text on one scrolling line.
     */
    WrapMode wrapMode = WrapMode.NONE;
    /**
     * Stays null until addToLayout runs and again after isChecked, so every method that touches
     * the view checks it first.
     */
    public BorderedTextView view = null;

    ///////////////////////////////////////////////
    // CONSTRUCTOR
    public TextFieldControl() {
        // Set base class props
        offset = 1;
        type = 0;

        // One Bounds per value of form.orientation, so form.orientation must stay 0 or 1.
        bounds = new Bounds[2];  // indexed by form.orientation
        // Both entries are filled so the getters and setters never meet a null Bounds for either
        // orientation.
        bounds[0] = new Bounds();
        bounds[1] = new Bounds();

        tag = "";
    }

    @Override
    public boolean isChecked() {

        // A click listener is cleared only when its flag is set, matching addToLayout, which
        // installs one only in that case; the method then releases the view and always returns
        // true.
        if (view != null) {
            view.setOnTouchListener(null);
            if (onClickEnabled) view.setOnClickListener(null);
            if (onLongClickEnabled)
                view.setOnLongClickListener(null);
        }

        view = null;

        return true;
    }

    @Override
    public void setBordered(boolean value) {
        if (view != null) {
            // INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
            view.setVisibility((value)? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void setWidth2(int ali) {
        // Set horizontal text alignment

        labelHeight = ali;

        // The value is kept in labelHeight so addToLayout can replay it; values other than 1, 2
        // and 3 are kept but leave the gravity unchanged.
        if (view != null) {
            if (ali == 1)
                view.setGravity(Gravity.TOP|Gravity.LEFT);
            else if (ali == 2)
                view.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            else if (ali == 3)
                view.setGravity(Gravity.TOP|Gravity.RIGHT);
        }

    }

    public void setWrapMode(WrapMode wrapMode) {
        this.wrapMode = wrapMode;

        // Without horizontal scrolling the text breaks onto new lines, which is what WRAP needs.
        if (view != null) {
            // Scrolling
            if (this.wrapMode == WrapMode.WRAP)
                view.setHorizontallyScrolling(false);
            else
                view.setHorizontallyScrolling(true);
        }

        // Runs even without a view, in which case blinkLoop returns at once.
        blinkLoop();
    }

    @Override
    public void setText2(String color) {
        // Kept in foreColor for replay; the string is parsed as an ARGB colour by CUtil.
        this.foreColor = color;

        // Set text color
        if (view != null) {
            view.setTextColor(CUtil.parseArgbColor(color));
        }
    }

    @Override
    public void setForeColor(String color) {
        // Kept in backColor, which addToLayout passes back here.
        this.backColor = color;

        if (view != null) {
            // Background color
            view.setBackgroundColor(CUtil.parseArgbColor(color));
        }
    }

    //////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////

    @Override
    public void setValue(String value) {
        // The value goes to suffix and is also shown as the caption, but getValue reads back the
        // shown text, not suffix.
        this.suffix = value;
        this.setCaption(value);
    }
    @Override
    public String getValue() {
        return this.getName();
    }

    @Override
    public void setCaption(final String caption) {
        // Set text
        this.prefix = caption;

        // prefix keeps the text while no view exists, so getName can return it and addToLayout can
        // show it later.
        if (this.view != null) {
            // For UI thread safety
            CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    view.setText(caption);
                }
            });
        }
    }

    @Override
    public String getName() {
        // Read view text
        if (this.view == null)
            return this.prefix;

        // The holder is final so the anonymous Refreshable can write the text into it; if refresh
        // does not run, "" is returned.
        final StringHolder holder = new StringHolder("");

        // For UI thread safety
        CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                holder.value = view.getText().toString();
            }
        });

        return holder.value;
    }


    ///////////////////////////////////////////
    // PROPS
    @Override
    public int getX() {
        // The getters read the Bounds for the current form.orientation, so results change with
        // orientation; a value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return this.bounds[form.orientation].getLeft();
    }

    @Override
    public int getY() {
        return this.bounds[form.orientation].getTop();

    }

    @Override
    public int getWidth() {
        return bounds[form.orientation].getWidth();
    }

    @Override
    public int getHeight() {
        return bounds[form.orientation].getHeight();
    }

    @Override
    public void setStyle(BorderStyle styl) {
        this.style = styl;

        if (this.view != null) {
            // Border is drawn only for the standard style
            view.showBorder = (this.style == BorderStyle.STANDARD);

            // showBorder is a plain field, so the view must be redrawn for the change to show;
            // applyPadding then matches the padding to the new style.
            view.invalidate();

            applyPadding();
        }
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public void setChecked2(boolean en) {
        // Kept in editable so addToLayout can replay it on a new view.
        editable = en;

        if (view != null)
            view.setEnabled(en);
    }


    @Override
    public void refresh() {
        if (view != null) {
            // Uses the position for the current orientation; blinkLoop follows because a new text
            // style can change the line height.
            CUtil.applyTextStyle(this.form, this.view, this.label, this.position[form.orientation], this.labelWidth);

            this.blinkLoop();
        }
    }

    void blinkLoop() {

        // Fit the line count to the view height

        if (this.view == null)
            return;

        if (wrapMode != WrapMode.WRAP)
            return; // only wrapped text needs a line count

        int lineHeight = this.view.getLineHeight();
        // Guards the division below against a zero line height.
        if (lineHeight == 0) lineHeight = 1;

        // The height is converted with form.toPixels(..., 2) before dividing, e.g. a converted height of
        // 100 with a line height of 24 gives 4 lines.
        int numLines = this.form.toPixels(this.getHeight(), 2) / lineHeight;

        // A height smaller than one line still gets one line, never zero.
        if (numLines > 0)
            this.view.setLines(numLines);
        else this.view.setLines(1);
    }


    @Override
    public void setFormat(String format) {
        // Enable the click handlers listed in the format

        this.onClickEnabled = false;
        this.onLongClickEnabled = false;

        // An empty format leaves both flags false, so addToLayout installs no click listeners.
        if (format.equals(""))
            return;

        // Tokens are split on CDadosCarregados.startMarker, matched without regard to case, and
        // any other token is ignored.
        CMyToken token = new CMyToken(format, CDadosCarregados.startMarker);

        while (token.HasTokens()) {
            String tok = token.GetNextToken();

            if (tok.equalsIgnoreCase("X1"))
                this.onClickEnabled = true;
            else if (tok.equalsIgnoreCase("X18"))
                this.onLongClickEnabled = true;
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void invalidate() {
        if (view != null) {
            refresh();

            // The orientation is read once so all four values come from the same Bounds.
            int i = this.form.orientation;

            view.setLayoutParams(
                    new AbsoluteLayout.LayoutParams(
                            this.form.toPixels(bounds[i].getWidth(), 1),
                            this.form.toPixels(bounds[i].getHeight(), 2), this.form.toPixels(this.bounds[i].getLeft(), 1),
                            this.form.toPixels(this.bounds[i].getTop(), 2)));

            applyPadding();
        }
    }

    void applyPadding() {
        if (view == null) return;

        view.setIncludeFontPadding(false);

        // STANDARD uses fixed padding of 3, 2, 1, 1 pixels for left, top, right, bottom.
        if (this.style == BorderStyle.STANDARD)
            view.setPadding(3, 2, 1, 1);
        else if (this.style == BorderStyle.CUSTOM) {
            // Based on the custom border insets
            IntHolder imatt = new IntHolder(0);
            IntHolder iemat = new IntHolder(0);
            computeInsets(imatt, iemat);

            // imatt sets the left and right padding and iemat the top and bottom, with 2 extra on
            // the left and 1 extra on the top.
            view.setPadding(imatt.value + 2, iemat.value + 1, imatt.value, iemat.value);
        } else view
                .setPadding(0, 0, 0, 0);  // no border

        // The line count is fitted again after the padding changes.
        blinkLoop();
    }

    @Override
    public void setHeight(int x) {
        // Set left position
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            x = this.form.convertX(x);

        // When orientation is 1 and scanMode is 2 the converted value is stored; only the current
        // orientation's Bounds changes.
        this.bounds[this.form.orientation].setLeft(x);

        if (this.view != null) {
            // The existing params are changed in place so the other three values stay; this needs
            // a view already laid out by addToLayout.
            AbsoluteLayout.LayoutParams lp =
                    (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();

            lp.x = this.form.toPixels(x, 1);

            view.setLayoutParams(lp);
        }
    }

    @Override
    public void setAlign(int y) {
        // Set top position
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            y = this.form.convertY(y);

        this.bounds[this.form.orientation].setTop(y);

        if (this.view != null) {
            AbsoluteLayout.LayoutParams lp =
                    (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();

            lp.y = this.form.toPixels(y, 2);

            view.setLayoutParams(lp);
        }
    }

    @Override
    public void setX(int width) {

        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            width = this.form.convertX(width);

        // Stores a width despite the method name, converted the same way as the position setters.
        this.bounds[this.form.orientation].setWidth(width);

        if (this.view != null) {
            AbsoluteLayout.LayoutParams lp =
                    (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();

            lp.width = this.form.toPixels(width, 1);

            view.setLayoutParams(lp);
        }
    }

    @Override
    public void setY(int height) {

        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            height = this.form.convertY(height);

        // Stores a height; blinkLoop then refits the line count to it.
        this.bounds[this.form.orientation].setHeight(height);

        if (this.view != null) {
            AbsoluteLayout.LayoutParams lp =
                    (AbsoluteLayout.LayoutParams) this.view.getLayoutParams();

            lp.height = this.form.toPixels(height, 2);

            view.setLayoutParams(lp);

            blinkLoop();
        }
    }


    ///////////////////////////////////////////////
    // METHODS

    @Override
    public boolean addToLayout(AbsoluteLayout layout, int instance, Context ctx, View currView) {

        // A reused view must be a BorderedTextView or the cast throws ClassCastException.
        if (currView == null)
            this.view = new BorderedTextView(this.form);
        else this.view = (BorderedTextView) currView;

        // The stored values are replayed onto the view in order, and setCaption comes last so the
        // text is set after style and padding.
        setVisible(this.visible);

        setWidth2(this.labelHeight);

        setWrapMode(this.wrapMode);
        setText2(this.foreColor);
        setForeColor(this.backColor);
        setChecked2(this.editable);

        refresh();

        setStyle(this.style);
        setCaption(this.prefix);

        // A new view gets its id and is inserted at index instance; a reused view keeps its place
        // and only has its params updated.
        if (currView == null) {
            this.setViewId(instance);
            layout.addView(this.getView(), instance,
                    new AbsoluteLayout.LayoutParams(this.form.toPixels(this.bounds[form.orientation].getWidth(), 1), this.form.toPixels(
                            this.bounds[form.orientation].getHeight(), 2), this.form.toPixels(this.bounds[form.orientation].getX(),
                            1), this.form.toPixels(this.bounds[form.orientation].getY(), 2)));
        } else {
            AbsoluteLayout.LayoutParams lp =
                    ((AbsoluteLayout.LayoutParams) this.view.getLayoutParams());

            lp.x = this.form.toPixels(this.bounds[form.orientation].getX(), 1);
            lp.y = form.toPixels(this.bounds[form.orientation].getY(), 2);

            lp.width = form.toPixels(this.bounds[form.orientation].getWidth(), 1);
            lp.height = form.toPixels(this.bounds[form.orientation].getHeight(), 2);
            view.setLayoutParams(lp);
        }

        // Padding is applied after the size is set, so blinkLoop works from the final height.
        this.applyPadding();

        if (this.onClickEnabled && this.view != null) {
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while form.finished is set; otherwise the action runs
                    // asynchronously with this control's index and the "X1" code.
                    if (!form.finished) {
                        // A new Handler is made on the thread that delivers the click.
                        CommandSender cs = new CommandSender(new Handler(), form);
                        cs.runActionAsync(form.formId, index, "X1");
                    }
                }
            });
        }

        if (this.onLongClickEnabled && this.view != null) {
            this.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!form.finished) {
                        // Any item selected in the container's last grid is cleared before the
                        // long-click action is sent.
                        if (container.lastGrid != null)
                            container.lastGrid.selectItem(container, false);

                        CommandSender cs = new CommandSender(new Handler(), form);
                        cs.runActionAsync(form.formId, index, "X18");
                    }

                    return true;   // true = long-click was consumed
                }
            });
        }

        return true;  // layout change
    }

    public void setViewId(int instance) {
        // The same instance number is kept in maxLength and used as the view's id.
        this.maxLength = instance;

        this.view.setId(instance);
    }

}
