/*
 * Wraps an Android Button as one form control, keeping its caption, colours, alignment, enabled
 * state and per-orientation bounds in the inherited ControlItem fields, so they can be set before
 * the view exists and are reapplied when addToLayout creates or adopts a Button. Each setter
 * stores its value first and touches the widget only when button is non-null. setFormat must run
 * before addToLayout, because the click and long-click flags it sets decide which listeners
 * addToLayout attaches. Those listeners start script actions X1 and X18 through ScriptCommands,
 * and isChecked later detaches them and drops the Button.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import pt.soldenix.SmartScan.R;

/**
 * Container class for an Android button
 *
 */
public class ButtonControl extends ControlItem {
    /**
     * Null until addToLayout runs and again after isChecked; every setter checks it, so stored
     * values survive while no view exists.
     */
    public Button button = null;

    /**
     * Set only by setFormat, and read by addToLayout and isChecked to decide which listeners to
     * attach or remove.
     */
    boolean hasClickAction;
    boolean hasLongClickAction;

    /**
     * Holds two Bounds entries, one per value of form.orientation, so each orientation keeps its
     * own position and size.
     */
    public ButtonControl() {
        this.offset = 5;
        this.type = 0;
        this.bounds = new Bounds[2];
        this.bounds[0] = new Bounds();
        this.bounds[1] = new Bounds();
        this.tag = "";
    }


