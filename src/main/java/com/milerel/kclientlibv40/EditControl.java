/*
 * Turns a FormEditText into a form field. addToLayout either builds a new view or adopts the one
 * it is given, copies the stored settings onto it and installs the key, focus, text, touch and
 * long-click listeners. Those listeners run script actions named by X codes. Numeric, date and
 * time text is checked and reshaped, and syncValue copies the value into script variables. The
 * fields such as value2, formattedValue and suffix hold the state between the view and the
 * scripts. Event flags from setFormat must be set before addToLayout, because listeners are
 * installed only for enabled events; isChecked later detaches them and drops the view.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class EditControl extends ControlItem
{
  /**
   * Number of key-bound actions for this control; the constructor sets -1 to mean not loaded yet,
   * so handleKey calls loadActions on first use and 0 means none were found.
   */
  int actionCount;
  /**
   * Parallel arrays filled by loadActions, one entry per action row, all indexed the same and of
   * length actionCount.
   */
  ScriptCommand[] actionRows;
  int[] actionCodes;
  int[] actionKeys;

  boolean allowNegative = false; // numeric
  String lastValueText = "";
  boolean hasDecimals = false; // numeric
  int decimalPlaces = 0;
  boolean hasMinValue = false; // numeric
  double minValue2 = 0;
  boolean hasMaxValue = false; // numeric
  double maxValue2 = 0;
  boolean hasMaxLength = false; // numeric or text
  int maxLength2 = 0;
  boolean numericInput = false; // text
  String lastText = "";
  double scale = 1.0; // font size factor
  String value2; // the edited data value
  String hint = "";
  boolean persistText = false;

  /**
   * The -1 marks a padding not yet read; applyPadding reads each value once, so later calls start
   * from the view's first padding rather than from the reduced one it set.
   */
  int paddingLeft = -1; // original paddings, read once from the view
  int paddingTop = -1;
  int paddingRight = -1;
  int paddingBottom = -1;

  boolean applyFormat = false;
  String formatMask = "";
  String formatPrefix = "";
  String formatSuffix = "";
  /**
   * For date and time types, the value in the formatPrefix pattern; getValue returns it when it is
   * not empty, and syncValue rebuilds it from the displayed text.
   */
  String formattedValue = "";
  
  boolean clickEventsEnabled = true;
  boolean focusEventEnabled = true;
  boolean blurEventEnabled = true;
  boolean changeEventEnabled = true;
  boolean doubleTapEnabled = true;
  boolean enterEventEnabled = true;
  boolean longClickEnabled = true;
  boolean styleFlagEnabled = true;

  /**
   * Kept so isChecked can remove the exact watcher that addToLayout added.
   */
  TextWatcher textWatcher = null;

  public FormEditText editText = null;
  Drawable bkgnd = null;
  
  public EditControl()
  {
    super();
    offset = 2;
    type = 0;
    bounds = new Bounds[2];
    bounds[0] = new Bounds();
    bounds[1] = new Bounds();
    tag = "";
    // -1 makes the first handleKey load the actions from the database.
    actionCount = -1;
  }

  @SuppressLint("NewApi")
  public void blinkLoop()
  {
  }

  @Override
  public boolean addToLayout(AbsoluteLayout layout, int viewId, Context ctx, View view)
  {
    // With no view given a new FormEditText gets the standard edit box background; a view that is
    // passed in keeps its own background, stored in bkgnd.
    if (view == null)
    {
      editText = new FormEditText(form, ctx);
      bkgnd = editText.getResources().getDrawable(android.R.drawable.editbox_background);
      editText.setBackgroundDrawable(bkgnd);
    }
    else
    {
      editText = (FormEditText)view;
      bkgnd = editText.getBackground();
    }

    // Each setter below stores its argument in a field and applies it to editText, so calling it
    // with the field's own value pushes the stored setting onto the new view.
    blinkLoop();
    
    updateInputType();

    setVisible(visible);
    setText2(foreColor);
    setForeColor(backColor);

    setWidth2(labelHeight);

    setChecked2(editable);
    setPersistText(persistText);

    refresh();

    setStyle(style);
    // The length filter goes on before setValue, so the first text is already held to maxLength2.
    if (hasMaxLength)
      editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength2) });
    setHint(hint);
    // This runs before the text watcher is added below, so placing the first value fires no X6
    // change event.
    setValue(suffix);

    if (view == null)
    {
      // setViewId needs editText, so it runs only after the view exists; the new view is then
      // added with its size and place in pixels from the bounds of the current orientation.
      setViewId(viewId);
      layout.addView(getView(), viewId, new AbsoluteLayout.LayoutParams(
        form.toPixels(bounds[form.orientation].getWidth(), 1), form.toPixels(bounds[form.orientation].getHeight(), 2),
        form.toPixels(bounds[form.orientation].getX(), 1), form.toPixels(bounds[form.orientation].getY(), 2)));
    }
    else
    {
      // A reused view keeps its layout params object; only position and size are rewritten.
      AbsoluteLayout.LayoutParams params= (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
      params.x = form.toPixels(bounds[form.orientation].getX(), 1);
      params.y = form.toPixels(bounds[form.orientation].getY(), 2);
      params.width = form.toPixels(bounds[form.orientation].getWidth(), 1);
      params.height = form.toPixels(bounds[form.orientation].getHeight(), 2);
      editText.setLayoutParams(params);
    }
    
    // Padding runs after the style and size are set, because the STANDARD style scales the font by
    // the height in pixels.
    applyPadding();

    editText.setOnKeyListener(new View.OnKeyListener()
      {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
          form.lastKeyEvent = event;
          int action = event.getAction();
          // mode 1 handles key down, mode 2 key up, mode 3 both
          if ((action == KeyEvent.ACTION_DOWN &&
              (CDadosCarregados.queryCount == 1 || CDadosCarregados.queryCount == 3)) ||
            (action == KeyEvent.ACTION_UP &&
              (CDadosCarregados.queryCount == 2 || CDadosCarregados.queryCount == 3)))
          {
            // handleKey returns true only when neither the X15 event nor a key action reported
            // handling the key; then the form's own key processing runs.
            if (handleKey(KeyCodeTable.lookupKey(keyCode)))
            {
              form.processKey(KeyCodeTable.lookupKey(keyCode));
            }
          }
          // Returning false lets the EditText still handle the key itself.
          return false;
        }
      });

    setupFocusListener();
    
    textWatcher = new TextWatcher()
      {
        @Override
        public void afterTextChanged(Editable s)
        {
          if (editText == null)
            return;

          // With persistText on, or on a read-only field, any edit is reverted to value2. The
          // setText call below re-enters this watcher, which then finds the text equal and goes on
          // normally.
          if ((persistText || readOnly) && !editText.getText().toString().equals(value2))
          {
            // value2 is cut to maxLength2 first, so the length filter leaves the text equal to
            // value2 and the re-entered watcher stops instead of reverting again.
            if (hasMaxLength && (value2.length() > maxLength2))
              value2 = CUtil.leftSubstring(value2, maxLength2);
            
            editText.setText(value2);
            return;
          }

          String newTxt = s.toString();
          value2 = newTxt;

          // Cuts extra decimal digits. Example with decimalPlaces 2 and text "12.345": i is 2, d
          // is 6-2-1 = 3, p is 6-(3-2) = 5, so the text becomes "12.34" and the cursor is put at
          // 5.
          if (hasDecimals && (decimalPlaces > 0))
          {
            int i = newTxt.indexOf('.');
            if (i >= 0)
            {
              int d = newTxt.length() - i - 1;
              if (d > decimalPlaces)
              {
                int p = newTxt.length() - (d - decimalPlaces);
                newTxt = CUtil.leftSubstring(newTxt, p);
                value2 = newTxt;
                // setText re-enters this watcher with the cut text; that inner call syncs and, if
                // enabled, fires X6 and sets lastText, so this outer call then finds lastText
                // equal and fires no second event.
                editText.setText(newTxt);
                editText.setSelection(p);
              }
            }
          }
          
          syncValue();

          // X6 runs only when the text differs from the last text the event ran for; lastText is
          // updated only here, so it stays unchanged while the change event is off.
          if (changeEventEnabled && !lastText.equals(newTxt))
          {
            new ScriptCommands(new Handler(), form).runActionAsync
              (form.formId, index, "X6");
            lastText = newTxt;
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
      };
    editText.addTextChangedListener(textWatcher);

    // The gesture detector is needed for double tap, for click events and for the keyboard opened
    // on tap when usesBluetooth is set; without any of them no touch listener is set.
    if (doubleTapEnabled || clickEventsEnabled || CDadosCarregados.usesBluetooth)
    {
      final GestureDetector gesture = new GestureDetector(ctx,
        new GestureDetector.SimpleOnGestureListener()
        {
          @Override
          public boolean onDoubleTap(MotionEvent e)
          {
            if (doubleTapEnabled)
            {
              new ScriptCommands(new Handler(), form).runActionAsync
                (form.formId, index, "X7");
              return true;
            }
            return false;
          }
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e)
          {
            // With PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY a click opens the on-screen keyboard.
            if (CDadosCarregados.usesBluetooth && !readOnly)
              showKeyboard();
            if (clickEventsEnabled)
            {
              new ScriptCommands(new Handler(), form).runActionAsync
                (form.formId, index, "X1");
              return true;
            }
            return false;
          }
          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
          {
            if (clickEventsEnabled)
            {
              float dX = Math.abs(e1.getX() - e2.getX());
              float dY = Math.abs(e1.getY() - e2.getY());

              // A fling whose start and end points are less than 30 pixels apart on both axes
              // counts as a click and runs X1; larger moves do nothing. Either way the fling is
              // not consumed.
              if ((dX < 30) && (dY < 30))
                new ScriptCommands(new Handler(), form).runActionAsync
                  (form.formId, index, "X1");
            }
            return false;
          }
        });
      editText.setOnTouchListener(new View.OnTouchListener()
        {
          @Override
          public boolean onTouch(View v, MotionEvent event)
          {
            return gesture.onTouchEvent(event);
          }
        });
    }

    if (longClickEnabled)
    {
      editText.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View v)
          {
            // The container's last grid selection is updated before the X18 long-click action
            // runs; returning true marks the long click handled.
            if (container.lastGrid != null)
              container.lastGrid.selectItem(container, false);

            new ScriptCommands(new Handler(), form).runActionAsync
              (form.formId, index, "X18");

            return true;
          }
        });
    }

    return true;
  }

  @Override
  public boolean isChecked()
  {
    // getValue needs editText, so the value is saved into suffix before the view is dropped;
    // getValue then returns suffix while editText is null.
    suffix = getValue();
    if (editText != null)
    {
      editText.setOnKeyListener(null);
      // The same condition as in setupFocusListener, so the focus listener is removed only where
      // it was installed; the touch and long-click checks match addToLayout in the same way.
      if (focusEventEnabled || blurEventEnabled ||
        hasMinValue || hasMaxValue || hasMaxLength || hasDecimals ||
        (dataType == 3) || (dataType == 4) || 
        (dataType == 8))
        editText.setOnFocusChangeListener(null);
      if (textWatcher != null)
      {
        editText.removeTextChangedListener(textWatcher);
        textWatcher = null;
      }
      if (doubleTapEnabled || clickEventsEnabled || CDadosCarregados.usesBluetooth)
        editText.setOnTouchListener(null);
      if (longClickEnabled)
        editText.setOnLongClickListener(null);
    }
    editText = null;
    bkgnd = null;
    return true;
  }

  void setupFocusListener()
  {
    if (editText == null)
      return;

    // A focus listener is installed when a focus or blur event is enabled or when the value has
    // rules to check on blur: limits, length, decimals, or the date, time and date-time types 3, 4
    // and 8.
    if (focusEventEnabled || blurEventEnabled ||
      hasMinValue || hasMaxValue || hasMaxLength || hasDecimals ||
      (dataType == 3) || (dataType == 4) ||
      (dataType == 8))
    {
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          if (hasFocus && focusEventEnabled)
            new ScriptCommands(new Handler(), form).runActionAsync
              (form.formId, index, "X2");
          if (!hasFocus)
          {
            if (hasMinValue || hasMaxValue || hasMaxLength || hasDecimals ||
                (dataType == 3) || (dataType == 4) ||
                (dataType == 8))
            {
              String tmpVal = editText.getText().toString();
              
              // An empty field is never checked; only the blur event can run.
              if (!tmpVal.equals(""))
              {
                // d is parsed once; if the minimum check clears the field, tmpVal becomes "" and
                // the length and numeric checks below find nothing to cut.
                double d = CUtil.StringToDouble(tmpVal);

                if (hasMinValue && (d < minValue2))
                {
                  // A value outside minValue2 or maxValue2 is not clamped; the field is emptied.
                  tmpVal = "";
                  value2 = "";
                  editText.setText("");
                  syncValue();
                }
                if (hasMaxValue && (d > maxValue2))
                {
                  tmpVal = "";
                  value2 = "";
                  editText.setText("");
                  syncValue();
                }

                if (hasMaxLength && (tmpVal.length() > maxLength2))
                {
                  value2 = CUtil.leftSubstring(tmpVal, maxLength2);
                  editText.setText(value2);
                  syncValue();
                }
                
                if (dataType == 2) // numeric
                {
                  if (hasDecimals && (decimalPlaces > 0))
                  {
                    int i = tmpVal.indexOf('.');
                    if (i >= 0) // cut excessive decs
                    {
                      // Same cut as in the text watcher, with p the number of decimals and q the
                      // length kept: "1.2345" with decimalPlaces 2 gives p 4, q 4, so "1.23".
                      int p = tmpVal.length() - i - 1;
                      if (p > decimalPlaces)
                      {
                        int q = tmpVal.length() - (p - decimalPlaces);
                        tmpVal = CUtil.leftSubstring(tmpVal, q);
                        value2 = tmpVal;
                        editText.setText(tmpVal);
                        editText.setSelection(q);
                        syncValue();
                      }
                    }
                  }
                  
                  // Every minus sign is removed, not just a leading one; "-12" becomes "12".
                  if (!allowNegative && (tmpVal.indexOf('-') >= 0))
                  {
                    value2 = tmpVal.replace("-", "");
                    editText.setText(value2);
                    syncValue();
                  }
                }
                else if (dataType == 3) // date
                {
                  // Checked only when both a mask and a formatted value exist; text that does not
                  // match formatMask empties the field.
                  if (!formatMask.equals("") && !formattedValue.equals(""))
                  {
                    if (!CUtil.matchesDateTimeFormat(tmpVal, formatMask))
                    {
                      value2 = "";
                      editText.setText("");
                      syncValue();
                    }
                  }
                }
                else if (dataType == 4) // time
                {
                  if (!formatMask.equals("") && !formattedValue.equals(""))
                  {
                    String tmpTime = tmpVal; // add missing 0 prefix to a one-digit hour

                    // A one-digit hour is padded when the second character is the separator found
                    // at index 2 of the mask. With mask "hh:mm", "9:30" becomes "09:30", is
                    // checked against the mask and, when it matches, is written back.
                    if ((tmpVal.length() > 1) && Character.isDigit(tmpTime.charAt(0)) &&
                      !Character.isDigit(tmpTime.charAt(1)) && tmpTime.charAt(1) ==
                      formatMask.charAt(2))
                      tmpTime = "0" + tmpTime;
                    
                    if (!CUtil.matchesDateTimeFormat(tmpTime, formatMask))
                    {
                      value2 = "";
                      editText.setText("");
                      syncValue();
                    }
                    else if (!tmpVal.equals(tmpTime))
                    {
                      value2 = tmpTime;
                      editText.setText(value2);
                      syncValue();
                    }
                  }
                }
                else if (dataType == 8) // date and time
                {
                  if (!formatMask.equals("") && !formattedValue.equals(""))
                  {
                    if (!CUtil.matchesDateTimeFormat(tmpVal, formatMask))
                    {
                      value2 = "";
                      editText.setText("");
                      syncValue();
                    }
                  }
                }
              }
            }
            // The blur event runs after all checks, so the action sees the corrected text.
            if (blurEventEnabled)
              new ScriptCommands(new Handler(), form).runActionAsync
                (form.formId, index, "X3");
          }
        }
      });
    }
    else
      editText.setOnFocusChangeListener(null);
  }
  
  void updateInputType()
  {
    if (editText == null)
      return;
    
    // Text is the default; types not listed below, such as the date types, get the plain text
    // keyboard.
    int inputType = InputType.TYPE_CLASS_TEXT;

    if (dataType == 1) // text
    {
      if (numericInput)
      {
        inputType = inputType | 131072; // multi-line
      }
    }
    else if (dataType == 2) // numeric
    {
      inputType = InputType.TYPE_CLASS_NUMBER;

      if (allowNegative)
        inputType = inputType | InputType.TYPE_NUMBER_FLAG_SIGNED;
      // The decimal flag is left out only when decimals are set with zero places, so whole-number
      // fields cannot type a point.
      if (!hasDecimals || (hasDecimals && (decimalPlaces > 0)))
        inputType = inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
    else if (dataType == 7) // password
    {
      inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    editText.setInputType(inputType);
  }

  /**
   * Starts the on-screen keyboard of the data type on the field's text (request 18): CTeclNum for
   * numbers, CTeclDateTime for dates and times, else CTeclAlNum. The form hands its OK to
   * setKeyboardValue.
   */
  void showKeyboard()
  {
    String text = editText.getText().toString();
    Intent intent;

    if (dataType == 2) // numeric
    {
      intent = new Intent(form, CTeclNum.class);
      intent.putExtra("m_valor", text);
      intent.putExtra("m_allowNegative", allowNegative);
      // m_inteiro asks for whole numbers only when decimals are set to zero places.
      intent.putExtra("m_inteiro", hasDecimals && (decimalPlaces == 0));
      // Without a decimals setting the keyboard keeps 10 places, and setKeyboardValue drops the
      // trailing zeros.
      intent.putExtra("m_maxDecimais", hasDecimals ? decimalPlaces : 10);
    }
    else if ((dataType == 3) || (dataType == 4) || (dataType == 8))
    {
      // The text read back as syncValue does, as "yyyymmddhhmmss".
      String value;
      // Eight zeros stand in for the date part so the time always starts at index 8, and the split
      // below gives the first eight characters as the date and the rest as the time.
      if (dataType == 4)
        value = "00000000" + CUtil.parseTimeByPattern(text, formatMask);
      else
        value = CUtil.parseDateTimeByPattern(text, formatMask);
      intent = new Intent(form, CTeclDateTime.class);
      intent.putExtra("m_useDate", dataType != 4);
      intent.putExtra("m_dateVal", CUtil.leftSubstring(value, 8));
      intent.putExtra("m_useTime", dataType != 3);
      intent.putExtra("m_timeVal", CUtil.substringFrom(value, 8));
    }
    else
    {
      intent = new Intent(form, CTeclAlNum.class);
      intent.putExtra("m_texto", text);
      if (hasMaxLength)
        intent.putExtra("m_maxCar", maxLength2);
      intent.putExtra("m_password", dataType == 7);
      intent.putExtra("m_multiLine", (dataType == 1) && numericInput);
    }
    // The button labels and title are passed on every keyboard, and PGDIDC carries this control's
    // index so the result can find this field.
    intent.putExtra("m_kbTranslationOk", CDadosCarregados.okLabel);
    intent.putExtra("m_kbTranslationClear", CDadosCarregados.clearLabel);
    intent.putExtra("m_kbTranslationCancel", CDadosCarregados.cancelLabel);
    intent.putExtra("m_title", form.currentPageName);
    intent.putExtra("PGDIDC", index);
    form.startActivityForResult(intent, 18);
  }

  /**
   * The value a keyboard returned with OK, typed into the field: the text watcher runs as for a
   * key (value, variables, the X6 change event).
   */
  void setKeyboardValue(Intent data)
  {
    String text;

    if (dataType == 2) // numeric
    {
      // Without a decimals setting the keyboard returned up to 10 places; normalizeNumber turns
      // that text into the field's number form.
      text = data.getStringExtra("m_valor");
      if (!hasDecimals)
        text = CUtil.normalizeNumber(text);
    }
    else if (dataType == 3)
      text = CUtil.formatDateByPattern(data.getStringExtra("m_dateVal"), formatMask);
    else if (dataType == 4)
      text = CUtil.formatDateTimeByPattern(data.getStringExtra("m_timeVal"), formatMask);
    else if (dataType == 8)
      text = CUtil.formatDateTimeByPattern(data.getStringExtra("m_dateVal") + data.getStringExtra("m_timeVal"), formatMask);
    else
      text = data.getStringExtra("m_texto");
    // setText runs the text watcher, so the value goes through the same checks, sync and change
    // event as typed text.
    if (editText != null)
      editText.setText(text);
  }

  boolean handleKey(int keyCode)
  {
    if (actionCount == -1)
      loadActions();

    boolean runDefaultAction = true;
    int i;

    // The key code is stored in CDadosCarregados.errorCount before any script runs.
    CDadosCarregados.errorCount = keyCode;

    boolean EXooFlag = false;
    // X15 runs for every key handled here while enabled, before the key-bound actions.
    if (enterEventEnabled)
      EXooFlag = new ScriptCommands(new Handler(), form).runActionAsync
        (form.formId, index, "X15");

    boolean found = false;
    if (actionCount > 0)
    {
      // The search only checks that some action is bound to this key; when one is, all rows with
      // the key code are handed to runActionItemsAsync.
      for (i = 0; i < actionCount; i++)
      {
        if (actionKeys[i] == keyCode)
        {
          found = true;
          break;
        }
      }
      if (found)
      {
        boolean itemsFlag = new ScriptCommands(new Handler(), form).runActionItemsAsync
          (actionCount, actionRows, actionCodes, index, keyCode, actionKeys, null);
        EXooFlag = EXooFlag || itemsFlag;
      }
    }

    // The default key handling is kept only when no script reported the key as handled.
    runDefaultAction = !(EXooFlag);
    return runDefaultAction;
  }

  void loadActions()
  {
    SqliteResultSet P;

    P = new SqliteResultSet(CDadosCarregados.mainDb);
    // Reads this control's actions for this page ordered by ACTORD, leaving out events whose name
    // starts with X, V or S in any case, so only key-bound actions remain.
    if (P.executeSql("Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From "
      + form.tablePrefix + "MFACT Where ACTIDJ = " + form.formId + " And ACTIDC = "
      + CUtil.intToString(index) + " And ACTEVN Not Like 'X%' COLLATE NOCASE" +
      " And ACTEVN Not Like 'V%' COLLATE NOCASE" +
      " And ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc") == false)
    {
      // On a failed query actionCount stays -1, so the next handleKey tries again.
      CUtil.showMessageOnHandler("Error", "Error reading the actions of the page!", form, form.uiHandler);
      P.freeResults();
      return;
    }
    actionCount = P.getRowCount();
    // With no rows actionCount becomes 0 and the arrays stay null; handleKey skips them because it
    // checks actionCount > 0.
    if (actionCount == 0)
    {
      P.freeResults();
      return;
    }
    actionRows = new ScriptCommand[actionCount];
    actionCodes = new int[actionCount];
    actionKeys = new int[actionCount];
    int i = 0;
    // Column 0 (ACTEVN) gives the key, 1 the action code, 2 the name and 4 the row code; column 3
    // is only used for ordering.
    for (P.moveFirst(); !P.isAtEnd(); P.moveNext())
    {
      actionRows[i] = new ScriptCommand();
      actionRows[i].name = P.getString(2);
      actionRows[i].code = CUtil.StringToInt(P.getString(4));
      actionRows[i].vars = null;
      actionCodes[i] = CUtil.StringToInt(P.getString(1));
      actionKeys[i] = CUtil.StringToInt(P.getString(0));
      i++;
    }
    P.freeResults();
  }

  @Override
  public void setWidth2(int a)
  {
    labelHeight = a;
    if (editText != null)
    {
      // The value 1, 2 or 3 picks left, center or right alignment at the top; any other value is
      // stored but leaves the gravity unchanged.
      if (a == 1) // left
        editText.setGravity(Gravity.TOP
         | Gravity.LEFT);
      else if (a == 2) // center
        editText.setGravity(Gravity.TOP
          | Gravity.CENTER_HORIZONTAL);
      else if (a == 3) // right
        editText.setGravity(Gravity.TOP
         | Gravity.RIGHT);
    }
  }

  @Override
  public void setText2(String value)
  {
    foreColor = value;
    if (editText != null)
    {
      int color = CUtil.parseArgbColor(value);
      ColorStateList cl = editText.getTextColors();
      // With no color list only one color is set. Otherwise the current disabled color is kept and
      // the new color is used in every other state.
      if (cl == null)
        editText.setTextColor(color);
      else
      {
        int disabled = cl.getColorForState(new int[] { -android.R.attr.state_enabled }, color);
        int enabled = color;
        // The disabled entry must come first, because a ColorStateList takes the first matching
        // entry and the empty state array matches any state.
        int[][] states = new int[][] {
          new int[] { -android.R.attr.state_enabled }, // disabled
          new int[] {} };
        int[] colors = new int[] { disabled, enabled };
        ColorStateList stateList = new ColorStateList(states, colors);
        editText.setTextColor(stateList);
      }
    }
  }
  
  void applyPadding()
  {
    scale = 1.0;
    if (editText != null)
    {
      if (paddingLeft < 0)
        paddingLeft = editText.getPaddingLeft();
      if (paddingTop < 0)
        paddingTop = editText.getPaddingTop();
      if (paddingRight < 0)
        paddingRight = editText.getPaddingRight();
      if (paddingBottom < 0)
        paddingBottom = editText.getPaddingBottom();
      
      editText.setIncludeFontPadding(false);

      // STANDARD keeps the side paddings but caps top and bottom at 6 each, then shrinks the font.
      // Example: top and bottom of 6 give a sum of 12, and with a height of 60 pixels scale is
      // 1-(12-6)/60 = 0.9; a sum of 6 or less keeps 1.0.
      if (style == ControlItem.BorderStyle.STANDARD)
      {
        editText.setPadding(paddingLeft, Math.min(6, paddingTop), paddingRight, Math.min(6, paddingBottom));
          
        scale = editText.getPaddingTop() + editText.getPaddingBottom(); 
        if (scale > 6.0)
          scale = 1.0 - (scale - 6.0)/form.toPixels(bounds[form.orientation].getHeight(), 2);
        else
          scale = 1.0;
      }
      else if (style == ControlItem.BorderStyle.CUSTOM)
      {
        // CUSTOM pads one pixel beyond the insets given by computeInsets on each side.
        IntHolder pX = new IntHolder(0), pY = new IntHolder(0);
        computeInsets(pX, pY);
        editText.setPadding(pX.value + 1, pY.value + 1,
          pX.value + 1, pY.value + 1);
      }
      else
      {
        editText.setPadding(2, 2, 2, 2);
      }
      
      // refresh runs again so the text size picks up the new scale.
      refresh();
    }
  }

  @Override
  public void setForeColor(String value)
  {
    backColor = value;
    if (editText != null)
    {
      // A backColor that parses to a negative number makes the background transparent.
      if (CUtil.StringToInt(value) < 0)
        editText.setBackgroundColor(Color.TRANSPARENT);
      else
      {
        if (style == ControlItem.BorderStyle.STANDARD)
        {
          // A fresh edit box drawable is loaded and tinted with MULTIPLY, so the STANDARD border
          // stays while its fill takes the color.
          bkgnd = editText.getResources().getDrawable(android.R.drawable.editbox_background);
          bkgnd.setColorFilter(CUtil.parseArgbColor(backColor), PorterDuff.Mode.MULTIPLY);
          editText.setBackgroundDrawable(bkgnd);
        }
        else
          editText.setBackgroundColor(CUtil.parseArgbColor(backColor));
      }
    }
  }

  @Override
  public void setStyle(BorderStyle value)
  {
    style = value;
    // Both the background and the padding depend on style, so both are applied again.
    setForeColor(backColor);
    applyPadding();
  }

  @Override
  public void setChecked2(boolean value)
  {
    editable = value;
    if (editText != null)
    {
      // Turning editable off makes the field neither focusable nor enabled; setText2 keeps a
      // separate color for the disabled state.
      editText.setFocusable(value);
      editText.setFocusableInTouchMode(value);
      editText.setEnabled(value);
    }
  }

  public void setPersistText(boolean value)
  {
    persistText = value;
    // Stores the current text as the value the text watcher reverts to while persistText or
    // readOnly holds.
    if (editText != null)
      value2 = editText.getText().toString();
  }

  @Override
  public void refresh()
  {
    if (editText != null)
    {
      // The font size passed is position for the current orientation times the scale from
      // applyPadding, truncated to int.
      CUtil.applyTextStyle(form, editText, label,
        (int)(position[form.orientation] * scale), labelWidth);
    }
  }

  @Override
  public void setFormat(String value)
  {
    // Every flag is cleared first, so only the events named in value are enabled; unknown tokens
    // are ignored and names match in any case. Listeners installed in addToLayout read these
    // flags, so they should be set before it.
    clickEventsEnabled = false;
    focusEventEnabled = false;
    blurEventEnabled = false;
    changeEventEnabled = false;
    doubleTapEnabled = false;
    enterEventEnabled = false;
    longClickEnabled = false;
    styleFlagEnabled = false;

    CMyToken token = new CMyToken(value, CDadosCarregados.startMarker);
    while (token.HasTokens())
    {
      String eventName = token.GetNextToken();
      if (eventName.equalsIgnoreCase("X1"))
        clickEventsEnabled = true;
      else if (eventName.equalsIgnoreCase("X2"))
        focusEventEnabled = true;
      else if (eventName.equalsIgnoreCase("X3"))
        blurEventEnabled = true;
      else if (eventName.equalsIgnoreCase("X6"))
        changeEventEnabled = true;
      else if (eventName.equalsIgnoreCase("X7"))
        doubleTapEnabled = true;
      else if (eventName.equalsIgnoreCase("X15"))
        enterEventEnabled = true;
      else if (eventName.equalsIgnoreCase("X18"))
        longClickEnabled = true;
      else if (eventName.equalsIgnoreCase("S_(6)"))
        styleFlagEnabled = true;
    }
  }

  public void setHint(String value)
  {
    hint = value;
    if (editText != null)
    {
      // The change is made on the form's UI handler; the true argument is passed through with the
      // call, as in the other view updates below.
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          editText.setHint(hint);
        }
      });
    }
  }

  public String getHint()
  {
    return hint;
  }

  @Override
  public void setCaption(final String value)
  {
    prefix = value;
    if (editText != null)
    {
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          // setCaption stores the text in prefix and sets it directly, so the text watcher runs
          // and the value is synced as for typing.
          editText.setText(value);
        }
      });
    }
  }

  @Override
  public String getName()
  {
    // Returns "" when there is no view.
    final StringHolder value = new StringHolder("");
    if (editText != null)
    {
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          value.value = editText.getText().toString();
        }
      });
    }
    return value.value;
  }

  @Override
  public void setValue(final String value)
  {
    suffix = value;
    String tmpVal = value;
    
    // For numbers without negatives, a leading minus after leading spaces is dropped: " -5" gives
    // "5".
    if ((dataType == 2) && !allowNegative &&
      CUtil.leftSubstring(CUtil.trimLeadingSpaces(tmpVal), 1).equals("-"))
    {
      tmpVal = CUtil.substringFrom(CUtil.trimLeadingSpaces(value), 1);
    }
    
    formattedValue = tmpVal;
    // The variables receive the value before any date or time conversion; minValue in 0..999 and
    // maxValue in 0..99 pick the variables, and other values skip them.
    if ((minValue >= 0) && (minValue < 1000))
      CDadosCarregados.setVariable(null, null, minValue,
        formattedValue, true, dataType != 2, form.tablePrefix);
    if ((maxValue >= 0) && (maxValue < 100))
      CDadosCarregados.setVariable(form, null, maxValue,
        formattedValue, true, dataType != 2, form.tablePrefix);

    // For date types formatPrefix is the pattern of the stored value: the input is parsed by it
    // and formattedValue is rebuilt in it, while value2 is formatted by formatMask for display. An
    // empty formattedValue skips conversion.
    if (dataType == 3 && !formattedValue.equals(""))
    {
      value2 = tmpVal;
      if (!formatPrefix.equals(""))
      {
        value2 = CUtil.parseDateByPattern(value2, formatPrefix);
        formattedValue = CUtil.formatDateByPattern(value2, formatPrefix);
      }
      if (!formatMask.equals(""))
        value2 = CUtil.formatDateByPattern(value2, formatMask);
    }
    else if (dataType == 4 && !formattedValue.equals(""))
    {
      value2 = tmpVal;
      if (!formatPrefix.equals(""))
      {
        value2 = CUtil.parseTimeByPattern(value2, formatPrefix);
        formattedValue = CUtil.formatDateTimeByPattern(value2, formatPrefix);
      }
      if (!formatMask.equals(""))
        value2 = CUtil.formatDateTimeByPattern(value2, formatMask);
    }
    else if (dataType == 8 && !formattedValue.equals(""))
    {
      value2 = tmpVal;
      if (!formatPrefix.equals(""))
      {
        value2 = CUtil.parseDateTimeByPattern(value2, formatPrefix);
        formattedValue = CUtil.formatDateTimeByPattern(value2, formatPrefix);
      }
      if (!formatMask.equals(""))
        value2 = CUtil.formatDateTimeByPattern(value2, formatMask);
    }
    else
      value2 = tmpVal;
    
    if (editText != null)
    {
      final String val = value2;
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          editText.setText(val);
        }
      });
    }
  }

  @Override
  public String getValue()
  {
    String value = "";
    
    // Date and time types return the value in the formatPrefix pattern rather than the displayed
    // text, unless it is empty.
    if ((dataType == 3 || dataType == 4 ||
      dataType == 8) && !formattedValue.equals(""))
    {
      return formattedValue;
    }
    else if (dataType == 5)
    {
      // Type 5 builds a new value from formatSuffix and the current date and time on every call,
      // shows it and stores it in the variables.
      value = formatSuffix + CUtil.currentDateTimeString();
      setValue(value);
      if ((minValue >= 0) && (minValue < 1000))
        CDadosCarregados.setVariable(null, null, minValue, value, true, true, form.tablePrefix);
      if ((maxValue >= 0) && (maxValue < 100))
        CDadosCarregados.setVariable(form, null, maxValue, value, true, true, form.tablePrefix);
      return value;
    }
    
    // Without a view the value saved in suffix is returned.
    if (editText == null)
      return suffix;

    {
      final StringHolder v2 = new StringHolder("");
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          v2.value = editText.getText().toString();
        }
      });
      value = v2.value;
    }
    return value;
  }

  void applyDefaultValue()
  {
    // Date, time and date-time fields get the current date or time only when applyFormat is set;
    // it is formatted by formatPrefix and setValue turns it into the mask form for display.
    if (applyFormat)
    {
      if (dataType == 3)
      {
        StringHolder defDate = new StringHolder(""), defTime = new StringHolder("");
        CUtil.setCurrentDateAndTime(defDate, defTime);
        defDate.value = CUtil.formatDateByPattern(defDate.value, formatPrefix);
        setValue(defDate.value);
      }
      else if (dataType == 4)
      {
        StringHolder defDate = new StringHolder(""), defTime = new StringHolder("");
        CUtil.setCurrentDateAndTime(defDate, defTime);
        defTime.value = CUtil.formatDateTimeByPattern(defTime.value, formatPrefix);
        setValue(defTime.value);
      }
      else if (dataType == 8)
      {
        StringHolder defDate = new StringHolder(""), defTime = new StringHolder("");
        // Type 8 joins the date and time parts from the millisecond version before formatting.
        CUtil.setCurrentDateAndTimeMillis(defDate, defTime);
        defDate.value = defDate.value + defTime.value;
        defDate.value = CUtil.formatDateTimeByPattern(defDate.value, formatPrefix);
        setValue(defDate.value);
      }
    }
    
    // Types 5 and 6 get their default whatever applyFormat is; type 6 shows the terminal number
    // and copies it to the variables.
    if (dataType == 5)
      setValue(formatSuffix + CUtil.currentDateTimeString());
    else if (dataType == 6)
    {
      setValue(CDadosCarregados.terminalNumber);
      if ((minValue >= 0) && (minValue < 1000))
        CDadosCarregados.setVariable(null, null, minValue, CDadosCarregados.terminalNumber,
          true, true, form.tablePrefix);
      if ((maxValue >= 0) && (maxValue < 100))
        CDadosCarregados.setVariable(form, null, maxValue, CDadosCarregados.terminalNumber,
          true, true, form.tablePrefix);
    }
  }

  void syncValue()
  {
    final String value; 
    String tmpVal = "";
    
    if (editText != null)
      tmpVal = editText.getText().toString();
    value = tmpVal;
    
    // The reverse of setValue: the displayed text is parsed by formatMask and formatted by
    // formatPrefix into formattedValue, which is what the variables receive; other types pass the
    // raw text.
    if (dataType == 3)
    {
      tmpVal = value;
      if (!formatMask.equals(""))
        tmpVal = CUtil.parseDateByPattern(tmpVal, formatMask);
      if (!formatPrefix.equals(""))
        tmpVal = CUtil.formatDateByPattern(tmpVal, formatPrefix);
      formattedValue = tmpVal;
      tmpVal = formattedValue;
    }
    else if (dataType == 4)
    {
      tmpVal = value;
      if (!formatMask.equals(""))
        tmpVal = CUtil.parseTimeByPattern(tmpVal, formatMask);
      if (!formatPrefix.equals(""))
        tmpVal = CUtil.formatDateTimeByPattern(tmpVal, formatPrefix);
      formattedValue = tmpVal;
      tmpVal = formattedValue;
    }
    else if (dataType == 5)
    {
      tmpVal = value;
      if (!formatMask.equals(""))
        tmpVal = CUtil.parseDateTimeByPattern(tmpVal, formatMask);
      if (!formatPrefix.equals(""))
        tmpVal = CUtil.formatDateTimeByPattern(tmpVal, formatPrefix);
      formattedValue = tmpVal;
      tmpVal = formattedValue;
    }
    else if (dataType == 8)
    {
      tmpVal = value;
      if (!formatMask.equals(""))
        tmpVal = CUtil.parseDateTimeByPattern(tmpVal, formatMask);
      if (!formatPrefix.equals(""))
        tmpVal = CUtil.formatDateTimeByPattern(tmpVal, formatPrefix);
      formattedValue = tmpVal;
      tmpVal = formattedValue;
    }

    // Same variable choice as setValue; the sixth argument is dataType != 2 here, while the
    // date-driven paths in getValue and applyDefaultValue pass true.
    if ((minValue >= 0) && (minValue < 1000))
      CDadosCarregados.setVariable(null, null, minValue, tmpVal,
        true, dataType != 2, form.tablePrefix);
    if ((maxValue >= 0) && (maxValue < 100))
      CDadosCarregados.setVariable(form, null, maxValue, tmpVal,
        true, dataType != 2, form.tablePrefix);
  }

  @Override
  public int getLength()
  {
    return 0;
  }

  @Override
  public void setBordered(boolean value)
  {
    // Shows or hides the view, then the container rebuilds its focus order.
    if (editText != null)
      editText.setVisibility(value ? View.VISIBLE : View.INVISIBLE);

    container.linkFocusOrder();
  }

  @Override
  public View getView()
  {
    return editText;
  }

  @Override
  public void invalidate()
  {
    if (editText != null)
    {
      // Rebuilds the layout from the bounds of the current orientation and reapplies padding,
      // since the STANDARD font scale depends on the height.
      editText.setLayoutParams(new AbsoluteLayout.LayoutParams(form.toPixels(bounds[form.orientation].getWidth(), 1),
        form.toPixels(bounds[form.orientation].getHeight(), 2),
        form.toPixels(bounds[form.orientation].getLeft(), 1),
        form.toPixels(bounds[form.orientation].getTop(), 2)));
      applyPadding();
    }
  }

  @Override
  public void setHeight(int value)
  {
    // The coordinate is adjusted only when form.orientation is 1 and scanMode is 2. This applies
    // to all four setters below.
    if (form.orientation == 1 && (CDadosCarregados.scanMode == 2))
      value = form.convertX(value);
    
    // This setter stores the value as the left edge and moves the view's x; setAlign, setX and
    // setY below set the top, width and height the same way.
    bounds[form.orientation].setLeft(value);

    if (editText != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
      params.x = form.toPixels(value, 1);
      editText.setLayoutParams(params);
    }
  }

  @Override
  public void setAlign(int value)
  {
    if (form.orientation == 1 && (CDadosCarregados.scanMode == 2))
      value = form.convertY(value);
    
    bounds[form.orientation].setTop(value);

    if (editText != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
      params.y = form.toPixels(value, 2);
      editText.setLayoutParams(params);
    }
  }

  @Override
  public void setX(int value)
  {
    if (form.orientation == 1 && (CDadosCarregados.scanMode == 2))
      value = form.convertX(value);
    
    bounds[form.orientation].setWidth(value);

    if (editText != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
      params.width = form.toPixels(value, 1);
      editText.setLayoutParams(params);
    }
  }

  @Override
  public void setY(int value)
  {
    if (form.orientation == 1 && (CDadosCarregados.scanMode == 2))
      value = form.convertY(value);
    
    bounds[form.orientation].setHeight(value);

    if (editText != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)editText.getLayoutParams();
      params.height = form.toPixels(value, 2);
      editText.setLayoutParams(params);
    }
  }

  /**
   * The getters read the bounds of the current orientation only.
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

  public void setViewId(int value)
  {
    // The id is stored in maxLength before being set on the view; editText must already exist.
    maxLength = value;
    editText.setId(value);
  }
}
