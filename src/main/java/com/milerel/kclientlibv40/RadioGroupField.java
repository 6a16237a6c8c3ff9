/*
 * Shows a form control as a grid of mutually exclusive radio buttons inside a LockableTableLayout,
 * with perRow buttons per TableRow. loadOptions fills the parallel labelStrings and valueStrings
 * arrays from MFPGR answer rows, from a configured table or SQL statement, or from a matching
 * control on the last grid page. buildButtons then creates one button per entry. While buttons
 * exist, the value comes from selectedIndex; once detached, it comes from suffix. Button changes
 * made from background code go through form.uiHandler via runOnHandlerAndWait, and check, focus
 * and blur events can send the X6, X2 and X3 actions to the form.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.TableRow;

public class RadioGroupField extends ControlItem
{
	int buttonCount = 0;
	String[] valueStrings = null;
	String[] labelStrings = null;
	int queryKind = 0; // 2 = respostas do PGR antes das linhas da tabela, 3 = depois
	int dataSourceKind = 0; // 2 = tabela, 3 = statement SQL
	public LockableTableLayout groupView = null;
	String tableQualifier = "";
	String tableOwner = "";
	String valueColumn = "";
	String displayColumn = "";
	String sqlVersion = "";
	String whereClause = "";
	String orderClause = "";
	String tableName = "";
	String sqlSource = "";
	/**
	 * Index into valueStrings and buttons of the checked button, or -1 when nothing is checked;
	 * the check listener updates it from the button's value.
	 */
	int selectedIndex = -1;
	/**
	 * Number of buttons per TableRow; buildButtons divides the width and the button count by it,
	 * so it must be positive before buttons are built.
	 */
	int perRow;
	/**
	 * The same array is stored in groupView.items, so a view passed back to addToLayout brings its
	 * buttons with it.
	 */
	CustomRadioButton[] buttons = null;
	/**
	 * Stays true while setValue or selectIndex checks buttons from code, so the check listener
	 * does not send the X6 action for a change the user did not make.
	 */
	boolean updatingSelection = false;
	/**
	 * These three flags are reset and re-set by setFormat; buildButtons reads the focus and blur
	 * flags when it decides whether to attach a focus listener.
	 */
	boolean notifyOnFocus = true;
	boolean notifyOnBlur = true;
	boolean notifyOnCheck = true;
	Typeface typeface;
	int typeStyle;

	public RadioGroupField()
	{
		offset = 4;
		type = 0;
		// Holds two Bounds slots, one per value of form.orientation, which every size and position
		// method indexes into.
		bounds = new Bounds[2];
		bounds[0] = new Bounds();
		bounds[1] = new Bounds();
		tag = "";
		updatingSelection = false;
	}

	@Override
	public boolean addToLayout(AbsoluteLayout parent, int childId, Context context, View oldView)
	{
		if (oldView == null)
			groupView = new LockableTableLayout(form, context);
		else
		{
			groupView = (LockableTableLayout) oldView;
			buttons = groupView.items;
		}

		if (buttonCount > 0)
			rebuild();

		groupView.setFocusable(true);
		groupView.setFocusableInTouchMode(true);

		setVisible(visible);
		setWidth2(labelHeight);
		setText2(foreColor);
		setForeColor(backColor);
		setChecked2(editable);

		refresh();

		setStyle(style);
		// Restores the value kept in suffix while the control had no view.
		setValue(suffix);

		// Se ainda não existia, adiciona o groupView ao layout pai.
		if (oldView == null)
		{
			setViewId(childId);
			parent.addView(getView(), childId, new AbsoluteLayout.LayoutParams(
					form.toPixels(bounds[form.orientation].getWidth(), 1),
					form.toPixels(bounds[form.orientation].getHeight(), 2),
					form.toPixels(bounds[form.orientation].getX(), 1),
					form.toPixels(bounds[form.orientation].getY(), 2)));
		}
		else
		{
			// For a reused view, only its layout params are updated in place, since it is already
			// a child of the parent.
			AbsoluteLayout.LayoutParams lp =
					(AbsoluteLayout.LayoutParams) groupView.getLayoutParams();
			lp.x = form.toPixels(bounds[form.orientation].getX(), 1);
			lp.y = form.toPixels(bounds[form.orientation].getY(), 2);
			lp.width = form.toPixels(bounds[form.orientation].getWidth(), 1);
			lp.height = form.toPixels(bounds[form.orientation].getHeight(), 2);
			groupView.setLayoutParams(lp);
		}

		return true;
	}

	@Override
	public boolean isChecked()
	{
		suffix = getValue();
		groupView = null;
		buttons = null;
		return true;
	}

	@Override
	public void setBordered(final boolean on)
	{
		if (groupView != null)
			groupView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		// Relinks the container's focus order after a visibility change, so hidden buttons can be
		// left out of traversal.
		container.linkFocusOrder();
	}

	@Override
	public void setWidth2(int pixels)
	{
		labelHeight = pixels;
	}

	@Override
	public void setText2(String value)
	{
		// The colour string is stored even with no view yet, so buildButtons can apply it to
		// buttons created later.
		foreColor = value;
		if (groupView == null)
			return;
		int color = CUtil.parseArgbColor(value);
		for (int i = 0; i < buttonCount; i++)
			buttons[i].setTextColor(color);
	}

	@Override
	public void setForeColor(String value)
	{
		// Stores the string in backColor, which buildButtons later reads as the background, and
		// applies it to any existing buttons; a failure on one button is ignored and the loop goes
		// on.
		backColor = value;
		if (groupView == null)
			return;
		int color = CUtil.parseArgbColor(value);
		for (int i = 0; i < buttonCount; i++)
		{
			try {
				buttons[i].setBackgroundColor(color);
			} catch (Exception e) {}
		}
	}

	/**
	 * Copies the current value into linked variables. minValue selects a slot only when it is in
	 * 0..999, and maxValue only when it is in 0..99; the second call also passes form. Runs after
	 * every user or programmatic check.
	 */
	void refreshLinkedData(final boolean curLevel)
	{
		// O move em radio button pode alterar variáveis de link
		if (minValue >= 0 && minValue < 1000)
			CDadosCarregados.setVariable(null, null, minValue, getValue(), true, dataType != 2, form.tablePrefix);
		if (maxValue >= 0 && maxValue < 100)
			CDadosCarregados.setVariable(form, null, maxValue, getValue(), true, dataType != 2, form.tablePrefix);
	}

	@Override
	public void refresh()
	{
		typeStyle = Typeface.NORMAL;
		if (labelWidth == 1 ||
			labelWidth == 4 ||
			labelWidth == 5 ||
			labelWidth == 6)
			typeStyle = typeStyle | Typeface.BOLD;

		if (labelWidth == 3 ||
			labelWidth == 4 || 
			labelWidth == 6 ||
			labelWidth == 7)
			typeStyle = typeStyle | Typeface.ITALIC;

		typeface = CUtil.createTypeface(label, labelWidth);
	}

	@Override
	public void setStyle(BorderStyle bs)
	{
		style = bs;
		if (groupView == null)
			return;
		// Only STANDARD draws the border, and it also makes the background fully transparent;
		// other styles leave the current background alone.
		groupView.showBorder =
		(bs == BorderStyle.STANDARD);
		if (bs == BorderStyle.STANDARD)
		{
			int color = Color.argb(0, 0, 0, 0);
			groupView.setBackgroundColor(color);
		}
	}

	@Override
	public void setFormat(String value)
	{
		// All three notifications start off and are turned on only by matching tokens, so an empty
		// string disables focus, blur and check actions. For example, X2 and X6 separated by
		// startMarker enable focus and check but not blur.
		notifyOnFocus = false;
		notifyOnBlur = false;
		notifyOnCheck = false;
		if (value.equals(""))
			return;
		CMyToken mt = new CMyToken(value, CDadosCarregados.startMarker);
		while(mt.HasTokens())
		{
			String val = mt.GetNextToken();
			if (val.equalsIgnoreCase("X2"))
				notifyOnFocus = true;
			else if (val.equalsIgnoreCase("X3"))
				notifyOnBlur = true;
			else if (val.equalsIgnoreCase("X6"))
				notifyOnCheck = true;
		}
	}

	@Override
	public void setCaption(String value)
	{
		prefix = value; // Usa-se prefix.
	}

	@Override
	public String getName()
	{
		if (selectedIndex < 0)
			prefix = ""; // Usa-se prefix
		else if (buttons[selectedIndex] != null)
			prefix = buttons[selectedIndex].getText().toString();
		else
			prefix = "";

		return prefix;
	}

	@Override
	public void setValue(final String newValue)
	{
		suffix = newValue; // Usa-se Suffix
		if (valueStrings == null)
			return;
		if (buttons != null)
		{
			CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
				public void refresh()
				{
					updatingSelection = true;
					selectedIndex = -1;
					for (int i = 0; i < buttonCount; i++)
					{
						if (valueStrings[i].equals(newValue))
						{
							buttons[i].setChecked(true);
							selectedIndex = i;
						}
						else
							buttons[i].setChecked(false);
					}
					updatingSelection = false;
				}
			});
		}
	}
	/**
	 * Takes a 1-based position: 0 unchecks every button and 3 checks buttons[2]. Values below 0 or
	 * above buttonCount are ignored. For a positive position, selectedIndex is set by the check
	 * listener that setChecked(true) fires, not by this loop.
	 */
	public void selectIndex(int index)
	{
		final int pos = index - 1;
		if (pos < -1 || pos >= buttonCount || buttons == null)
			return;
		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
			public void refresh()
			{
				updatingSelection = true;
				if (pos == -1)
				{
					selectedIndex = -1;
					for (int i = 0; i < buttonCount; i++)
						buttons[i].setChecked(false);
				}
				else
				for (int i = 0; i < buttonCount; i++)
				{
					if (i == pos)
						buttons[i].setChecked(true);
					else
						buttons[i].setChecked(false);
				}
				updatingSelection = false;
			}
		});
	}
	@Override
	public String getValue()
	{
		// While detached the stored suffix is the value; once buttons exist, an out-of-range
		// selectedIndex yields an empty string.
		if (buttons == null)
			return suffix;
		else
		{
			if (selectedIndex >= 0 && selectedIndex < buttonCount)
				return valueStrings[selectedIndex];
			else
				return "";
		}
	}

	/**
	 * Copies each answer row into the arrays starting at i.value, with column 1 (PGRSCR) as the
	 * label and column 0 (PGRRSP) as the value. It leaves i.value one past the last row written so
	 * the caller can continue from there.
	 */
	void readRows(SqliteResultSet rsPgr, IntHolder i)
	{
		rsPgr.moveFirst();
		while(!rsPgr.isAtEnd())
		{
			labelStrings[i.value] = rsPgr.getString(1);
			valueStrings[i.value] = rsPgr.getString(0);
			i.value++;
			rsPgr.moveNext();
		}
	}

	/**
	 * Looks on the last grid's selected page (selectedIndex is 1-based, so page selectedIndex-1)
	 * for a radio control with the same index. If one is found, it copies that control's labels
	 * and values into new arrays and rebuilds or clears the buttons. It returns true only when
	 * such a control is found.
	 */
	boolean blinkLoop()
	{
		RecordGridControl rgc = container.lastGrid;
		if (rgc == null)
			return false;
		int selectedPage = rgc.selectedIndex;
		if (selectedPage <= 0)
			return false;

		ControlList page = rgc.getItem(selectedPage - 1);
		if (page == null)
			return false;

		int myCount = page.radioCount;
		RadioGroupField[] cmbs = page.radioControls;
		for (int i = 0; i < myCount; i++)
		{
			if (cmbs[i].index == index)
			{
				buttonCount = cmbs[i].buttonCount;
				valueStrings = null;
				labelStrings = null;

				if (buttonCount > 0)
				{
					valueStrings = new String[buttonCount];
					labelStrings = new String[buttonCount];
				}

				for (int j = 0; j < buttonCount; j++)
				{
					labelStrings[j] = cmbs[i].labelStrings[j];
					valueStrings[j] = cmbs[i].valueStrings[j];
				}
				if (groupView != null)
				{
					if (buttonCount == 0)
					{
						CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
							public void refresh()
							{
								groupView.removeAllViews();
							}
						});
					}
					else
					{
						CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
							public void refresh()
							{
								buildButtons();
							}
						});
					}
				}
				return true;
			}
		}
		return false;
	}

	// Em caso de sucesso retorna a mensagem vazia (error == "")
	String loadOptions()
	{
		if (groupView != null)
		{
			CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
				public void refresh()
				{
					groupView.removeAllViews();
				}
			});
		}
		buttonCount = 0;
		selectedIndex = -1;

		if (underlined)
		{
			// An underlined control first tries to copy its options from the grid page and skips
			// the database entirely on success.
			if (blinkLoop())
				return "";
		}

		TempVars t = new TempVars();
		t.errorState = new CommandContext();
		t.errorState.index = 0;
		t.errorState.code = 0;
		t.errorState.text = "";
		t.errorState.extra = "";
		t.recordCount = new IntHolder(0);
		t.popup = new IntHolder(0);
		t.subProjectPrefix = form.tablePrefix;
		StringArrayHolder k0 = new StringArrayHolder(null);
		FlagHolder k1 = new FlagHolder(null);
		CDadosCarregados.getTableVars(form.tablePrefix, k0, k1);
		t.variaveisProject = k0.values;
		t.variaveisStringProject = k1.flags;

		int i = 0;
		SqliteResultSet rsPgr = new SqliteResultSet(CDadosCarregados.mainDb);
		DatabaseConnection myConnection = new DatabaseConnection();
		ExpressionEvaluator ee = new ExpressionEvaluator(form);
		if (queryKind == 2 || queryKind == 3)
		{
			if (!rsPgr.executeSql("Select PGRRSP, PGRSCR, PGRPOS From " +
					form.tablePrefix + "MFPGR Where PGRIDJ = " + form.formId +
					" And PGRIDC = " + CUtil.intToString(index) + " Order By PGRPOS"))
			{
				rsPgr.freeResults();
				return "Error reading possible answers from the Data Base!\r\n" +
				rsPgr.lastError;
			}
			buttonCount = rsPgr.getRowCount();
		}

		// With neither a table nor a SQL source, only the answer rows are used; if queryKind is
		// also not 2 or 3, buttonCount stays 0 and no buttons are built.
		if (dataSourceKind != 2 && dataSourceKind != 3)
		{
			// Somente as respostas do PGR
			if (queryKind == 2 || queryKind == 3)
			{
				if (buttonCount > 0)
				{
					valueStrings = new String[buttonCount];
					labelStrings = new String[buttonCount];
				}
				readRows(rsPgr, new IntHolder(0));
			}
		}
		else
		{
			if (dataSourceKind == 2)
			{
				if (!myConnection.loadConfigByTable(form.tablePrefix, "", tableName, true))
				{
					rsPgr.freeResults();
					return "Error reading the tables from the Data Base!\r\n" +
					myConnection.errorMessage;
				}
			}
			else
			{
				if (!myConnection.loadConfigByTable(tableOwner, tableQualifier, "", true))
				{
					rsPgr.freeResults();
					return "Error reading the tables from the Data Base!\r\n" +
					myConnection.errorMessage;
				}
			}
			String sql = "";
			boolean useRequiredValues = true;
			if (dataSourceKind == 2)
			{
				// Without a value column, the display column is selected alone and its text is
				// used as both label and value.
				useRequiredValues = !valueColumn.equals("");
				// When useAuthQuery is set, column and table names are wrapped in double quotes.
				if (myConnection.useAuthQuery)
				{
					if (useRequiredValues)
						sql = "Select \"" + displayColumn + "\", \"" + valueColumn + "\"";
					else
						sql = "Select \"" + displayColumn + "\"" ;
				}
				else
				{
					if (useRequiredValues)
						sql = "Select " + displayColumn + ", " + valueColumn;
					else
						sql = "Select " + displayColumn;
				}
				if (myConnection.useAuthQuery)
					sql = sql + " From " + myConnection.schemaPrefix + "\"" + tableName + "\"";
				else
					sql = sql + " From " + myConnection.schemaPrefix + tableName;
				if (myConnection.noLogOn)
					sql += " (nolock)";

				StringHolder m = new StringHolder("");
				// In the 2.4 branch both clauses are translated and may rewrite the SQL head held
				// in m. A where result that already starts with ORDER BY or GROUP BY, with one or
				// two spaces, is appended as is instead of after Where.
				if (sqlVersion.equals("2.4"))
				{
					m.value = sql;
					String order = ee.translateSql(
						orderClause, m, myConnection.useAuthQuery,
						myConnection.noLogOn, myConnection.schemaPrefix, t);
					String where = ee.translateSql(
						whereClause, m,
						myConnection.useAuthQuery,
						myConnection.noLogOn, myConnection.schemaPrefix, t);
					sql = m.value;
					if (!where.equals(""))
					{
						where = where.trim();
						if (CUtil.leftSubstring(where, 8).equalsIgnoreCase("ORDER BY") ||
							CUtil.leftSubstring(where, 8).equalsIgnoreCase("GROUP BY") ||
							CUtil.leftSubstring(where, 9).equalsIgnoreCase("ORDER  BY") ||
							CUtil.leftSubstring(where, 9).equalsIgnoreCase("GROUP  BY"))
							sql = sql + " " + where;
						else
							sql = sql + " Where " + where;
					}
					if (!order.equals(""))
						sql = sql + " Order By " + order.trim();
				}
				else
				{
					if (!whereClause.equals(""))
					{
						m.value = sql;
						String where = ee.evaluateString(
							whereClause,
							t,
							1,
							1,
							m,
							myConnection.useAuthQuery,
							myConnection.noLogOn,
							myConnection.schemaPrefix,
							null,
							0,
							null, 0);
						sql = m.value;
						if (!where.equals(""))
							sql = sql + " Where " + where;
					}
					if (!orderClause.equals(""))
					{
						String order = ee.evaluateString(
							orderClause,
							t,
							1,
							1,
							null,
							true,
							false,
							"",
							null,
							0,
							null, 0);
						if (!order.equals(""))
							sql = sql + " Order By " + order;
					}
				}
			}
			else
			{
				// For a SQL source, the evaluated statement is run as the whole query.
				sql = ee.evaluateString(
					sqlSource,
					t,
					1,
					1,
					null,
					true,
					false,
					"",
					null,
					0,
					null, 0);
			}
			if (!myConnection.execute(sql))
			{
				rsPgr.freeResults();
				myConnection.close();
				return "Error filling the radio button group!\r\n" +
				myConnection.errorMessage;
			}

			// The combined count sizes the arrays. For example, 2 answer rows plus 3 table rows
			// gives 5 entries. With queryKind 2 the answers fill indexes 0-1 and the table rows
			// 2-4; with queryKind 3 the table rows fill 0-2 and the answers 3-4.
			buttonCount += myConnection.getRowCount();

			if (buttonCount > 0)
			{
				valueStrings = new String[buttonCount];
				labelStrings = new String[buttonCount];
			}
			i = 0;
			IntHolder ih = new IntHolder(0);
			if (queryKind == 2)
			{
				readRows(rsPgr, ih);
				i = ih.value;
			}
			myConnection.moveFirst();
			while(!myConnection.isEof())
			{
				labelStrings[i] = myConnection.getColumn(0);
				if (useRequiredValues)
					valueStrings[i] = myConnection.getColumn(1);
				else
					valueStrings[i] = myConnection.getColumn(0);
				i++;
				myConnection.moveNext();
			}
			if (queryKind == 3)
			{
				ih.value = i;
				readRows(rsPgr, ih);
			}
			myConnection.close();
		}

		// Cria os RadioButtons
		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
			public void refresh()
			{
				buildButtons();
			}
		});
		rsPgr.freeResults();
		return "";
	}

	/**
	 * Rebuilds the buttons while keeping the current choice, read before the old buttons are
	 * removed and reapplied by value afterwards.
	 */
	void rebuild()
	{
		String oldValue = getValue();
		if (groupView != null)
			groupView.removeAllViews();

		buildButtons();
		setValue(oldValue);
	}

	/**
	 * Creates buttonCount buttons in rows of perRow. Each button gets width/perRow and height
	 * divided by the row count. For example, 5 buttons, perRow 2, 400x300 pixels gives 3 rows of
	 * 200x100 buttons. Does nothing without a view.
	 */
	void buildButtons()
	{
		if (groupView == null)
			return;

		int width = form.toPixels(bounds[form.orientation].getWidth(), 1);
		int height = form.toPixels(bounds[form.orientation].getHeight(), 2);
		buttons = new CustomRadioButton[buttonCount];
		groupView.items = buttons;
		// Distribui os botões em linhas de perRow colunas
		for (int i = 0; i < buttonCount; )
		{
			TableRow tr = new TableRow(form);
			int j;
			for (j = 0; j < perRow && i < buttonCount; j++, i++)
			{
				buttons[i] = new CustomRadioButton(form);
				// The button stores its own index, which the check listener copies into
				// selectedIndex.
				buttons[i].value = i;
				buttons[i].setText(labelStrings[i]);
				buttons[i].setWidth(width / perRow);
				buttons[i].setHeight(height / ((int) Math.ceil(buttonCount / (double)perRow)));
				buttons[i].setFocusable(true);
				buttons[i].setTypeface(typeface, typeStyle);
				buttons[i].setTextSize(CDadosCarregados.bufferOffset, form.scaleFontSize(position[form.orientation]));
				buttons[i].setTextColor(CUtil.parseArgbColor(foreColor));
				try
				{
					// A background string that converts to a negative number makes the button
					// transparent; any conversion error leaves the default background.
					if (CUtil.StringToInt(backColor) < 0)
						buttons[i].setBackgroundColor(0); // transparent.
					else
						buttons[i].setBackgroundColor(CUtil.parseArgbColor(backColor));
				}
				catch(Exception e) {}
				buttons[i].setEnabled(editable);
					// A read-only group keeps its value: the touch never reaches the button.
					buttons[i].setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return readOnly;
						}
					});
					buttons[i].setOnCheckedChangeListener(
							new CompoundButton.OnCheckedChangeListener() {
						// The buttons sit in separate TableRows rather than a RadioGroup, so
						// checking one unchecks all the others here by hand. The listener then
						// records the index and updates the linked variables.
						public void onCheckedChanged(CompoundButton cb, boolean checked) {
							if (checked)
							{
								for (int i = 0; i < buttonCount; i++)
								{
									if (cb != buttons[i])
										buttons[i].setChecked(false);
									else
										selectedIndex = buttons[i].value;
								}

								// Refresca dados após o click.
								refreshLinkedData(true);

								if (notifyOnCheck && !updatingSelection)
								new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X6");
							}
						}
					});
					// The focus listener is attached only if one of the flags was set when the
					// buttons were built; each flag is checked again when focus changes.
					if (notifyOnFocus || notifyOnBlur)
					{
						buttons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus && notifyOnFocus)
									new CommandSender(new Handler(), form).
										runActionAsync(form.formId, index, "X2");
								if (!hasFocus && notifyOnBlur)
									new CommandSender(new Handler(), form).
										runActionAsync(form.formId, index, "X3");
							}
						});
					}
				tr.addView(buttons[i]);
			}
			if (groupView != null)
				groupView.addView(tr);
		}
	}

	@Override
	public View getView()
	{
		return groupView;
	}

	@Override
	public void invalidate()
	{
		if (groupView != null)
		{
			refresh();
			int i = form.orientation;
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				form.toPixels(bounds[i].getWidth(), 1),
				form.toPixels(bounds[i].getHeight(), 2),
				form.toPixels(bounds[i].getLeft(), 1),
				form.toPixels(bounds[i].getTop(), 2)
				);
			groupView.setLayoutParams(lp);
		}
		rebuild();
	}

	@Override
	public void setChecked2(boolean value)
	{
		// Expects the buttons to exist whenever buttonCount is above zero; the flag is kept for
		// buttons built later.
		for (int i = 0; i < buttonCount; i++)
			buttons[i].setEnabled(value);
		editable = value;
	}

	@Override
	public void setHeight(int value)
	{
		if (form.orientation == 1 && CDadosCarregados.scanMode == 2)
			value = form.convertX(value);
		bounds[form.orientation].setLeft(value);
		if (groupView != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) groupView.getLayoutParams();
			lp.x = form.toPixels(value, 1);
			groupView.setLayoutParams(lp);
		}
	}
	/**
	 * Same conversion rule with convertY; stores the value as the top edge.
	 */
	@Override
	public void setAlign(int value)
	{
		if (form.orientation == 1 && CDadosCarregados.scanMode == 2)
			value = form.convertY(value);
		bounds[form.orientation].setTop(value);
		if (groupView != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) groupView.getLayoutParams();
			lp.y = form.toPixels(value, 2);
			groupView.setLayoutParams(lp);
		}
	}
	/**
	 * Stores the value as the width and rebuilds, since each button's width is derived from it.
	 */
	@Override
	public void setX(int value)
	{
		if (form.orientation == 1 && CDadosCarregados.scanMode == 2)
			value = form.convertX(value);
		bounds[form.orientation].setWidth(value);
		if (groupView != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) groupView.getLayoutParams();
			lp.width = form.toPixels(value, 1);
			groupView.setLayoutParams(lp);
		}
		rebuild();
	}
	/**
	 * Stores the value as the height and rebuilds, since each button's height is derived from it.
	 */
	@Override
	public void setY(int value)
	{
		if (form.orientation == 1 && CDadosCarregados.scanMode == 2)
			value = form.convertY(value);
		bounds[form.orientation].setHeight(value);
		if (groupView != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) groupView.getLayoutParams();
			lp.height = form.toPixels(value, 2);
			groupView.setLayoutParams(lp);
		}
		rebuild();
	}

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
		return buttonCount;
	}

	/**
	 * Needs groupView to exist already; addToLayout calls it only after creating the view.
	 */
	public void setViewId(int viewId)
	{
		maxLength = viewId;
		groupView.setId(viewId);
	}
}