    @Override
    public boolean addToLayout(AbsoluteLayout viewGroup, int index, Context context, View view) {
        // A null view means a fresh Button is created and later inserted into viewGroup; otherwise
        // the given view is reused and only its layout params are updated.
        if (view == null)
            this.button = new Button(form);
        else
            this.button = (Button)view;

        // use the custom button background
        this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));

        this.button.setIncludeFontPadding(false);

        // Caps top and bottom padding at 2 px (a default top of 10 becomes 2) while keeping the
        // left and right padding.
        this.button.setPadding(this.button.getPaddingLeft(), Math.min(this.button.getPaddingTop(), 2), this.button.getPaddingRight(), Math.min(this.button.getPaddingBottom(), 2));
        this.button.setFocusable(true);
        // Reapplies every stored property to the new or reused widget; setText2 gets foreColor for
        // the text colour and setForeColor gets backColor for the background, matching the fields
        // each of them writes.
        setVisible(this.visible);
        setWidth2(this.labelHeight);
        setText2(this.foreColor);
        setForeColor(this.backColor);
        setChecked2(this.editable);
        refresh();
        setStyle(this.style);
        setCaption(this.prefix);

        // New buttons take index as their id and are inserted at that index; toPixels gets 1 for
        // horizontal and 2 for vertical values.
        if (view == null) {
            setViewId(index);
            viewGroup.addView(
                    getView(),
                    index,
                    new AbsoluteLayout.LayoutParams(
                            form.toPixels(this.bounds[this.form.orientation].getWidth(), 1),
                            form.toPixels(this.bounds[this.form.orientation].getHeight(), 2),
                            form.toPixels(this.bounds[this.form.orientation].getX(), 1),
                            form.toPixels(this.bounds[this.form.orientation].getY(), 2)));
        } else {
            // A reused view already carries AbsoluteLayout params, which are edited in place
            // rather than replaced.
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) this.button.getLayoutParams();
            lParam.x = form.toPixels(this.bounds[this.form.orientation].getX(), 1);
            lParam.y = form.toPixels(this.bounds[this.form.orientation].getY(), 2);
            lParam.width = form.toPixels(this.bounds[this.form.orientation].getWidth(), 1);
            lParam.height = form.toPixels(this.bounds[this.form.orientation].getHeight(), 2);
            this.button.setLayoutParams(lParam);
        }

        if (this.hasClickAction) {
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the action once the form is finished, so taps during teardown do
                    // nothing.
                    if (!form.finished) {
                        new ScriptCommands(new Handler(), form).runActionAsync(form.formId, ButtonControl.this.index, "X1");
                    }
                }
            });
        }

        if (this.hasLongClickAction) {
            this.button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!form.finished) {
                        // Calls selectItem on the container's lastGrid with false before starting
                        // the X18 action.
                        if (ButtonControl.this.container.lastGrid != null)
                            ButtonControl.this.container.lastGrid.selectItem(ButtonControl.this.container, false);
                        new ScriptCommands(new Handler(), form).runActionAsync(form.formId, ButtonControl.this.index, "X18");
                    }
                    // Returning true consumes the long press, so Android does not also deliver a
                    // click.
                    return true;
                }
            });

        }

        return true;
    }


    @Override
    public boolean isChecked() {
        // Removes the touch listener and whichever listeners addToLayout could have attached, then
        // forgets the Button so setters stop touching it; always returns true.
        if (this.button != null) {
            this.button.setOnTouchListener(null);
            if (this.hasClickAction)
                this.button.setOnClickListener(null);
            if (this.hasLongClickAction)
                this.button.setOnLongClickListener(null);
        }
        this.button = null;
        return true;
    }

    @Override
    public String getName() {
        // Without a view the cached caption in prefix is returned; with one, the text is read
        // through CUtil.runOnHandlerAndWait on form.uiHandler and handed back via the
        // StringHolder.
        if (this.button == null)
            return this.prefix;
        final StringHolder retVal = new StringHolder("");
        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                retVal.value = ButtonControl.this.button.getText().toString();
            }
        });
        return retVal.value;
    }

    @Override
    public void setCaption(final String caption) {
        // Stored first so a later addToLayout can reapply it even when no Button exists yet.
        this.prefix = caption;
        if (this.button != null)
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    ButtonControl.this.button.setText(caption);
                }
            });
    }

    @Override
    public void setValue(String value) {
        // Keeps the raw value in suffix but shows it as the caption, so getValue returns the
        // caption text rather than suffix.
        this.suffix = value;
        setCaption(value);
    }

    @Override
    public String getValue() {
        return getName();
    }

    @Override
    public void setBordered(boolean show) {
        // INVISIBLE hides the button but keeps its space in the layout; without a Button nothing
        // happens and nothing is stored.
        if (this.button != null)
            this.button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setWidth2(int w) {
        this.labelHeight = w;
        if (this.button != null) {
            // 1 aligns left, 2 centres and 3 aligns right, all vertically centred; any other value
            // is still stored in labelHeight but leaves the gravity unchanged.
            if (w == 1)
                this.button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            else
                if (w == 2)
                    this.button.setGravity(Gravity.CENTER);
                else
                    if (w == 3)
                        this.button.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
    }

    @Override
    public void setText2(String backColor) {
        // Stores the string in foreColor and uses it, parsed as ARGB, as the text colour.
        this.foreColor = backColor;
        if (this.button != null)
            this.button.setTextColor(CUtil.parseArgbColor(backColor));
    }

    @Override
    public void setForeColor(String textColor) {
        this.backColor = textColor;
        if (this.button != null) {
             // A StringToInt result of -1 makes the background transparent, -2 restores the
             // default drawable untinted, and anything else restores it and multiplies it by the
             // parsed ARGB colour. The drawable is set again in the last two cases because the
             // transparent branch replaced it with a plain colour.
             if (CUtil.StringToInt(textColor) == -1)
                 this.button.setBackgroundColor(Color.TRANSPARENT);
             else
                 if (CUtil.StringToInt(textColor) == -2) {
                     this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                     this.button.getBackground().clearColorFilter();
                 } else {
                     this.button.setBackgroundDrawable(this.button.getResources().getDrawable(R.drawable.my_btn_default_small));
                     this.button.getBackground().setColorFilter(CUtil.parseArgbColor(this.backColor), PorterDuff.Mode.MULTIPLY);
                 }
        }
    }

    @Override
    public void setChecked2(boolean value) {
        // editable drives setEnabled, so false greys out the button and stops its listeners from
        // firing.
        this.editable = value;
        if (this.button != null)
            this.button.setEnabled(value);
    }

    @Override
    public void setStyle(ControlItem.BorderStyle value) {
        // Only stored; nothing in this class applies the style to the Button.
        this.style = value;
    }

    @Override
    public void setFormat(String value) {
        // Both flags are cleared first, so a format lacking X1 or X18 drops earlier actions; value
        // must not be null, since equals is called on it.
        this.hasClickAction = false;
        this.hasLongClickAction = false;
        if (value.equals(""))
            return ;
        // Splits on CDadosCarregados.startMarker and matches tokens case-insensitively; for
        // example, tokens x1 and X18 set both flags, and any other token is ignored.
        CMyToken myt = new CMyToken(value, CDadosCarregados.startMarker);
        while (myt.HasTokens()) {
            String tk = myt.GetNextToken();
            if (tk.equalsIgnoreCase("X1")) {
                this.hasClickAction = true;
            } else if (tk.equalsIgnoreCase("X18"))
                this.hasLongClickAction = true;
        }
    }

    @Override
    public void refresh() {
        // Hands label, the current orientation's position and labelWidth to CUtil.applyTextStyle.
        if (this.button != null)
            CUtil.applyTextStyle(this.form, this.button, this.label, this.position[this.form.orientation], this.labelWidth);
    }

    @Override
    public View getView() {
        return this.button;
    }

    @Override
    public void invalidate() {
        // Rebuilds the whole params object from getLeft and getTop of the current orientation's
        // bounds instead of editing the existing one.
        if (this.button != null) {
            refresh();
            int ndx = this.form.orientation;
            this.button.setLayoutParams(
                    new AbsoluteLayout.LayoutParams(
                            this.form.toPixels(this.bounds[ndx].getWidth(), 1),
                            form.toPixels(this.bounds[ndx].getHeight(), 2),
                            this.form.toPixels(this.bounds[ndx].getLeft(), 1),
                            this.form.toPixels(this.bounds[ndx].getTop(), 2))
                            );
        }
    }

    /**
     * Needs a non-null button; the id is also kept in maxLength.
     */
    public void setViewId(int id) {
        this.maxLength = id;
        this.button.setId(id);
    }

    @Override
    public int getLength() {
        // Buttons report no length.
        return 0;
    }

    @Override
    public void setHeight(int value) {
        // In orientation 1 with scanMode 2 the value first goes through form.convertX; only the
        // current orientation's bounds change, and the value becomes the left edge and lParam.x.
        if (this.form.orientation == 1)
            if (CDadosCarregados.scanMode == 2)
                value = this.form.convertX(value);
        this.bounds[this.form.orientation].setLeft(value);
        if (this.button != null) {
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) this.button.getLayoutParams();
            lParam.x = this.form.toPixels(value, 1);
            this.button.setLayoutParams(lParam);
        }
    }

    @Override
    public void setAlign(int value) {
        // Same conversion rule as setHeight but through convertY; the result becomes the top edge
        // and lParam.y.
        if (this.form.orientation == 1)
            if (CDadosCarregados.scanMode == 2)
                value = this.form.convertY(value);
        this.bounds[this.form.orientation].setTop(value);
        if (this.button != null) {
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) this.button.getLayoutParams();
            lParam.y = this.form.toPixels(value, 2);
            this.button.setLayoutParams(lParam);
        }
    }

    @Override
    public void setX(int value) {
        if (this.form.orientation == 1)
            if (CDadosCarregados.scanMode == 2)
                value = this.form.convertX(value);
        // The possibly converted value becomes the width in bounds and in the layout params.
        this.bounds[this.form.orientation].setWidth(value);
        if (this.button != null) {
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) this.button.getLayoutParams();
            lParam.width = this.form.toPixels(value, 1);
            this.button.setLayoutParams(lParam);
        }
    }

    @Override
    public void setY(int value) {
        if (this.form.orientation == 1)
            if (CDadosCarregados.scanMode == 2)
                value = this.form.convertY(value);
        // The possibly converted value becomes the height in bounds and in the layout params.
        this.bounds[this.form.orientation].setHeight(value);
        if (this.button != null) {
            AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) this.button.getLayoutParams();
            lParam.height = this.form.toPixels(value, 2);
            this.button.setLayoutParams(lParam);
        }
    }

    @Override
    public int getX() {
        // These getters read the bounds of the current orientation, so their results change when
        // form.orientation changes.
        return this.bounds[this.form.orientation].getLeft();
    }

    @Override
    public int getY() {
        return this.bounds[this.form.orientation].getTop();
    }

    @Override
    public int getWidth() {
        return this.bounds[this.form.orientation].getWidth();
    }

    @Override
    public int getHeight() {
        return this.bounds[this.form.orientation].getHeight();
    }
}
