package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public class TableControl extends ControlItem {
	// Selection modes (compared with alignMode).
	static int SELECT_BY_ROW = 1;
	static int SELECT_BY_CELL = 2;
	// Grid line modes.
	static int GRID_HORIZONTAL = 2;
	static int GRID_BOTH = 3;

	// Query mode: 0 and 1 load nothing,
	// 2: Automatic, based entirely on ListView Columns
	// 3: Manual, based on a full Select expression
	int queryMode = 0;
	
	// Name and alias of the source table to use, when not in Automatic mode.
	String sourceTable = "";
	String sourceAlias = "";
	
	// Version of sql to use.
	String sqlVersion = "";
	
	// Expressions used to generate the query.
	String filterExpr = "";
	String orderExpr = "";
	String fullExpr = "";
	
	// True if the query parts are already loaded.
	boolean keysLoaded = false;
	
	// True once the columns and views have been built.
	boolean built = false;
	
	// Bookmark used when the query parts were loaded.
	String loadedVersion = "";
	
	// Connection used to access the data.
	DatabaseConnection queryConnection = null;
	// Offset used in Select for local databases.
	int queryOffset = 0;
	
	// Last main query executed (Select).
	String baseQuery = "";
	
	// Query parts (used in Automatic mode).
	String whereClause = "";
	String fromClause = "";
	String selectList = "";
	
	// Query actually executed (includes LIMIT and OFFSET).
	String limitedQuery = "";
	// Page size used in the LIMIT clause.
	String limitText = CUtil.intToString(200);
	
	// Set to true while filling the rows in background.
	volatile boolean fetching = false;
	// Set to true to cancel the filling process.
	volatile boolean cancelRequested = false;
	// True if we're already loading the data.
	volatile boolean loading = false;
	// Serializes the check and set of loading in loadRows.
	private final Object loadLock = new Object();
	
	// Color, alignment and cell format properties.
	// True to support Cell Styles mode (allows manipulating cell colors).
	boolean cellStylesEnabled = false;
	boolean headerEnabled = false;
	int alignMode = 0;
	// Used to keep track of the current header properties.
	boolean styleFlagEnabled;
	int headerTextSize;
	String headerTextColor;
	int headerStyleCode;
	String headerBackground;
	boolean boldText = false;
	boolean italicText = false;
	boolean underlineText = false;
	boolean transparentBackground = false;
	
	// Column layout maps.
	int[] displayOrder;
	int[] sourceColumns;
	int[] columnVisible;
	int[] columnWidths;
	
	// Number of rows loaded, and the count last reported to the list.
	AtomicInteger rowCount = new AtomicInteger(0);
	AtomicInteger uiRowCount = new AtomicInteger(0);
	
	// Size of our buffers (used to increase dynamically as needed).
	volatile int capacity = 0;
	
	// True if at least one column has an aggregate function.
	boolean anyAggregate = false;
	
	// Our bound list control.
	TouchListView rowList;

	// Layout holding the header buttons and the list.
	AbsoluteLayout headerLayout;
	
	// Header buttons (only used if Header is enabled).
	Button[] headerButtons;
	
	// Our main container (includes border).
	public BorderedLayout container3;
	// Scroll view that contains the list view.
	public LockableHorizontalScrollView contentView;
	
	// Background color and selection color.
	int backgroundColor;
	int selectedColor;
	
	// Row to use as the simple selection (-1 to disable).
	int selectedRow = -1;
	int lastSelectedRow = -1;
	int prevSelectedRow = -1;
	
	// Row highlighted.
	int highlightRow = -1;
	
	// Highlight value applied when a row is selected.
	int pendingHighlight = -1;
	
	// True if at least one column is showing a aggregate value on
	// the footer.
	boolean hasAggregateRows = false;
	
	// Indexes of the blank and the totals rows appended after the data.
	int sumRowIndex = -1;
	int countRowIndex = -1;
	
	// Cell colors (index are: Column, Row)
	int[][] cellColors = null;
	boolean[][] cellColorSet = null;
	int[][] cellBackColors = null;
	boolean[][] cellBackSet = null;
	
	// Text color.
	int textColor;
	
	// Events enabled for this control.
	boolean X1;
	boolean X2;
	boolean X3;
	boolean X6;
	boolean X7;
	boolean X15;
	boolean X16;
	boolean X17;
	boolean X18;
	
	// Form Events support.
	//
	// Number of entries loaded from MFACT (-1 if not yet checked).
	int actionCount = -1;
	// Action of each entry.
	int[] actionTypes;
	// Key code that triggers each entry.
	int[] actionTargets;
	// Array containing each event loaded.
	ScriptCommand[] actions;
	
	// Height of the header buttons.
	int buttonHeight = 40;
	// Left and right padding of the cell texts.
	int cellPaddingLeft;
	int cellPaddingRight;
	
	// Info used to match the column content to the result set.
	int columnCount;
	String[] headerTexts;
	int[] columnTypes;
	String[] formatMasks;
	int[] columnMap;
	
	// Header label alignment.
	int[] columnAligns;
	int styleFlags;
	Typeface headerTypeface;
	
	// Fields used to convert the input result set (only for numbers).
	int[] decimalPlaces;
	int[] signModes;
	String[] groupSeparators;
	String[] separators;
	String[] prefixTexts;
	String[] appendTexts;
	boolean[] useRounding;
	// Cell value conversions.
	int[] truncateLengths;
	
	// Types of aggregate
	int[] aggregateKinds;
	double[] aggregateValues;
	String[] aggregateTexts;
	boolean[] hasAggregate;

	// The result set (or internal set) data.
	String cellValues[][];
	
	// Project and form variables bound to each column.
	int[] globalVarIds;
	int[] formVarIds;
	
	// Typeface and its settings.
	Typeface typeface;
	int typefaceStyle;
	
	// Even and odd row colors.
	int evenRowColor;
	int oddRowColor;
	
	// Expressions evaluated for the number format and appended text.
	String[] decimalExprs;
	String[] prefixExprs;
	String[] suffixExprs;
	String[] appendExprs;
	
	// True when all the columns fit in the visible width.
	boolean overflowing;
	
	// Content dimensions
	int totalWidth;
	
	// Header height, as set and as configured.
	int scrollHeight;
	int savedScrollHeight;
	
	// Divider settings for the list.
	int dividerMode;
	int dividerColor;
	
	public TableControl()
	{
		cellColors = null;
		cellColorSet = null;
		cellBackColors = null;
		cellBackSet = null;
		
		buttonHeight = 40;
		
		X1 = true;
		X2 = true;
		X3 = true;
		X6 = true;
		X7 = true;
		X15 = true;
		X16 = true;
		X17 = true;
		X18 = true;
		
		rowList = null;
		scrollHeight = 0;
		savedScrollHeight = 0;
		dividerMode = 0;
		dividerColor = 0;
		
		overflowing = false;
		
		headerLayout = null;
		container3 = null;
		contentView = null;
		
		// Size, position and name.
		offset = 9;
		type = 0;
		bounds = new Bounds[2];
		bounds[0] = new Bounds();
		bounds[1] = new Bounds();
		
		tag = "";
		
		backColor = "000000000";
		
		backgroundColor = 0;
		selectedColor = Color.rgb(0, 0, 255);
		
		textColor = Color.rgb(255, 255, 255);
		
		actionCount = -1;
	}
	
	@Override
	public boolean addToLayout(AbsoluteLayout layout, int s, Context context, View v)
	{
		if (container3 == null)
		{
			container3 = new BorderedLayout(form, null, context);
			// Add a scroll view to it.
			contentView = new LockableHorizontalScrollView(this, context);
			
			contentView.setBackgroundColor(0);
            container3.addView(contentView, 0, new AbsoluteLayout.LayoutParams(
             		form.toPixels(bounds[form.orientation].getWidth(), 1),
             		form.toPixels(bounds[form.orientation].getHeight(), 2),
             		0,
             		0));
		}
        contentView.setHorizontalScrollBarEnabled(true);
        contentView.setFocusable(true);
        // Set the properties with single value.
    	setVisible(visible);
    	setText2(foreColor);
    	setForeColor(backColor);
    	setChecked2(editable);
    	refresh();
    	setStyle(style);
		
		if (getView().getParent() == null)
		{
			// If it still hasn't been added, add it now to
			// the parent.
			setViewId(s);
			if (layout != null)
			{
		        layout.addView(getView(), s,
		                new AbsoluteLayout.LayoutParams(
		                		form.toPixels(bounds[form.orientation].getWidth(), 1),
		                		form.toPixels(bounds[form.orientation].getHeight(), 2),
		                		form.toPixels(bounds[form.orientation].getX(), 1),
				        		form.toPixels(bounds[form.orientation].getY(), 2)));
			}
		}
		else
		{
			// If already has a parent, just set the layout params.
	        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container3.getLayoutParams();
	        params.x = form.toPixels(bounds[form.orientation].getX(), 1);
	        params.y = form.toPixels(bounds[form.orientation].getY(), 2);
	        params.width = form.toPixels(bounds[form.orientation].getWidth(), 1);
	        params.height = form.toPixels(bounds[form.orientation].getHeight(), 2);
	        
	        container3.setLayoutParams(params);
		}
		
		loadColumns();
		
		if (rowList == null)
		{
			return true;
		}
		
		// Listen for key events.
		rowList.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Store the key event received (so it can be used while processing this key).
				form.lastKeyEvent = event;
				
				boolean continueExec = false;

				int action = event.getAction();
				
				if (action == KeyEvent.ACTION_DOWN)
				{
					// Key down.
					// If handling Key Down or both Key Down/Key Up.
					if (CDadosCarregados.queryCount == 1 || CDadosCarregados.queryCount == 3)
					{
						// Ok to execute.
						continueExec = true;
					}
				}
				else if (action == KeyEvent.ACTION_UP)
				{
					// Key up.
					
					// Check if handling Key Up or both Key Down and Key Up.
					if (CDadosCarregados.queryCount == 2 || CDadosCarregados.queryCount == 3)
					{
						// Ok to execute.
						continueExec = true;
					}
				}
				
				if (!continueExec)
				{
					// Not handling this key event.
					return false;
				}

				if (runKeyActions(KeyCodeTable.lookupKey(keyCode)))
				{
					// The key is passed on to the form only when no X15 or key action ran
					// successfully.
					form.processKey(KeyCodeTable.lookupKey(keyCode));
				}
				
				// Return false, so the KClient app can handle it.
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean isChecked()
	{
		if (rowList != null)
		{
			rowList.setOnKeyListener(null);
		}

		return true;
	}
	
	@Override
	public void setBordered(boolean checked)
	{
		if (container3 != null)
		{
			container3.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);		
		}
		
		container.linkFocusOrder();
	}
	
	@Override
	public void setFormat(String format)
	{
		// Reset our fields.
		X1 = false;
		X2 = false;
		X3 = false;
		X6 = false;
		X7 = false;
		X15 = false;
		X16 = false;
		X17 = false;
		X18 = false;

		if (format.equals(""))
		{
			return;
		}
		
		// Fields are separated by CDadosCarregados.startMarker,
		// so we use our CMyToken object to recover the fields from the string.
		
		CMyToken tk = new CMyToken(format, CDadosCarregados.startMarker);
		String token;
		
		while (tk.HasTokens())
		{
			token = tk.GetNextToken();
			if (token.equalsIgnoreCase("X1"))
			{
				X1 = true;
			}
			else if (token.equalsIgnoreCase("X2"))
			{
				X2 = true;
			}
			else if (token.equalsIgnoreCase("X3"))
			{
				X3 = true;
			}
			else if (token.equalsIgnoreCase("X6"))
			{
				X6 = true;
			}
			else if (token.equalsIgnoreCase("X7"))
			{
				X7 = true;
			}
			else if (token.equalsIgnoreCase("X15"))
			{
				X15 = true;
			}
			else if (token.equalsIgnoreCase("X16"))
			{
				X16 = true;
			}
			else if (token.equalsIgnoreCase("X17"))
			{
				X17 = true;
			}
			else if (token.equalsIgnoreCase("X18"))
			{
				X18 = true;
			}
		}
	}

	boolean runKeyActions(int kc)
	{
		// Check if we've loaded the events.
		if (actionCount == -1)
		{
			// Not yet, load them now.
			blinkLoop();
		}
				
		// Set the keyCode variable to the int value received from our custom keyboards.
		CDadosCarregados.errorCount = kc;
		
		boolean evtOK1, evtOK2;

		// Run X15
		evtOK1 = false;
		
		if (X15)
		{
			evtOK1 = (new CommandSender(new Handler(), form)).runActionAsync(form.formId, index, "X15");
		}
		
		// Run events based on the key pressed.
		evtOK2 = false;
		if (actionCount > 0)
		{
			int k = 0;
			boolean keyFound = false;
			// Only the first matching entry decides that the key is handled, but runActions
			// receives the whole table and the key code.
			while (k < actionCount)
			{
				// Check if we have this key defined on the actionTargets array.
				if (actionTargets[k] == kc)
				{
					keyFound = true;
					break;
				}
				
				k++;
			}
			
			// If found the key...
			if (keyFound)
			{
				CommandSender runner = new CommandSender(new Handler(), form);
				
				// Run it.
				evtOK2 = runner.runActionItemsAsync(actionCount, actions, actionTypes, index, kc, actionTargets, null);

				return (!evtOK1 && !evtOK2);
			}
		}
		
		// If we did run successfully any event (for the key or for X15), ignore the event on this control.
		return (!evtOK1 && !evtOK2);
	}
	
	void blinkLoop()
	{
		// Load them.
		String sql;
		
		// Get a list of our events at MFACT (Action events not fired by KClient).
		sql = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + form.tablePrefix + "MFACT " +
				"Where " + 
						"ACTIDJ = " + form.formId +
						" And ACTIDC = " + CUtil.intToString(index) +
						" And ACTEVN Not Like 'X%' COLLATE NOCASE" +
						" And ACTEVN Not Like 'V%' COLLATE NOCASE" +
						" And ACTEVN Not Like 'S%' COLLATE NOCASE" +
						" Order By ACTORD Asc";
		
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		if (!q.executeSql(sql))
		{
			CUtil.showMessageOnHandler("Error", "Error reading the actions of the page!", form, form.uiHandler);
			q.freeResults();
			return;
		}
		
		// actionCount stays -1 when the query fails, so the load is tried again on the next key.
		actionCount = q.getRowCount();
		
		if (actionCount == 0)
		{
			q.freeResults();
			return;
		}
		
		// Create one empty slot for each entry.
		actions = new ScriptCommand[actionCount];
		actionTypes = new int[actionCount];
		actionTargets = new int[actionCount];
		int event = 0;
		
		// Load each line/script.
		q.moveFirst();
		while (!q.isAtEnd())
		{
			actions[event] = new ScriptCommand();
			
			actions[event].name = q.getString(2);
			// Store the current line.
			actions[event].code = CUtil.StringToInt(q.getString(4));
			// Set this as the last line.
			actions[event].vars = null;
			
			// Add an element to the actionTypes array.
			actionTypes[event] = CUtil.StringToInt(q.getString(1));
			// Add an element to the actionTargets array.
			actionTargets[event] = CUtil.StringToInt(q.getString(0));
		
			// Move to the next entry.
			q.moveNext();
			// Move to the next slot.
			event++;
		}
		
		q.freeResults();
	}
	
	void configure(boolean cellStyles, boolean hasHeader, int headerHeight, boolean transparentBg, int evenColor, int oddColor, int selColor, int fntColor, int textAlign, boolean boldText, boolean italicText, boolean underlineText)
	{
		// If we're not in Cell Styles mode...
		if (!cellStyles)
		{
			// Nothing to do.
			return;
		}
		
		cellStylesEnabled = cellStyles;
		headerEnabled = hasHeader;
		
		evenRowColor = evenColor;
		oddRowColor = oddColor;
		selectedColor = selColor;
		
		textColor = fntColor;
		
		alignMode = textAlign;
		this.boldText = boldText;
		this.italicText = italicText;
		this.underlineText = underlineText;
		
		if (cellStylesEnabled && headerHeight > 0)
		{
			scrollHeight = form.toPixels(headerHeight, 2);
			savedScrollHeight = scrollHeight;
		}
		
		transparentBackground = transparentBg;
	}
	
	@Override
	public void setChecked2(boolean b)
	{
		editable = b;
		
		if (container3 != null)
		{
			container3.setEnabled(editable);
		}
		
		if (rowList != null)
		{
			rowList.setEnabled(editable);
		}
	}
	
	@Override
	public void setStyle(final BorderStyle bs)
	{
		style = bs;
		
		// Update the styles accordingly to the changes.
		if (container3 != null)
		{
			container3.drawBorder = (style == BorderStyle.STANDARD);
			if (style == BorderStyle.STANDARD)
			{
				container3.setPadding(1, 1, 1, 2);
			}
			else
			{
				container3.setPadding(0, 0, 0, 0);
			}
		}
	}
		
	@Override
	public void setText2(String s)
	{
		foreColor = s;
		
		// Refresh the rows so they use the new color.
		if (rowList != null)
		{
			GridAdapter adapter = (GridAdapter)rowList.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setWidth2(int width)
	{
		labelHeight = width;
	}
	
	@Override
	public void setForeColor(String s)
	{
		backColor = s;
		
		// Update the background color on our main container.
		if (CUtil.StringToInt(s) < 0)
		{
			this.backgroundColor = 0;
		}
		else
		{
			this.backgroundColor = CUtil.parseArgbColor(s);
		}
		
		try
		{
		if (container3 != null)
		{
			if (transparentBackground)
			{
				container3.setBackgroundColor(0);
			}
			else
			{
				container3.setBackgroundColor(this.backgroundColor);
			}
		}
		
		if (rowList != null)
		{
			if (transparentBackground)
			{
				rowList.setBackgroundColor(0);
				
				// Disable the cache color hint, to cause the ListView to redraw the background on demand (when manually scrolling, for example).
				rowList.setCacheColorHint(0);
				rowList.setScrollingCacheEnabled(false);
			}
			else
			{
				rowList.setBackgroundColor(backgroundColor);
			}
        	GridAdapter adapter = (GridAdapter)rowList.getAdapter();
        	if (adapter != null)
        	{
        		adapter.notifyDataSetChanged();
        	}
		}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void refresh()
	{
		// Create our typeface object.
		typefaceStyle = Typeface.NORMAL;
		// Style codes 1, 4, 5 and 6 add bold, and 3, 4, 6 and 7 add italic, so 4 and 6 give bold
		// italic.
		if (labelWidth == 1 || labelWidth == 4 || labelWidth == 5 || labelWidth == 6)
		{
			typefaceStyle |= Typeface.BOLD;
		}
		if (labelWidth == 3 || labelWidth == 4 || labelWidth == 6 || labelWidth == 7)
		{
			typefaceStyle |= Typeface.ITALIC;
		}
		
        typeface = CUtil.createTypeface(label, labelWidth);
        
        // Adjust the scrollHeight.
        if (savedScrollHeight <= 0)
        {
        	scrollHeight = savedScrollHeight;
        }
        
		// If we have the rowList...
		if (rowList != null)
		{
			CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
		        	// Update the TouchListView.
		        	GridAdapter adapter = (GridAdapter)rowList.getAdapter();
		        	if (adapter != null)
		        	{
		        		adapter.notifyDataSetChanged();
		        	}
				}
			});
		}
	}
	
	public void setHeaderStyle(boolean show, int textSize, String textColor, int styleCode, String background)
	{
		styleFlagEnabled = show;

		headerTextSize = textSize;
		headerTextColor = textColor;
		headerStyleCode = styleCode;
		headerBackground = background;
		
		if (headerTextSize <= 0)
		{
			headerTextSize = 10;
		}
		
		styleFlags = Typeface.NORMAL;
		if (headerStyleCode == 1 || headerStyleCode == 4 || headerStyleCode == 5 || headerStyleCode == 6)
		{
			styleFlags |= Typeface.BOLD;
		}
		if (headerStyleCode == 3 || headerStyleCode == 4 || headerStyleCode == 6 || headerStyleCode == 7)
		{
			styleFlags |= Typeface.ITALIC;
		}
		
        headerTypeface = CUtil.createTypeface(label, headerStyleCode);
	}
	
	public int getSelectedRow()
	{
		return selectedRow;
	}
	
	void loadColumns()
	{
		// Only build the columns once.
		if (built)
		{
			return;
		}
		
		String sql = "Select PTDLBL From " + form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR = 0";
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		if (!q.executeSql(sql))
		{
			CUtil.showMessageOnHandler("Error", "Error reading the columns from the ListView!", form, form.uiHandler);
			q.freeResults();
			return;
		}
		
		columnCount = q.getRowCount();
		q.freeResults();
		
		if (queryMode == 3)
		{
			columnMap = new int[columnCount];
		}
		
		cellValues = new String[columnCount][];
		if (cellStylesEnabled)
		{
			cellColors = new int[columnCount][];
			cellColorSet = new boolean[columnCount][];
			cellBackColors = new int[columnCount][];
			cellBackSet = new boolean[columnCount][];
		}
		displayOrder = new int[columnCount];
		for (int col = 0; col < columnCount; col++)
		{
			cellValues[col] = null;
			displayOrder[col] = col;
			if (cellStylesEnabled)
			{
				cellColors[col] = null;
				cellColorSet[col] = null;
				cellBackColors[col] = null;
				cellBackSet[col] = null;
			}
		}
		capacity = 0;
		
		SqliteResultSet columns = new SqliteResultSet(CDadosCarregados.mainDb);
		if (columnCount != 0)
		{
			globalVarIds = new int[columnCount];
			formVarIds = new int[columnCount];
			columnAligns = new int[columnCount];
			columnWidths = new int[columnCount];
			sourceColumns = new int[columnCount];
			headerTexts = new String[columnCount];
			headerButtons = new Button[columnCount];
			columnTypes = new int[columnCount];
			decimalPlaces = new int[columnCount];
			truncateLengths = new int[columnCount];
			prefixTexts = new String[columnCount];
			formatMasks = new String[columnCount];
			aggregateKinds = new int[columnCount];
			aggregateTexts = new String[columnCount];
			aggregateValues = new double[columnCount];
			hasAggregate = new boolean[columnCount];
			columnVisible = new int[columnCount];
			signModes = new int[columnCount];
			groupSeparators = new String[columnCount];
			separators = new String[columnCount];
			useRounding = new boolean[columnCount];
			appendTexts = new String[columnCount];
			decimalExprs = new String[columnCount];
			prefixExprs = new String[columnCount];
			suffixExprs = new String[columnCount];
			appendExprs = new String[columnCount];
			for (int col = 0; col < columnCount; col++)
			{
				globalVarIds[col] = -1;
				formVarIds[col] = -1;
			}
		}
		
		if (!columns.executeSql("Select PTDLBL, PTDWDT, PTDORD, PTDVAR, '1', PTDALI, PTDRND, PTDTXT, PTDCAL, PTDCAT, PTDLVR, PTDIND, PTDIPT, PTDMXL, PTDMSK, PTDMKV, PTDMLT, PTDVSB, PTDSGN, PTDTSP, PTDDSP, PTDRZS, PTDSFX From "
				+ form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR = 0 Order By PTDORD Asc"))
		{
			CUtil.showMessageOnHandler("Error", "Error reading the columns from the ListView!", form, form.uiHandler);
			columns.freeResults();
			columnCount = 0;
			return;
		}
		
		columns.moveFirst();
		anyAggregate = false;
		int col = 0;
		while (!columns.isAtEnd())
		{
			columnAligns[col] = CUtil.StringToInt(columns.getString(5));
			sourceColumns[col] = CUtil.StringToInt(columns.getString(1));
			if (form.orientation != 0 && (CDadosCarregados.scanMode == 1 || CDadosCarregados.scanMode == 2))
			{
				columnWidths[col] = form.toPixels(form.convertX(sourceColumns[col]), 1);
			}
			else
			{
				columnWidths[col] = form.toPixels(sourceColumns[col], 1);
			}
			headerTexts[col] = columns.getString(7);
			globalVarIds[col] = CUtil.StringToInt(columns.getString(3));
			formVarIds[col] = CUtil.StringToInt(columns.getString(10));
			columnTypes[col] = CUtil.StringToInt(columns.getString(12));
			// Type 9 is handled as type 2, the number type.
			if (columnTypes[col] == 9)
			{
				columnTypes[col] = 2;
			}
			
			if (columnTypes[col] == 1)
			{
				decimalPlaces[col] = 0;
				String maxLength = columns.getString(13);
				if (maxLength.equals(""))
				{
					truncateLengths[col] = -1;
				}
				else
				{
					truncateLengths[col] = CUtil.StringToInt(maxLength);
				}
				prefixTexts[col] = "";
				formatMasks[col] = "";
			}
			else if (columnTypes[col] == 2)
			{
				decimalExprs[col] = columns.getString(6);
				truncateLengths[col] = -1;
				prefixTexts[col] = "";
				formatMasks[col] = "";
				signModes[col] = CUtil.StringToInt(columns.getString(18));
				prefixExprs[col] = columns.getString(19);
				suffixExprs[col] = columns.getString(20);
				useRounding[col] = CUtil.StringToInt(columns.getString(21)) == 1;
			}
			else if (columnTypes[col] == 3 || columnTypes[col] == 4 || columnTypes[col] == 8)
			{
				decimalPlaces[col] = 0;
				truncateLengths[col] = -1;
				prefixTexts[col] = columns.getString(14);
				formatMasks[col] = columns.getString(15);
			}
			else
			{
				decimalPlaces[col] = 0;
				truncateLengths[col] = -1;
				prefixTexts[col] = "";
				formatMasks[col] = "";
			}
			
			aggregateKinds[col] = CUtil.StringToInt(columns.getString(8));
			aggregateTexts[col] = columns.getString(9);
			aggregateValues[col] = 0.0;
			hasAggregate[col] = columns.getString(16).equals("1");
			if (hasAggregate[col])
			{
				anyAggregate = true;
			}
			if (queryMode == 3)
			{
				// In Manual mode the configured field position is 1-based and is stored 0-based
				// for getColumn.
				columnMap[col] = CUtil.StringToInt(columns.getString(11)) - 1;
			}
			columnVisible[col] = CUtil.StringToInt(columns.getString(17));
			appendExprs[col] = columns.getString(22);
			
			if (columnTypes[col] == 2)
			{
				if (decimalExprs[col].equals(""))
				{
					decimalPlaces[col] = -1;
				}
				else
				{
					decimalPlaces[col] = CUtil.StringToInt(form.CalculaExpressaoNum(decimalExprs[col], null));
				}
				groupSeparators[col] = form.CalculaExpressaoStr(prefixExprs[col], null);
				separators[col] = form.CalculaExpressaoStr(suffixExprs[col], null);
				// Number columns fall back to "." as the decimal separator, and a group separator
				// equal to it is dropped so the two can be told apart.
				if (separators[col].equals(""))
				{
					separators[col] = ".";
				}
				if (groupSeparators[col].equals(separators[col]))
				{
					groupSeparators[col] = "";
				}
			}
			appendTexts[col] = form.CalculaExpressaoStr(appendExprs[col], null);
			
			// Any non-zero visibility is set to 1 so that width times visibility gives either the
			// width or 0.
			if (columnVisible[col] != 0)
			{
				columnVisible[col] = 1;
			}
			
			col++;
			columns.moveNext();
		}
		
		// Declare the bound variables and compute the total width.
		totalWidth = 0;
		for (int c = 0; c < columnCount; c++)
		{
			// Only global variable ids 0 to 999 and form variable ids 0 to 99 are bound; any other
			// id, such as -1, means the column has no variable.
			if (globalVarIds[c] >= 0 && globalVarIds[c] < 1000)
			{
				CDadosCarregados.setVariable(null, null, globalVarIds[c], "", false, true, form.tablePrefix);
			}
			if (formVarIds[c] >= 0 && formVarIds[c] < 100)
			{
				CDadosCarregados.setVariable(form, null, formVarIds[c], "", false, true, form.tablePrefix);
			}
			totalWidth += columnWidths[c] * columnVisible[c];
		}
		
		rowList = new TouchListView(this, form);
		if (dividerMode != 0 && dividerMode != 3)
		{
			rowList.setDivider(new ColorDrawable(dividerColor));
			rowList.setDividerHeight(1);
		}
		else
		{
			rowList.setDividerHeight(0);
		}
		rowList.setFocusable(true);
		rowList.setFocusableInTouchMode(true);
		if (transparentBackground)
		{
			rowList.setBackgroundColor(0);
			rowList.setCacheColorHint(0);
			rowList.setScrollingCacheEnabled(false);
		}
		else
		{
			rowList.setBackgroundColor(backgroundColor);
		}
		rowList.setEnabled(editable);
		
		rowList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onRowSelected(position, "");
				rowList.requestFocus();
			}
		});
		
		rowList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Keyboard selection only follows the list once a row has been picked, so the
				// list's first automatic selection fires nothing.
				if (selectedRow >= 0)
				{
					onRowSelected(position, "");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		if (X2 || X3)
		{
			rowList.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if (hasFocus && X2)
					{
						new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X2");
					}
					if (!hasFocus && X3)
					{
						new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X3");
					}
				}
			});
		}
		
		if (X7 || X1 || X18)
		{
			final GestureDetector gestureDetector = new GestureDetector(form, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDoubleTap(MotionEvent event)
				{
					if (X7)
					{
						int position = rowList.pointToPosition((int) event.getX(), (int) event.getY());
						if (position != -1)
						{
							onRowSelected(position, "X7");
						}
						else
						{
							new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X7");
						}
						return true;
					}
					return false;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent event)
				{
					if (X1)
					{
						int position = rowList.pointToPosition((int) event.getX(), (int) event.getY());
						if (position != -1)
						{
							onRowSelected(position, "X1");
						}
						else
						{
							new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X1");
						}
						return true;
					}
					return false;
				}

				@Override
				public void onLongPress(MotionEvent event)
				{
					if (container.lastGrid != null)
					{
						container.lastGrid.selectItem(container, false);
					}
					if (X18)
					{
						int position = rowList.pointToPosition((int) event.getX(), (int) event.getY());
						if (position != -1)
						{
							onRowSelected(position, "X18");
						}
						else
						{
							new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X18");
						}
					}
				}
			});
			
			rowList.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
		
		if (styleFlagEnabled)
		{
			// Build the header buttons above the list.
			headerLayout = new AbsoluteLayout(form);
			headerLayout.setBackgroundColor(0);
			int left = 0;
			for (int c = 0; c < columnCount; c++)
			{
				Button button = new Button(form);
				button.setText(headerTexts[c]);
				button.setTypeface(headerTypeface, styleFlags);
				button.setTextSize(CDadosCarregados.bufferOffset, form.scaleFontSize(headerTextSize));
				if (columnAligns[c] == 2)
				{
					// Centered.
					button.setGravity(17);
				}
				else if (columnAligns[c] == 3)
				{
					// Right, vertically centered.
					button.setGravity(21);
				}
				else
				{
					// Left, vertically centered.
					button.setGravity(19);
				}
				button.setTextColor(CUtil.parseArgbColor(headerTextColor));
				if (CUtil.StringToInt(headerBackground) == -1)
				{
					button.setBackgroundColor(0);
				}
				else if (CUtil.StringToInt(headerBackground) == -2)
				{
					// Code -2 uses the default button drawable, code -1 a transparent background,
					// and any other code tints the drawable by multiplying with that color.
					button.setBackgroundDrawable(button.getResources().getDrawable(pt.soldenix.SmartScan.R.drawable.my_btn_default_small));
				}
				else
				{
					button.setBackgroundDrawable(button.getResources().getDrawable(pt.soldenix.SmartScan.R.drawable.my_btn_default_small));
					button.getBackground().setColorFilter(CUtil.parseArgbColor(headerBackground), PorterDuff.Mode.MULTIPLY);
				}
				button.setPadding(5, 0, 5, 0);
				button.setIncludeFontPadding(false);
				
				// The header height comes from the first button's font: 1.6 times the height of
				// sample glyphs covering ascenders, descenders and digits, so 20 px of text gives
				// 32 px buttons.
				if (c == 0)
				{
					// Size the header from the font height.
					Rect rect = new Rect();
					button.getPaint().getTextBounds("XIJPxijp09", 0, 10, rect);
					double textHeight = rect.height();
					buttonHeight = (int) (textHeight * 1.6);
				}
				
				if (X16)
				{
					final int column = c;
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (editable)
							{
								// The clicked column is exposed to the X16 event as a 1-based
								// number.
								CDadosCarregados.clickedColumn = column + 1;
								new CommandSender(new Handler(), form).runActionAsync(form.formId, index, "X16");
							}
						}
					});
				}
				
				// Hidden columns get zero width because columnVisible is 0 or 1, and widths never
				// go below 0.
				headerLayout.addView(button, c, new AbsoluteLayout.LayoutParams(Math.max(columnWidths[c] * columnVisible[c], 0), buttonHeight, left, 0));
				left += columnWidths[c] * columnVisible[c];
				headerButtons[c] = button;
			}
			
			// The list sits below the header buttons and is shorter by their height.
			headerLayout.addView(rowList, columnCount - 1, new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(bounds[form.orientation].getHeight(), 2) - buttonHeight, 0, buttonHeight));
			contentView.addView(headerLayout, 0, new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(bounds[form.orientation].getHeight(), 2), 0, 0));
		}
		else
		{
			contentView.addView(rowList, 0, new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(bounds[form.orientation].getHeight(), 2), 0, 0));
		}
		
		columns.freeResults();
		built = true;
		updateOverflowFlag();
	}
	
	void onRowSelected(int row, String event)
	{
		int oldRow = selectedRow;
		int oldHighlight = highlightRow;
		selectedRow = row;
		highlightRow = pendingHighlight;
		
		GridAdapter adapter = (GridAdapter)rowList.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		updateRowVariables(row);
		
		// Fire the change event (with the given event after it) when the selection changed.
		boolean fired = false;
		// Selection events fire on a new row, or in cell mode also when the highlighted cell
		// changes inside the same row.
		if (X6 && (oldRow != row || cellStylesEnabled && alignMode == SELECT_BY_CELL && highlightRow != oldHighlight))
		{
			fired = true;
			CommandSender sender = new CommandSender(new Handler(), form);
			if (event.equals(""))
			{
				sender.runActionAsync(form.formId, index, "X6");
			}
			else
			{
				sender.runActionPair(form.formId, index, "X6", event);
			}
		}
		
		// With no change, the gesture event still runs by itself, so it is never lost.
		if (!fired && !event.equals(""))
		{
			new CommandSender(new Handler(), form).runActionAsync(form.formId, index, event);
		}
	}
	
	@Override
	public int getLength()
	{
		return getRowCount();
	}

	String loadRows(final int mode)
	{
		// Prevent two threads from using this method simultaneously.
		synchronized (loadLock)
		{
			while (loading)
			{
				CUtil.sleepMillis(100);
			}
		
			loading = true;
		}
		
		// Error message.
		String errorMsg;
		
		// If in design mode...
		if (queryMode == 1 || queryMode == 0)
		{
			// Nothing to do.
			loading = false;
			return "";
		}

		baseQuery = "";

		// Check if already fetching data.
		if (fetching)
		{
			// Yes, signal for it to cancel.
			cancelRequested = true;
		}
		
		// Check if still fetching.
		while (fetching)
		{
			CUtil.sleepMillis(100);
		}
		
		// Reset the flag.
		cancelRequested = false;
		
		// Check if we have any column...
		if (columnCount == 0)
		{
			// Nothing to do.
			loading = false;
			return "";
		}
		
		rowCount.set(0);
		// We must execute this synchronously, because we're setting the rowCount for the table
		// immediately after this call.
    	CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
    	{
    		@Override
    		public void refresh()
    		{
    			// Update the displayed rowCount.
    			uiRowCount.set(0);
        		// Update the TouchListView.
    			rowList.setAdapter(null);
    		}
    	});
		
		prevSelectedRow = -1;
		lastSelectedRow = -1;
		selectedRow = -1;
		
		// Build a list of variables including default local variables of the application.
		TempVars tvGlobais = new TempVars();

		// Reset the error code.
		tvGlobais.errorState = new CommandContext();
		tvGlobais.errorState.index = 0;
		tvGlobais.errorState.code = 0;
		tvGlobais.errorState.text = "";
		tvGlobais.errorState.extra = "";

		tvGlobais.recordCount = new IntHolder(0);
		tvGlobais.popup = new IntHolder(0);
		tvGlobais.subProjectPrefix = form.tablePrefix;
		
		StringArrayHolder outVarNames = new StringArrayHolder(null);
		FlagHolder outVarTypes = new FlagHolder(null);
		CDadosCarregados.getTableVars(form.tablePrefix, outVarNames, outVarTypes);
		tvGlobais.variaveisProject = outVarNames.values;
		tvGlobais.variaveisStringProject  = outVarTypes.flags;


		// Refresh the local variables mask.
		updateVariables();

		// Check if we need to build the query parts.
		errorMsg = buildQueryParts();
		if (!errorMsg.equals(""))
		{
			loading = false;
			return errorMsg;
		}
		
		// If we don't have a source table...
		if (queryConnection == null)
		{
			// Nothing to do.
			loading = false;
			return "";
		}
		
		// Create the Expression evaluator.
		ExpressionEvaluator etor = new ExpressionEvaluator(form);
		// Buffer that receives the SQL built while evaluating the filter.
		StringHolder sqlHolder = new StringHolder("");
		
		// Build the SQL.
		String sql;

		if (queryMode == 2)
		{
			// Automatic mode.
			sql = "Select " + selectList + " From " + fromClause;
			
			// Check if we have anything to add to the Where clause.
			if (!whereClause.equals(""))
			{
				// Check the version of the sql.
				if (sqlVersion.equals("2.4"))
				{
					// First execute the Order By and Filter by parameters.
					String oByFilter = etor.translateSql(orderExpr, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, tvGlobais);
					String fByFilter = etor.translateSql(filterExpr, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, tvGlobais);

					sql = sql + " Where " + whereClause;

					// Check if we have a filter to use in addition.
					if (!fByFilter.equals(""))
					{
						fByFilter = fByFilter.trim();

						// The Where/And keyword is only added if the parameter does not start with "Order By" or "Group By"
						if (!CUtil.leftSubstring(fByFilter, 8).equalsIgnoreCase("ORDER BY") &&
								!CUtil.leftSubstring(fByFilter, 8).equalsIgnoreCase("GROUP BY") &&
								!CUtil.leftSubstring(fByFilter, 9).equalsIgnoreCase("ORDER  BY") &&
								!CUtil.leftSubstring(fByFilter, 9).equalsIgnoreCase("GROUP  BY"))
						{
							// Not a order by or group by parameter; add an And before it.
							fByFilter = " And " + fByFilter;
						}
						else
						{
							fByFilter = " " + fByFilter;
						}

						// Add it to the sql.
						sql = sql + fByFilter;
					}

					// Check if we have an expression to order by.
					if (!oByFilter.equals(""))
					{
						oByFilter = oByFilter.trim();

						sql = sql + " Order By " + oByFilter;
					}
				}
				else
				{
					// Second version, with no literals marker in SQL.

					// Add the select as the initial value for the buffer.
					sqlHolder.value = sql;

					// Build the Where clause.
					String fByFilter = etor.evaluateString(filterExpr, tvGlobais, 1, 1, sqlHolder, queryConnection.useAuthQuery, queryConnection.noLogOn, queryConnection.schemaPrefix, null, 0, null, 0);
					// Recover the buffer.
					sql = sqlHolder.value;

					fByFilter = fByFilter.trim();

					sql = sql + " Where " + whereClause;

					if (!fByFilter.equals(""))
					{
						// Add it to the sql.
						sql = sql + " And " + fByFilter;
					}

					// Build the Order By clause.
					String oByFilter = etor.evaluateString(orderExpr, tvGlobais, 1, 1, null, true, false, "", null, 0, null, 0);
					oByFilter = oByFilter.trim();

					if (!oByFilter.equals(""))
					{
						// Add it to the sql.
						sql = sql + " Order By " + oByFilter;
					}
				}
			}
			else
			{
				// Query has no where clause; check if either the Filter by or Order By has anything to add...

				// Check the version of the sql.
				if (sqlVersion.equals("2.4"))
				{
					// First execute the Filter by and Order By parameters.
					String oByFilter = etor.translateSql(orderExpr, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, tvGlobais);
					String fByFilter = etor.translateSql(filterExpr, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, tvGlobais);

					// Check if we have a filter or order by to use in addition.
					if (!fByFilter.equals(""))
					{
						fByFilter = fByFilter.trim();

						// The Where/And keyword is only added if the parameter does not start with "Order By" or "Group By"
						if (!CUtil.leftSubstring(fByFilter, 8).equalsIgnoreCase("ORDER BY") &&
								!CUtil.leftSubstring(fByFilter, 8).equalsIgnoreCase("GROUP BY") &&
								!CUtil.leftSubstring(fByFilter, 9).equalsIgnoreCase("ORDER  BY") &&
								!CUtil.leftSubstring(fByFilter, 9).equalsIgnoreCase("GROUP  BY"))
						{
							// Not a order by or group by parameter; add a Where to it.
							fByFilter = " Where " + fByFilter;
						}
						else
						{
							fByFilter = " " + fByFilter;
						}

						// Add it to the sql.
						sql = sql + fByFilter;
					}

					// Check if we have an expression to order by.
					if (!oByFilter.equals(""))
					{
						oByFilter = oByFilter.trim();

						sql = sql + " Order By " + oByFilter;
					}
				}
				else
				{
					// Second version, with no literals marker in SQL.

					// Add the select as the initial value for the buffer.
					sqlHolder.value = sql;

					// Build the Where clause.
					String fByFilter = etor.evaluateString(filterExpr, tvGlobais, 1, 1, sqlHolder, queryConnection.useAuthQuery, queryConnection.noLogOn, queryConnection.schemaPrefix, null, 0, null, 0);
					// Recover the buffer.
					sql = sqlHolder.value;

					fByFilter = fByFilter.trim();

					if (!fByFilter.equals(""))
					{
						sql = sql + " Where " + fByFilter;
					}

					// Build the Order By clause.
					String oByFilter = etor.evaluateString(orderExpr, tvGlobais, 1, 1, null, true, false, "", null, 0, null, 0);
					oByFilter = oByFilter.trim();

					if (!oByFilter.equals(""))
					{
						// Add it to the sql.
						sql = sql + " Order By " + oByFilter;
					}
				}
			}
		}
		else
		{
			// Manual mode.
			sql = etor.evaluateString(fullExpr, tvGlobais, 1, 1, null, true, false, "", null, 0, null, 0);
		}
		
		// Reset the content and colors for the columns.
		for (int coluna = 0; coluna < columnCount; coluna++)
		{
			// Release the buffer, since the rows are reloaded.
			if (cellValues[coluna] != null)
			{
				cellValues[coluna] = null;
			}
			
			// If we're in Cell Styles mode...
			if (cellStylesEnabled && cellColors != null)
			{
				if (cellColors[coluna] != null)
				{
					// Reset the values for this column.
					cellColors[coluna] = null;
				}
				
				if (cellColorSet[coluna] != null)
				{
					// Reset the flags for this column.
					cellColorSet[coluna] = null;
				}
			}
			
			// If we're in Cell Styles mode...
			if (cellStylesEnabled && cellBackColors != null)
			{
				if (cellBackColors[coluna] != null)
				{
					// Reset the values for this column.
					cellBackColors[coluna] = null;
				}
				
				if (cellBackSet[coluna] != null)
				{
					// Reset the flags for this column.
					cellBackSet[coluna] = null;
				}
			}
		}
		
		// Reset our know capacity for the internal buffers.
		capacity = 0;
		
		// Reset the column aggregates.
		hasAggregateRows = false;
		sumRowIndex = -1;
		countRowIndex = -1;
		for (int coluna = 0; coluna < columnCount; coluna++)
		{
			if (aggregateKinds[coluna] > 1)
			{
				aggregateValues[coluna] = 0;
				hasAggregateRows =  true;
			}
			
			// Resolve the embedded expressions of number columns.
			if (columnTypes[coluna] == 2)
			{
				// If no expression...
				if (decimalExprs[coluna].equals(""))
				{
					decimalPlaces[coluna] = -1;
				}
				else
				{
					// Store it.
					decimalPlaces[coluna] = CUtil.StringToInt(form.CalculaExpressaoNum(decimalExprs[coluna], null));
				}
				
				// Convert the separators.
				groupSeparators[coluna] = form.CalculaExpressaoStr(prefixExprs[coluna], tvGlobais);
				separators[coluna] = form.CalculaExpressaoStr(suffixExprs[coluna], tvGlobais);
				if (separators[coluna].equals(""))
				{
					separators[coluna] = ".";
				}
				
				// Update the groupSeparators value.
				if (groupSeparators[coluna].equals(separators[coluna]))
				{
					groupSeparators[coluna] = "";
				}
			}
			
			// Resolve the embedded expressions in Append Text.
			appendTexts[coluna] = form.CalculaExpressaoStr(appendExprs[coluna], tvGlobais);
		}
				
		// Store the base query.
		baseQuery = sql;
		
		// Add the Limit clause (if local).
		if (queryConnection.local)
		{
			// Reset the offset used in the query.
			queryOffset = 0;
			if (!CUtil.leftSubstring(baseQuery, 6).equalsIgnoreCase("pragma"))
			{
				limitedQuery = baseQuery + " LIMIT " + limitText + " OFFSET " + CUtil.intToString(queryOffset);
			}
			else
			{
				// It's a pragma statement; can't add a LIMIT clause to it.
				limitedQuery = baseQuery;
			}
		}
		
		// Run the query and check for errors.
		if (!queryConnection.execute(queryConnection.local ? limitedQuery : baseQuery))
		{
			errorMsg = "Error executing query!\r\n" + queryConnection.errorMessage;
			// Close the table.
			queryConnection.close();
			
			loading = false;
			
			// Inform the error and leave.
			return errorMsg;
		}
		
		// We got the records, prepare for reading them.
		initRowStorage();
		
		// Check the fill mode requested.
		if (mode == 1)
		{
			// Asynchronous mode.
			
			// Launch a secondary thread to process the records.
			// Raise the flag before starting the thread, so callers that poll fetching wait for it.
			fetching = true;
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					cancelRequested = false;
					
					// Fill the list.
					fillRows(mode);
					
					// Reset the flag.
					fetching = false;
				}
			}).start();
			
			// Sleep for 50 ms so the data loop can begin reading records.
			CUtil.sleepMillis(50);
		}
		else
		{
			// Not asynchronous.

			// Fill the ListView directly.
			if (!fillRows(mode))
			{
				errorMsg = "Error adding records to table control!";
				loading = false;
				return errorMsg;
			}
		}
		
		// Resume normal processing.
		loading = false;
		return "";
	}
	
	void updateVariables()
	{
		// Reset the variables bound to the columns.
		for (int coluna = 0; coluna < columnCount; coluna++)
		{
			if (globalVarIds[coluna] >= 0 && globalVarIds[coluna] < 1000)
			{
				CDadosCarregados.setVariable(null, null, globalVarIds[coluna], "", true, (columnTypes[coluna] != 2), form.tablePrefix);
			}
			
			if (formVarIds[coluna] >= 0 && formVarIds[coluna] < 100)
			{
				CDadosCarregados.setVariable(form, null, formVarIds[coluna], "", true, (columnTypes[coluna] != 2), form.tablePrefix);
			}
		}
	}
	
	String buildQueryParts()
	{
		if (keysLoaded)
		{
			// A changed lastAnswer value means the query parts were built for another connection
			// state, so they are rebuilt.
			if (!loadedVersion.equals(CDadosCarregados.lastAnswer))
			{
				// The bookmark for the connection changed.
				
				// Mark as we must load the keys again.
				keysLoaded = false;
			}
		}
		
		if (columnCount == 0 || keysLoaded)
		{
			// Nothing to do.
			return "";
		}

		if (queryMode == 1)
		{
			// Nothing to do.
			return "";
		}
		
		// Free the existing DatabaseConnection instance.
		if (queryConnection != null)
		{
			queryConnection.close();
		}
		
		queryConnection = new DatabaseConnection();

		whereClause = "";
		fromClause = "";
		selectList = "";
		
		// Cursors used in one of the functions.
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		
		boolean tableLoaded;
		
		if (queryMode == 2)
		{
			// Automatic mode.
			
			// Recover the table name from the first column on the list.
			String sql = "Select PTDIDP From " + form.tablePrefix + "MFPTD Where PTDIDC = " +
					CUtil.intToString(index) + " And PTDPAR = 0";
			if (!q.executeSql(sql))
			{
				sql = "Error reading the columns from the ListView!\r\n" + q.lastError;
				// Release our cursors.
				q.freeResults();
				
				// Release the table.
				queryConnection = null;
				
				// Inform the error.
				return sql;
			}

			// If no answer...
			q.moveFirst();
			if (q.isAtEnd())
			{
				// Release the table.
				queryConnection = null;
				
				// Release our cursors.
				q.freeResults();
				
				// Inform the error.
				return "Error reading the columns from the ListView!\r\nNo table to use was found!";
			}

			// Load the table, keeping it on the query table variable.
			tableLoaded = queryConnection.loadConfigByTable(form.tablePrefix, "", q.getString(0), true);
		}
		else
		{
			// Use the configured sourceTable and sourceAlias.
			tableLoaded = queryConnection.loadConfigByTable(sourceAlias, sourceTable, "", true);
		}
		
		if (!tableLoaded)
		{
			// Error! Inform it.
			String errorMsg = queryConnection.errorMessage;
			
			// Release the table.
			queryConnection = null;
			
			// Release our cursors.
			q.freeResults();
			
			return errorMsg;
		}
		
		if (queryMode == 2)
		{
			Boolean sucesso;
			String sql;
			
			// Automatic mode: read each of the ListView Columns for the
			// source table and add their fields to the Select clause.
			
			sql = "Select PTDIDP, PTDSCI, PTDORD From " + form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR = 0 Order By PTDORD Asc";
			
			sucesso = q.executeSql(sql);
			
			if (sucesso)
			{
				q.moveFirst();
				
				int ativColuna = 0;
				while (!q.isAtEnd())
				{
					if (ativColuna != 0)
					{
						selectList = selectList + ", ";
					}
					
					// If we don't have a field name, use a blank value.
					if (q.getString(1).equals(""))
					{
						selectList = selectList + "''";
					}
					else
					{			
						String schemaPrefix;
						
						if (queryConnection.useAuthQuery)
						{
							// With useAuthQuery set, table and field names are double-quoted.
							schemaPrefix = queryConnection.schemaPrefix + "\"" + q.getString(0) + "\".\"" + q.getString(1) + "\"";
						}
						else
						{
							schemaPrefix = queryConnection.schemaPrefix + q.getString(0) + '.' + q.getString(1);
						}

						selectList = selectList + schemaPrefix;
					}
					
					ativColuna++;
					
					// Move to the next record.
					q.moveNext();

				}
			}
			else
			{
				// Error executing the query.
				// Inform our caller.
				String errorMsg = "Error reading the columns from the ListView!\r\n" + q.lastError;
				// Release our cursors.
				q.freeResults();
				
				// Release the active instances.
				queryConnection.close();
				
				// Release the table.
				queryConnection = null;
				
				// Inform the error.
				return errorMsg;
			}
			
			// Read each of the ListView Columns for the source table
			// and add their distinct tables to the From clause.
			
			sql = "Select PTDIDP From " + form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDIDP<>'' Group By PTDIDP";

			sucesso = q.executeSql(sql);
			
			if (sucesso)
			{
				q.moveFirst();
				
				int ativColuna = 0;
				while (!q.isAtEnd())
				{
					if (ativColuna != 0)
					{
						fromClause = fromClause + ", ";
					}
					
					if (queryConnection.useAuthQuery)
					{
						// Check if we must add the NoLock keyword.
						if (queryConnection.noLogOn)
						{
							// When noLogOn is set, "(nolock)" is added after each table name.
							fromClause = fromClause + queryConnection.schemaPrefix + "\"" + q.getString(0) + "\"" + "(nolock)";
						}
						else
						{
							fromClause = fromClause + queryConnection.schemaPrefix + "\"" + q.getString(0) + "\"";
						}
					}
					else
					{
						// Check if we must add the NoLock keyword.
						if (queryConnection.noLogOn)
						{
							fromClause = fromClause + queryConnection.schemaPrefix + q.getString(0) + "(nolock)";
						}
						else
						{
							fromClause = fromClause + queryConnection.schemaPrefix + q.getString(0);
						}
					}
					
					ativColuna++;
					
					// Move to the next record.
					q.moveNext();
				}
			}
			else
			{
				// Error executing the query.
				// Inform our caller.
				String errorMsg = "Error reading the columns from the ListView!\r\n" + q.lastError;
				// Release our cursors.
				q.freeResults();
				
				// Release the active instances.
				queryConnection.close();
				
				// Release the table.
				queryConnection = null;
				
				// Inform the error.
				return errorMsg;
			}
			
			// Read each of the Ligações between the tables.
			
			sql = "Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR > 0 Order By PTDPAR, PTDORD";
			sucesso = q.executeSql(sql);

			if (sucesso)
			{
				q.moveFirst();
				
				int tblAntColuna = 0;
				boolean primeiraLigacao = true;
				String fldAnterior = "";
				
				while (!q.isAtEnd())
				{	
					// Link each field to the previous field of the same group.
					if (tblAntColuna == CUtil.StringToInt(q.getString(2)))
					{
						// Check if its the first filter added.
						if (primeiraLigacao)
						{
							// It's the first one. Just store it.
							primeiraLigacao = false;
						}
						else
						{
							// Not the first one; add an And before it.
							whereClause = whereClause + " And ";
						}
						
						String schemaPrefix;

						if (queryConnection.useAuthQuery)
						{
							schemaPrefix = queryConnection.schemaPrefix + "\"" + q.getString(0) + "\".\"" + q.getString(1) + "\"";
						}
						else
						{
							schemaPrefix = queryConnection.schemaPrefix + q.getString(0) + '.' + q.getString(1);
						}
						
						whereClause = whereClause + schemaPrefix + " = " + fldAnterior;
					}
					
					tblAntColuna = CUtil.StringToInt(q.getString(2));
					
					if (queryConnection.useAuthQuery)
					{
						fldAnterior = queryConnection.schemaPrefix + "\"" + q.getString(0) + "\".\"" + q.getString(1) + "\"";
					}
					else
					{
						fldAnterior = queryConnection.schemaPrefix + q.getString(0) + '.' + q.getString(1);
					}

					q.moveNext();
				}
			}
			else
			{
				// Error executing the query.
				// Inform our caller.
				String errorMsg = "Error reading the columns from the ListView!\r\n" + q.lastError;
				// Release our cursors.
				q.freeResults();
				
				// Release the active instances.
				queryConnection.close();
				
				// Release the table.
				queryConnection = null;
				
				// Inform the error.
				return errorMsg;
			}
		}
		
		keysLoaded = true;
		
		// Update the loadedVersion var, storing the bookmark active for the connection
		// at the time we loaded the keys.
		loadedVersion = CDadosCarregados.lastAnswer;
		
		q.freeResults();
		
		return "";
	}
	
	void waitWhileFetching()
	{
		// Wait while fetching.
		while (fetching)
		{
			// Yield before checking it again.
			CUtil.sleepMillis(100);
		}
	}
	
	/**
	 * Buffers are sized to the first page's row count plus 2 slots for the blank and totals rows
	 * plus 100 spare rows for later inserts; with 200 rows fetched the capacity is 302.
	 */
	void initRowStorage()
	{
		// Set the capacity of our buffers.
		capacity = queryConnection.getRowCount() + 2 + 100;
		
		// Create our buffers to hold the records.
		for (int col = 0; col < columnCount; col++)
		{
			cellValues[col] = new String[capacity];			
		}
		
		// Set up our list control to read from our buffers.
    	CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
    	{
    		@Override
    		public void refresh()
    		{
    			// Set our handler and adapter.
	        	GridAdapter adapter = new GridAdapter(TableControl.this);
	        	rowList.setAdapter(adapter);
    		}
    	});
	}
	
	boolean fillRows(int mode)
	{
		int recordCount = queryConnection.getRowCount();
		
		int totalAdded = 0;
		int unseenRows = 0;
		
		// Fill it up with values.
		while (recordCount > 0 && !cancelRequested)
		{
			queryConnection.moveFirst();
			while (!queryConnection.isEof() && !cancelRequested)
			{
				// Check for buffer overflow.
				if (totalAdded + 2 >= capacity)
				{
					// We've run out of space in our buffers.
					
					// First, report all the records read so far.
					advanceRowCount(unseenRows);
					// Clear the unseenRows count.
					unseenRows = 0;
					
					// Expand our internal arrays.
					String errorMsg = growBuffers(true);
					
					// If we got an error...
					if (!errorMsg.equals(""))
					{
						// Inform the end user.
						CUtil.showMessageOnHandler("Error", "Error filling a ListView!\r\n" + errorMsg, form, form.uiHandler);
						
						return false;
					}
				}
				
				for (int col = 0; col < columnCount; col++)
				{
					// In Manual mode, use the column index based on the column map.
					int fieldIndex = queryMode == 3 ? columnMap[col] : col;

					String value;
					
					// Read the field.
					value = queryConnection.getColumn(fieldIndex);
					// Store it.
					cellValues[col][totalAdded] = value;
				
					// Read the aggregate values.
					if (aggregateKinds[col] == 5)
					{
						// Min.
						double newMin = CUtil.StringToDouble(cellValues[col][totalAdded]);
						
						// The first row starts the min or max so the result does not begin from
						// the initial 0.0; only the first page resets it, because totalAdded keeps
						// counting across pages.
						if (totalAdded == 0)
						{
							aggregateValues[col] = newMin;
						}
						else
						{
							if (newMin < aggregateValues[col])
							{
								aggregateValues[col] = newMin;
							}
						}
					}
					else if (aggregateKinds[col] == 6)
					{
						// Max.
						double newMax = CUtil.StringToDouble(cellValues[col][totalAdded]);
						
						if (totalAdded == 0)
						{
							aggregateValues[col] = newMax;
						}
						else
						{
							if (newMax > aggregateValues[col])
							{
								aggregateValues[col] = newMax;
							}
						}
					}
					else
					{
						if (aggregateKinds[col] > 1)
						{
							aggregateValues[col] += CUtil.StringToDouble(cellValues[col][totalAdded]);
						}
					}
					
					// Count the row once, on its first column.
					if (col == 0)
					{
						unseenRows++;
					}
				}
				
				if (cancelRequested)
				{
					// Done.
					break;
				}

				// Increment the total of rows added.
				totalAdded++;
				
				// Report every 50 rows read.
				if (totalAdded % 50 == 0 && mode != 3)
				{
					// Report the rows read so far.
					advanceRowCount(unseenRows);
					// Clear the unseenRows count.
					unseenRows = 0;
				}
				
				queryConnection.moveNext();
			}
			
			if (cancelRequested)
			{
				// Done.
				break;
			}
			
			// Check if it's local and had its row limit reached.
			if (queryConnection.local && recordCount >= 200)
			{
				// Add 200 to the queryOffset.
				queryOffset += 200;
				// Re-build the limited query with the new queryOffset.
				if (!CUtil.leftSubstring(baseQuery, 6).equalsIgnoreCase("pragma"))
				{
					// limitText holds the same 200 used for the offset step; both must change
					// together or pages will skip or repeat rows.
					limitedQuery = baseQuery + " LIMIT " + limitText + " OFFSET " + CUtil.intToString(queryOffset);
				}
				else
				{
					// We can't add the LIMIT/OFFSET clause to a pragma statement.
					limitedQuery = baseQuery;
				}

				if (!queryConnection.execute(limitedQuery))
				{
					CUtil.showMessageOnHandler("Error", "Error filling a ListView!", form, form.uiHandler);
					// Failed.
					return false;
				}
				
				// Update the recordCount with the number of records returned the new query.
				recordCount = queryConnection.getRowCount();
				
				// Return and process the new records.
			}
			else
			{
				// Set the recordCount to zero, to signal that there's no more records to read.
				recordCount = 0;
			}
		}
		
		if (mode != 3)
		{
			// Report the rows read so far.
			advanceRowCount(unseenRows);
			// Clear the unseenRows count.
			unseenRows = 0;
		}
	
		// Close the table.
		queryConnection.close();
		
		if (hasAggregateRows)
		{
			// Add an empty row.
			for (int col = 0; col < columnCount; col++)
			{
				// The blank row goes right after the reported rows plus any still unreported,
				// which is the same slot as totalAdded.
				cellValues[col][rowCount.get() + unseenRows] = "";
			}
			// Update the blank row index.
			sumRowIndex = totalAdded;
			// Increment the unseenRows counter.
			unseenRows++;
			// Fill the totals row.
			for (int col2 = 0; col2 < columnCount; col2++)
			{
				cellValues[col2][rowCount.get() + unseenRows] = "";
				if (aggregateKinds[col2] > 1)
				{
					if (aggregateKinds[col2] == 3)
					{
						// Average.
						if (totalAdded > 0)
						{
							// Average divides the running sum by the number of data rows and is
							// skipped when there are none, so an empty result leaves 0 rather than
							// dividing by zero.
							aggregateValues[col2] = aggregateValues[col2] / totalAdded;
						}
					}
					else if (aggregateKinds[col2] == 4)
					{
						// Count.
						aggregateValues[col2] = totalAdded;
					}
					
					// Kind 7 shows a fixed text in the totals row instead of a number; kinds 3 and
					// 4 were turned into average and count just above, and the rest keep their
					// running sum, min or max.
					if (aggregateKinds[col2] == 7)
					{
						cellValues[col2][rowCount.get() + unseenRows] = aggregateTexts[col2];
					}
					else
					{
						cellValues[col2][rowCount.get() + unseenRows] = CUtil.formatDecimal(aggregateValues[col2], 12, 9, false);
					}
				}
			}
			// Increment the unseenRows counter.
			unseenRows++;
			// totalAdded now counts the blank row and the totals row, so countRowIndex points at
			// the totals row; with 10 data rows sumRowIndex is 10 and countRowIndex is 11.
			totalAdded++;
			// Finally set the totals row index.
			countRowIndex = totalAdded;
		}
		
		// Finish reporting the rows read as a separate step.
		advanceRowCount(unseenRows);
		
		return true;
	}
	
	void advanceRowCount(final int count)
	{
		// Update our real rowCount as a separate step.
		rowCount.addAndGet(count);

		// Sync back to the UI thread.
		CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
		        // Update the UI reported rowCount.
		        uiRowCount.addAndGet(count);

				// Update our TouchListView.
				GridAdapter adapter = (GridAdapter)rowList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	String growBuffers(boolean canReadValues)
	{
		try
		{
			// New buffers for cell values, colors and colorSet.
			String[][] nv;
			int[][] cc = null;
			boolean[][] cs = null;
			
			// Back buffers for cell colors and the cellBackSet.
			int[][] bc = null;
			boolean[][] bs = null;
					
			boolean hasCellColors;
			boolean hasCellBackColors;
			
			// Check which buffers have been used.
			hasCellColors = cellStylesEnabled && cellColorSet != null && cellColorSet[0] != null;
			hasCellBackColors = cellStylesEnabled && cellBackSet != null && cellBackSet[0] != null;
			
			// Allocate new buffers for cell values, colors and colorSet.
			nv = new String[columnCount][];
			if (hasCellColors)
			{
				cc = new int[columnCount][];
				cs = new boolean[columnCount][];
			}
			if (hasCellBackColors)
			{
				bc = new int[columnCount][];
				bs = new boolean[columnCount][];
			}
			
			for (int ca = 0; ca < columnCount; ca++)
			{
				// Allocate a new buffer for this column (twice its current size plus 1000).
				nv[ca] = new String[capacity * 2 + 1000];
				if (hasCellColors)
				{
					cc[ca] = new int[capacity * 2 + 1000];
					cs[ca] = new boolean[capacity * 2 + 1000];
				}
				if (hasCellBackColors)
				{
					bc[ca] = new int[capacity * 2 + 1000];
					bs[ca] = new boolean[capacity * 2 + 1000];
				}
			}		
			
			int rcAtual;
			
			// While filling rows the fetch thread itself has fetching set, so it must read
			// rowCount directly; calling getRowCount here would wait on itself forever.
			if (canReadValues)
			{
				// Use the real number of rows in the buffer.
				rcAtual = rowCount.get();
			}
			else
			{
				// Wait for any fetching to finish and use its row count.
				rcAtual = getRowCount();
			}
			
			// Copy the values on the old buffer to the new one.
			for (int i = 0; i < rcAtual; i++)
			{
				for (int j = 0; j < columnCount; j++)
				{
					nv[j][i] = cellValues[j][i];
					
					// If we're in Cell Styles mode...
					if (hasCellColors)
					{
						// Copy the color for this column and row.
						cc[j][i] = cellColors[j][i];
						cs[j][i] = cellColorSet[j][i];
					}
					
					// If we're in Cell Styles mode...
					if (hasCellBackColors)
					{
						// Copy the color for this column and row.
						bc[j][i] = cellBackColors[j][i];
						bs[j][i] = cellBackSet[j][i];
					}
				}
			}
			
			// Replace the old buffers.
			cellValues = nv;
			
			if (hasCellColors)
			{
				cellColors = cc;
				cellColorSet = cs;
			}
			
			if (hasCellBackColors)
			{
				cellBackColors = bc;
				cellBackSet = bs;
			}
			
			// Set our buffer capacity.
			capacity = capacity * 2 + 1000;
			
			return "";
		}
		catch (Exception ex)
		{
			// Inform the error.
			return ex.toString();
		}
		catch (Error er)
		{
			// Inform the error.
			return er.toString();
		}
	}
	
	// Private method used by insertRow.
	void shiftRowsDown(int row)
	{
		int rcAtual;
		
		rcAtual = getRowCount();
		
		// The loop goes from rowCount (the new last row)
		// down to the row after the insertion point.
		for (int j = rcAtual; j > row; j--)
		{
			for (int k = 0; k < columnCount; k++)
			{
				cellValues[k][j] = cellValues[k][j - 1];
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellColors != null && cellColorSet[k] != null)
				{
					// Keep the color from the previous row with this column.
					cellColors[k][j] = cellColors[k][j - 1];
					cellColorSet[k][j] = cellColorSet[k][j - 1];
				}
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellBackColors != null && cellBackSet[k] != null)
				{
					// Keep the color from the previous row with this column.
					cellBackColors[k][j] = cellBackColors[k][j - 1];
					cellBackSet[k][j] = cellBackSet[k][j - 1];
				}
			}
		}
	}
	
	int getRowCount()
	{
		// Wait until we stop fetching.
		while (fetching)
		{
			// Yield.
			CUtil.sleepMillis(250);
		}
		
		// Return the number of rows on the list.
		return rowCount.get();
	}
	
	public void ensureRowLoaded(int row)
	{
		// If we're waiting for the secondary thread to finish
		// loading the data...
		if (row + 10 >= rowCount.get())
		{
			// Wait while fetching data and we haven't loaded the
			// requested row.
			while (fetching && row + 10 >= rowCount.get())
			{
				// Yield.
				CUtil.sleepMillis(250);
			}
		}
	}
	
	String insertRow(int rowIndex, boolean add, IntHolder recno)
	{
		// rowIndex is the position to set the new row.
		
		final int rcAtual;
		String errorMsg;
		
		rcAtual = getRowCount();

		// An index out of range, including -1, appends the row at the end instead of inserting it.
		if (rowIndex < 0 || rowIndex >= rcAtual)
		{
			// If the buffers would overflow...
			if (rcAtual >= capacity)
			{
				// Resize the buffers using the current size.
				errorMsg = growBuffers(false);
				// If we got an error...
				if (!errorMsg.equals(""))
				{
					return errorMsg;
				}
			}
			
			// Make space for the new row.
			rowCount.incrementAndGet();

			// Simply use default values for the items on the last row.
			for (int k = 0; k < columnCount; k++)
			{
				setCellText(rcAtual, k, "", false, add);
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellColorSet != null && cellColorSet[k] != null)
				{
					// Mark the color for this column/row as not set.
					cellColorSet[k][rcAtual] = false;
				}
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellBackSet != null && cellBackSet[k] != null)
				{
					// Mark the color for this column/row as not set.
					cellBackSet[k][rcAtual] = false;
				}				
			}
			
			// The new row was appended at the end.
			rowIndex = rcAtual;
		}
		else
		{
			// If the buffers would overflow...
			if (rcAtual >= capacity)
			{
				// Resize the buffers using the current size.
				errorMsg = growBuffers(false);
				// If we got an error...
				if (!errorMsg.equals(""))
				{
					return errorMsg;
				}
			}
			
			// Make space for the new row.
			shiftRowsDown(rowIndex);
			
			rowCount.incrementAndGet();

			// Clear the values on the new row.
			for (int k = 0; k < columnCount; k++)
			{
				setCellText(rowIndex, k, "", false, add);
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellColorSet != null && cellColorSet[k] != null)
				{
					// Mark the color for this column/row as not set.
					cellColorSet[k][rowIndex] = false;
				}
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellBackSet != null && cellBackSet[k] != null)
				{
					// Mark the color for this column/row as not set.
					cellBackSet[k][rowIndex] = false;
				}				
			}
		}
	
		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				// Update the UI-reported rowCount.
				uiRowCount.incrementAndGet();
				
				// The first row added to an empty table needs a new adapter, because a reload or
				// clear sets the adapter to null.
				if (rcAtual == 0)
				{
		        	// Update the TouchListView.
		        	GridAdapter adapter = new GridAdapter(TableControl.this);
		        	rowList.setAdapter(adapter);
				}
			}
		});
		
		// Report the index of the new row.
		recno.value = rowIndex;
		
		return "";
	}
	
	void removeRow(int rowReference2)
	{
		int rc2;
		
		// Check if we're supposed to remove all rows.
		if (rowReference2 == -1)
		{
			// Cancel any fetching and reset the list.
			
			// Check if we're still fetching.
			if (fetching)
			{
				// Signal for it to cancel.
				cancelRequested = true;
			}
			
			// Check if still fetching.
			while (fetching)
			{
				CUtil.sleepMillis(100);
			}
			
			// Reset the flag.
			cancelRequested = false;
			
			// Release the number of rows.
			rowCount.set(0);
			
			// We must execute this synchronously.
			CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
	    	{
	    		@Override
	    		public void refresh()
	    		{
	    			// Update the displayed rowCount.
	    			uiRowCount.set(0);
	        		// Update the TouchListView.
	    			rowList.setAdapter(null);
	    		}
	    	});
			
			prevSelectedRow = -1;
			lastSelectedRow = -1;
			selectedRow = -1;
			
			return;
		}

		rc2 = getRowCount();
		
		// Move each row on the buffer back one position.
		for (int j = rowReference2; j < rc2 - 1; j++)
		{
			for (int k = 0; k < columnCount; k++)
			{
				cellValues[k][j] = cellValues[k][j + 1];
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellColors != null && cellColorSet[k] != null)
				{
					// Copy the next row's color.
					cellColors[k][j] = cellColors[k][j + 1];
					cellColorSet[k][j] = cellColorSet[k][j + 1];
				}
				
				// If we're in Cell Styles mode...
				if (cellStylesEnabled && cellBackColors != null && cellBackSet[k] != null)
				{
					// Copy the next row's color.
					cellBackColors[k][j] = cellBackColors[k][j + 1];
					cellBackSet[k][j] = cellBackSet[k][j + 1];
				}
			}
		}
		
		for (int k = 0; k < columnCount; k++)
		{
			// "Erase" the last row on the buffer.
			cellValues[k][rc2 - 1] = "";
			
			// If we're in Cell Styles mode...
			if (cellStylesEnabled && cellColors != null && cellColorSet[k] != null)
			{
				// No color.
				cellColors[k][rc2 - 1] = Color.rgb(0, 0, 0);
				cellColorSet[k][rc2 - 1] = false;
			}
			
			// If we're in Cell Styles mode...
			if (cellStylesEnabled && cellBackColors != null && cellBackSet[k] != null)
			{
				// No color.
				cellBackColors[k][rc2 - 1] = Color.rgb(0, 0, 0);
				cellBackSet[k][rc2 - 1] = false;
			}
		}

		// Reduce the row count.
		rowCount.decrementAndGet();

		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
    	{
    		@Override
    		public void refresh()
    		{
    			// Update the UI-reported rowCount.
    			uiRowCount.decrementAndGet();
    			// Update the TouchListView.
        		GridAdapter adapter = (GridAdapter)rowList.getAdapter();
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}
        		
        		// Update the current row.
        		// This forces the UI to repaint the colors for the row.
        		setSelectedRow(getSelectedRow(), true, false);
    		}
    	});
	}
	
	boolean setCellText(int rowRef, int colRef, String value, boolean add, boolean update)
	{
		// Update the field on the given row and column.
		
		// If we're waiting for the secondary thread to finish
		// loading the data...
		if (rowRef + 10 > rowCount.get())
		{
			// Wait while fetching data and we haven't loaded the
			// requested row.
			while (fetching && rowRef + 10 > rowCount.get())
			{
				// Yield.
				CUtil.sleepMillis(250);
			}
		}
		
		// If the requested row is within what we have...
		if (rowRef < rowCount.get() || rowRef < getRowCount())
		{
			if (colRef >= 0)
			{
				if (colRef < columnCount)
				{
					cellValues[colRef][rowRef] = value;
					
					if (add)
					{
				    	CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
				    	{
				    		@Override
				    		public void refresh()
				    		{
				    			// Update the TouchListView.
					        	GridAdapter adapter = (GridAdapter)rowList.getAdapter();
					        	if (adapter != null)
					        	{
					        		adapter.notifyDataSetChanged();
					        	}
				    		}
				    	});
					}
					
					if (update)
					{
				    	CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
				    	{
				    		@Override
				    		public void refresh()
				    		{
				    			// Update the UI.
				    			setSelectedRow(getSelectedRow(), false, false);
				    		}
				    	});						
					}
					
					return true;
				}
			}
		}
		
		// Error; nothing was updated.
		return false;
	}
	
	String getCellText(int rowRef, int colRef)
	{
		// If we're waiting for the secondary thread to finish
		// loading the data...
		if (rowRef + 10 > rowCount.get())
		{
			// Wait while fetching data and we haven't loaded the
			// requested row.
			while (fetching && rowRef + 10 > rowCount.get())
			{
				// Yield.
				CUtil.sleepMillis(250);
			}
		}
		
		// If the requested row is not past the end of what we have...
		if (rowRef < rowCount.get())
		{
			// Return the column value on the given row.
			
			String s = cellValues[colRef][rowRef];
			
			if (s == null)
			{
				return "";
			}

			// Apply the formatting.
			if (columnTypes[colRef] == 3)
			{
				if (!formatMasks[colRef].equals(""))
				{
					s = CUtil.formatDateByPattern(s, formatMasks[colRef]);
				}
			}
			else if (columnTypes[colRef] == 4)
			{
				if (!formatMasks[colRef].equals(""))
				{
					s = CUtil.formatDateTimeByPattern(s, formatMasks[colRef]);
				}
			}
			else if (columnTypes[colRef] == 8)
			{
				if (!formatMasks[colRef].equals(""))
				{
					s = CUtil.formatDateTimeByPattern(s, formatMasks[colRef]);
				}
			}
			
			// Return the value.
			return s;
		}
		
		// Empty.
		return "";
	}
	
	int findRow(int startIndex, int colRef, boolean caseSensitive, String value)
	{
		// We need the field on the row then compare it to the given expression.
		
		// Wait for the fetching to finish.
		while (fetching)
		{
			CUtil.sleepMillis(250);
		}
		
		// If the column index is out of range...
		if (colRef >= columnCount)
		{
			return -1;
		}
		
		// Apply the formatting to the value.
		if (columnTypes[colRef] == 3)
		{
			if (!formatMasks[colRef].equals(""))
			{
				value = CUtil.parseDateByPattern(value, formatMasks[colRef]);
			}
		}
		else if (columnTypes[colRef] == 4)
		{
			if (!formatMasks[colRef].equals(""))
			{
				value = CUtil.parseTimeByPattern(value, formatMasks[colRef]);
			}
		}
		else if (columnTypes[colRef] == 8)
		{
			if (!formatMasks[colRef].equals(""))
			{
				value = CUtil.parseDateTimeByPattern(value, formatMasks[colRef]);
			}
		}

		for (int row = startIndex; row < rowCount.get(); row++)
		{
			if (caseSensitive)
			{
				// Rows never written are null, so this comparison throws when it reaches one.
				if (cellValues[colRef][row].equals(value))
				{
					return row;
				}
			}
			else
			{
				if (cellValues[colRef][row].equalsIgnoreCase(value))
				{
					return row;
				}
			}
		}
		
		// Nothing found.
		return -1;
	}
	
	int findRowWithNumber(int startIndex, int colRef, double value)
	{
		// We need the field on the row then compare it to the given expression.
		
		// Wait for the fetching to finish.
		while (fetching)
		{
			CUtil.sleepMillis(250);
		}

		// If the column index is out of range...
		if (colRef >= columnCount)
		{
			return -1;
		}
		
		for (int row = startIndex; row < rowCount.get(); row++)
		{
			if (CUtil.StringToDouble(cellValues[colRef][row]) == value)
			{
				return row;
			}
		}
		
		// Nothing found.
		return -1;
	}
	
	boolean setSelectedRow(final int rowIndex, final boolean notify2, boolean fireEvent)
	{
		// Highlight it on the ListView.
		if (notify2)
		{
			rowList.setSelection(rowIndex);
		}
		
		final int curRow = selectedRow;
		selectedRow = rowIndex;
		
		if (notify2)
		{
			GridAdapter adapter = (GridAdapter)rowList.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		
		if (rowIndex == -1)
		{
			// Reset the local variables.
			updateVariables();
		}
		else
		{
			if (rowIndex >= rowCount.get())
			{
				// Do not allow to set it higher than the rowCount.
				// Reset the underlying value.
				selectedRow = -1;
				
				// Reset the local variables.
				updateVariables();
			}
			else
			{
				updateRowVariables(rowIndex);
				if (notify2)
				{
					rowList.setSelection(rowIndex);
				}
			}
		}
		
		// Fire the change event if the row changed.
		if (fireEvent && curRow != selectedRow)
		{
			// Check if the Change event is allowed.
			if (X6)
			{
				(new CommandSender(new Handler(), form)).runActionAsync(form.formId, index, "X6");
			}
		}
		
		return true;
	}

	boolean setCellColors(int startRowRef, int endRowRef, boolean setForeColor, int foreColor, boolean setBackColor, int backColor, boolean add)
	{
		if (!cellStylesEnabled)
		{
			// Nothing to do.
			return false;
		}
		
		// Set the cellColors and cellColorSet arrays.
		// They're sized columnCount by capacity.

		int rc2 = getRowCount();
		
		// If startRowRef is beyound what we have...
		if (startRowRef >= rc2)
		{
			// Abort with failure.
			return false;
		}
		
		// If endRowRef is beyound what we have...
		if (endRowRef >= columnCount)
		{
			// Abort with failure.
			return false;
		}
		
		int mt;
		
		// If startRowRef is negative...
		if (startRowRef < 0)
		{
			// mt is the max row index.
			mt = rc2 - 1;
			// Update.
			startRowRef = 0;
		}
		else
		{
			mt = startRowRef;
		}
		
		int c2;
		
		// If endRowRef is negative...
		if (endRowRef < 0)
		{
			// c2 is the max column index.
			c2 = columnCount - 1;
			// Update.
			endRowRef = 0;
		}
		else
		{
			c2 = endRowRef;
		}	
		
		// If they want to change the row foreColor...
		if (setForeColor)
		{
			// If the foreColor was not set...
			if (cellColorSet[endRowRef] == null)
			{
				// Init colors for all the columns of each row.
				for (int col = 0; col < columnCount; col++)
				{
					// Allocate the color and colorSet arrays for this column.
					cellColors[col] = new int[capacity];
					cellColorSet[col] = new boolean[capacity];
					
					for (int row = 0; row < rc2; row++)
					{
						// Mark it as not set.
						cellColorSet[col][row] = false;
					}
				}
			}

			for (int col2 = endRowRef; col2 <= c2; col2++)
			{
				for (int row2 = startRowRef; row2 <= mt; row2++)
				{
					// Update the colors for the range.
					cellColors[col2][row2] = foreColor;
					cellColorSet[col2][row2] = true;
				}
			}
		}
		
		// If the backColor is being set...
		if (setBackColor)
		{
			// If the backColor was not set...
			if (cellBackSet[endRowRef] == null)
			{
				// Init colors for all the columns of each row.
				for (int col = 0; col < columnCount; col++)
				{
					// Allocate the color and colorSet arrays for this column.
					cellBackColors[col] = new int[capacity];
					cellBackSet[col] = new boolean[capacity];
					
					for (int row = 0; row < rc2; row++)
					{
						// Mark it as not set.
						cellBackSet[col][row] = false;
					}
				}
			}
			
			for (int col3 = endRowRef; col3 <= c2; col3++)
			{
				for (int k = startRowRef; k <= mt; k++)
				{
					// Update the colors for the range.
					cellBackColors[col3][k] = backColor;
					cellBackSet[col3][k] = true;
				}
			}
		}
		
		if (add)
		{
	    	CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
	    	{
	    		@Override
	    		public void refresh()
	    		{
	    			// Update the ListView.
		    		GridAdapter adapter = (GridAdapter)rowList.getAdapter();
		    		if (adapter != null)
		    		{
		    			adapter.notifyDataSetChanged();
		    		}
	    		}
	    	});
		}
		
		return true;
	}
	
	boolean getCellColors(int startRowRef, int endRowRef, IntHolder foreColor1, IntHolder backColor1)
	{
		// Return color info for now on a single cell.
		
		if (!cellStylesEnabled)
		{
			// Nothing to do.
			return false;
		}
		
		// If startRowRef is beyond what we have...
		if (startRowRef >= getRowCount())
		{
			// Abort with failure.
			return false;
		}
		
		// If endRowRef is beyond what we have...
		if (endRowRef >= columnCount)
		{
			// Abort with failure.
			return false;
		}
		
		// If startRowRef is negative...
		if (startRowRef < 0)
		{
			// Abort with failure.
			return false;
		}

		// If endRowRef is negative...
		if (endRowRef < 0)
		{
			// Abort with failure.
			return false;
		}	
		
		if (foreColor1 != null)
		{
			// If the foreColor is not set...
			if (cellColorSet[endRowRef] == null)
			{
				// If it's an odd row, use the default odd row color.
				if (startRowRef % 2 != 0)
				{
					// Odd. Return oddRowColor.
					foreColor1.value = oddRowColor;
				}
				else
				{
					// Even. Return evenRowColor.
					foreColor1.value = evenRowColor;
				}
			}
			else
			{
				// Check if the foreColor is set for this column by this row.
				if (cellColorSet[endRowRef][startRowRef])
				{
					// Yes. Use it.
					foreColor1.value = cellColors[endRowRef][startRowRef];
				}
				else
				{
					// If it's an odd row, use the default odd row color.
					if (startRowRef % 2 != 0)
					{
						// Odd. Return oddRowColor.
						foreColor1.value = oddRowColor;
					}
					else
					{
						// Even. Return evenRowColor.
						foreColor1.value = evenRowColor;
					}
				}
			}
		}
		
		if (backColor1 != null)
		{
			// If the backColor is not set...
			if (cellBackSet[endRowRef] == null)
			{
				// Return the table's forecolor.
				backColor1.value = CUtil.parseArgbColor(foreColor);
			}
			else
			{
				// Check if the backColor is set for this column by this row.
				if (cellBackSet[endRowRef][startRowRef])
				{
					// Yes. Use it.
					backColor1.value = cellBackColors[endRowRef][startRowRef];
				}
				else
				{
					// Return the table's forecolor.
					backColor1.value = CUtil.parseArgbColor(foreColor);
				}
			}
		}
		
		return true;
	}
	
	String formatCell(int row, int col, String s)
	{
		// If it's the blank row...
		if (row == sumRowIndex)
		{
			// No need to format it.
			return s;
		}
		else if (row == countRowIndex)
		{
			// If it's not a aggregate...
			if (aggregateKinds[col] <= 1 || aggregateKinds[col] == 7)
			{
				// No need to format it.
				return s;
			}
			
			// Otherwise continue to apply the format as a number.
		}
		
		// Check for truncation.
		if (columnTypes[col] == 1)
		{
			if (truncateLengths[col] >= 0)
			{
				s = CUtil.leftSubstring(s, truncateLengths[col]);
			}
		}
		else if (columnTypes[col] == 2)
		{
			// Apply the number formatting for the fields with decimal digits defined (this might include zero).
			if (decimalPlaces[col] >= 0)
			{
				s = CUtil.formatDecimal(CUtil.StringToDouble(s), 12, decimalPlaces[col], useRounding[col]);
			}

			// Check if we have to include the positive/negative sign.
			double aw = CUtil.StringToDouble(s);

			if (signModes[col] == 2)
			{
				// Check if it's a positive.
				if (aw > 0)
				{
					s = "+" + s;
				}
			}
			else if (signModes[col] == 3)
			{
				// Check if it's a negative.
				if (aw < 0)
				{
					// Remove the first char from the string.
					s = CUtil.substringFrom(s, 1);
				}
			}

			// Check if we need to add the group separator.
			if (!groupSeparators[col].equals(""))
			{
				int wa3;

				String left, right;
				String sign = "";

				// First separate the sign of the number, so the separation goes with the numeric part.
				if (s.startsWith("-") || s.startsWith("+"))
				{
					sign = CUtil.leftSubstring(s, 1);
					s = CUtil.substringFrom(s, 1);
				}

				// Find the decimal separator.
				wa3 = s.indexOf('.');

				if (wa3 < 0)
				{
					// No separator. Right side must be empty.
					left = s;
					right = "";
				}
				else
				{
					// We have a separator.
					left = CUtil.fieldAtChar(s, 0, '.');
					right = CUtil.fieldAtChar(s, 1, '.');
				}

				// s2 is the string that will hold the parts of the number.
				String s2 = "";

				// Insert the group separators from the right side to the left.
				while (!left.equals(""))
				{
					if (s2.equals(""))
					{
						// It's the first run.
						s2 = CUtil.rightSubstring(left, 3);
					}
					else
					{
						s2 = CUtil.rightSubstring(left, 3) + groupSeparators[col] + s2;
					}
					left = CUtil.leftSubstring(left, left.length() - 3);
				}
				
				// If there's no decimal part...
				if (right.equals(""))
				{
					// Restore the sign.
					s2 = sign + s2;
					s = s2;
				}
				else
				{
					// Add the sign, the separator and the decimal places.
					s = sign + s2 + separators[col] + right;
				}
			}
			else
			{
				// Without grouping, only the decimal point is changed to the configured separator.
				s = s.replace(".", separators[col]);
			}
		}
		else if (columnTypes[col] == 3)
		{
			if (!formatMasks[col].equals(""))
			{
				// Convert from the stored format to the default string representation.
				s = CUtil.parseDateByPattern(s, formatMasks[col]);	
			}
			
			if (!prefixTexts[col].equals(""))
			{
				s = CUtil.formatDateByPattern(s, prefixTexts[col]);
			}
		}
		else if (columnTypes[col] == 4)
		{
			if (!formatMasks[col].equals(""))
			{
				// Convert from the stored format to the default string representation.
				s = CUtil.parseTimeByPattern(s, formatMasks[col]);	
			}
			
			if (!prefixTexts[col].equals(""))
			{
				s = CUtil.formatDateTimeByPattern(s, prefixTexts[col]);
			}
		}
		else if (columnTypes[col] == 8)
		{
			if (!formatMasks[col].equals(""))
			{
				// Convert from the stored format to the default string representation.
				s = CUtil.parseDateTimeByPattern(s, formatMasks[col]);	
			}
			
			if (!prefixTexts[col].equals(""))
			{
				s = CUtil.formatDateTimeByPattern(s, prefixTexts[col]);
			}
		}

		if (!appendTexts[col].equals(""))
		{
			s = s + appendTexts[col];
		}
		
		// Return the formatted value.
		return s;
	}
	
	void updateRowVariables(int rowReference)
	{
		// Update the local variable (for the project) for each
		// column on the given row.
		
		for (int k = 0; k < columnCount; k++)
		{
			boolean executar = false;

			if (globalVarIds[k] >= 0 && globalVarIds[k] < 1000)
			{
				// Yes. We're interested on it.
				executar = true;
			}
			if (formVarIds[k] >= 0 && formVarIds[k] < 100)
			{
				// Yes. We're interested on it.
				executar = true;
			}

			if (executar)
			{
				// Recover the value from the specified row/column and set it on the variable.

				String value = "";
				
				// Recover from the buffer.
				if (rowReference >= 0)
				{
					value = cellValues[k][rowReference];

					// Use an empty value if the cell was never set.
					if (value == null)
					{
						value = "";
					}
				}
				
				// Apply the formatting.
				if (columnTypes[k] == 3)
				{
					if (!formatMasks[k].equals(""))
					{
						value = CUtil.formatDateByPattern(value, formatMasks[k]);	
					}
				}
				else if (columnTypes[k] == 4)
				{
					if (!formatMasks[k].equals(""))
					{
						value = CUtil.formatDateTimeByPattern(value, formatMasks[k]);	
					}
				}
				else if (columnTypes[k] == 8)
				{
					if (!formatMasks[k].equals(""))
					{
						value = CUtil.formatDateTimeByPattern(value, formatMasks[k]);	
					}
				}

				if (globalVarIds[k] >= 0 && globalVarIds[k] < 1000)
				{
					CDadosCarregados.setVariable(null, null, globalVarIds[k], value, true, (columnTypes[k] != 2), form.tablePrefix);
				}
				
				if (formVarIds[k] >= 0 && formVarIds[k] < 100)
				{
					CDadosCarregados.setVariable(form, null, formVarIds[k], value, true, (columnTypes[k] != 2), form.tablePrefix);
				}
			}
		}
	}
	
	// Measurement mode:
	// Auto: -1
	// Header: -2
	void measureColumn(int columnIndex2, int mode)
	{
		// Mark the column width as set at runtime.
		sourceColumns[columnIndex2] = -1;
		
		// Measure the column specified.
		if (mode >= 0)
		{
			// Set it directly.
			columnWidths[columnIndex2] = form.toPixels(mode, 1);
		}
		else
		{
			// Recover the ListView Adapter.
			GridAdapter adapter = (GridAdapter)rowList.getAdapter();
			
			// Measure the widest value of the column.
			TextView temporaryText = new TextView(form);
			temporaryText.setSingleLine(true);
			
			temporaryText.setTypeface(typeface, typefaceStyle);
			temporaryText.setTextSize(CDadosCarregados.bufferOffset, form.scaleFontSize(position[form.orientation]));
			
			int ax = 0;
	
			double charWidth = buttonHeight;
			// Text padding uses 0.6 times the header button height, so it follows the header font
			// size.
			int padding = (int) (charWidth * 0.6);
			
			int comprimento;
			
			for (int i = 0; i < rowCount.get(); i++)
			{
				comprimento = 0;
				try
				{
					comprimento = (int) temporaryText.getPaint().measureText(formatCell(i, columnIndex2, cellValues[columnIndex2][i])) + padding;
				}
				catch (Exception ex)
				{					
				}
				
				ax = Math.max(ax, comprimento);
			}

			// If need be, measure the header.
			if (mode == -2)
			{
				comprimento = 0;
				try
				{
					comprimento = (int) temporaryText.getPaint().measureText(headerTexts[columnIndex2]) + padding;
				}
				catch (Exception ex)
				{
				}

				ax = Math.max(ax, comprimento);
			}

			// Set the width.
			columnWidths[columnIndex2] = ax;
			
			// Adjust the last column width to try to use all space visible by the ListView.
			if (columnIndex2 == columnCount - 1)
			{
				int total = 0;
				
				// Compute the total width in use by the other columns.
				for (int s = 0; s < columnCount - 1; s++)
				{
					total += columnWidths[s] * columnVisible[s];
				}
				
				int availableWidth = container3.getLayoutParams().width;

				// Compare with the total width returned by the list.
				if (total + columnWidths[columnIndex2] * columnVisible[columnIndex2] < availableWidth)
				{
					// Expand the last visible column to fill the list.
					columnWidths[columnIndex2] = availableWidth - total;
				}
			}
		}
	}

	void setColumnVisible(int index, boolean vis)
	{
		if (vis)
		{
			columnVisible[index] = 1;
		}
		else
		{
			columnVisible[index] = 0;
		}
		
		// Re-layout the columns.
		relayoutColumns();
	}
	
	void relayoutColumns()
	{
		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
    	{
    		@Override
    		public void refresh()
    		{
    			// Reset the total width.
    			totalWidth = 0;

    			for (int i = 0; i < columnCount; i++)
    			{
    				// If this column keeps its designed width...
    				if (sourceColumns[i] >= 0)
    				{
    					// If we're in scan mode...
    					if (form.orientation != 0 && (CDadosCarregados.scanMode == 1 || CDadosCarregados.scanMode == 2))
    					{
    						// Set its width to the scan width.
    						columnWidths[i] = form.toPixels(form.convertX(sourceColumns[i]), 1);
    					}
    					else
    					{
    						// Set its width to the non-scan width.
    						columnWidths[i] = form.toPixels(sourceColumns[i], 1);
    					}
    				}

    			}

    			int width = 0;

    			for (int n = 0; n < columnCount; n++)
    			{
    				// Add the width of the column if it's visible. Ignore any hidden.
    				totalWidth += columnWidths[displayOrder[n]] * columnVisible[displayOrder[n]];

    				if (styleFlagEnabled)
    				{
    					// Adjust header buttons to match the new column widths.
    					headerButtons[displayOrder[n]].setLayoutParams(new AbsoluteLayout.LayoutParams(columnWidths[displayOrder[n]] * columnVisible[displayOrder[n]], buttonHeight, width, 0));						
    					width += columnWidths[displayOrder[n]] * columnVisible[displayOrder[n]];
    				}
    			}

    			try
    			{
    				((AbsoluteLayout.LayoutParams)rowList.getLayoutParams()).width = totalWidth;
    			}
    			catch (Exception ex)
    			{
    			}

    			if (rowCount.get() > 0 && rowList != null)
    			{
    				GridAdapter adapter = (GridAdapter)rowList.getAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    			
    			// Check if the columns fit the visible width.
    			updateOverflowFlag();
    		}
    	});
	}
	
	void relayoutColumnsLater()
	{
		CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
    	{
    		@Override
    		public void refresh()
    		{
    			int width = 0;
    			
    			if (styleFlagEnabled)
    			{
    				for (int n = 0; n < columnCount; n++)
    				{
    					// Adjust header buttons to match the new column widths.
    					headerButtons[displayOrder[n]].setLayoutParams(new AbsoluteLayout.LayoutParams(Math.max(columnWidths[displayOrder[n]] * columnVisible[displayOrder[n]] - 1, 0), buttonHeight, width, 0));
    					width += columnWidths[displayOrder[n]] * columnVisible[displayOrder[n]];
    				}
    			}
    			
    			if (rowCount.get() > 0 && rowList != null)
    			{
    				GridAdapter adapter = (GridAdapter)rowList.getAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	});		
	}
	
	void updateOverflowFlag()
	{
		double layoutWidth = form.toPixels(bounds[form.orientation].getWidth(), 1);

		// overflowing is true when the columns fit within 1% over the layout width, which allows
		// for rounding in scaling.
		overflowing = (totalWidth <= (int)((layoutWidth * 1.01)));
	}
	
	public void setHighlightRow(int row)
	{
		highlightRow = row;
		
		// Refresh the TouchListView.
		GridAdapter adapter = (GridAdapter)rowList.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView()
	{
		return container3;
	}

	@Override
	public void invalidate()
	{
		if (container3 != null)
		{
			// Refresh the font and apply the current bounds.
			refresh();
	        AbsoluteLayout.LayoutParams l;
	        final int cs2 = form.orientation;
	        l = new AbsoluteLayout.LayoutParams(
		      		form.toPixels(bounds[cs2].getWidth(), 1),
		      		form.toPixels(bounds[cs2].getHeight(), 2),
		      		form.toPixels(bounds[cs2].getLeft(), 1),
					form.toPixels(bounds[cs2].getTop(), 2));
			container3.setLayoutParams(l);
			l = new AbsoluteLayout.LayoutParams(
		      		form.toPixels(bounds[cs2].getWidth(), 1),
		      		form.toPixels(bounds[cs2].getHeight(), 2),					
		      		0,
		      		0);
			contentView.setLayoutParams(l);
			
			// Vamos redimensionar todas as colunas para o tamanho adequado.
			relayoutColumns();
		}

		// Check if the columns fit the visible width.
		updateOverflowFlag();
		
		if (rowList != null)
		{
			if (styleFlagEnabled)
			{
				rowList.getLayoutParams().height = form.toPixels(bounds[form.orientation].getHeight(), 2) - buttonHeight;
				((AbsoluteLayout)rowList.getParent()).getLayoutParams().height = form.toPixels(bounds[form.orientation].getHeight(), 2);
			}
			else
			{
				rowList.getLayoutParams().height = form.toPixels(bounds[form.orientation].getHeight(), 2);
			}
		}
	}

	@Override
	public void setHeight(int value)
	{
		// Check if in scan mode.
		if (form.orientation == 1)
		{
			if (CDadosCarregados.scanMode == 2)
			{
				// Set X to be the PhX value.
				value = form.convertX(value);
			}
		}
		
		bounds[form.orientation].setLeft(value);
        if (container3 != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container3.getLayoutParams();
            params.x = form.toPixels(value, 1);

            container3.setLayoutParams(params);
        }
	}

	@Override
	public void setAlign(int value)
	{
		// Check if in scan mode.
		if (form.orientation == 1)
		{
			if (CDadosCarregados.scanMode == 2)
			{
				// Set Y to be the PhY value.
				value = form.convertY(value);
			}
		}
		
		bounds[form.orientation].setTop(value);
        if (container3 != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container3.getLayoutParams();
            params.y = form.toPixels(value, 2);

            container3.setLayoutParams(params);
        }
	}

	@Override
	public void setX(int value)
	{
		// Check if in scan mode.
		if (form.orientation == 1)
		{
			if (CDadosCarregados.scanMode == 2)
			{
				// Set X to be the PhX value.
				value = form.convertX(value);
			}
		}
		
		// This setter changes the width, and the scroll view is resized with the container.
		bounds[form.orientation].setWidth(value);
        if (container3 != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container3.getLayoutParams();
            params.width = form.toPixels(value, 1);

            container3.setLayoutParams(params);
            
            params = (AbsoluteLayout.LayoutParams)contentView.getLayoutParams();
            params.width = form.toPixels(value, 1);
           
            contentView.setLayoutParams(params);
        }
	}

	@Override
	public void setY(int value)
	{
		// Check if in scan mode.
		if (form.orientation == 1)
		{
			if (CDadosCarregados.scanMode == 2)
			{
				// Set Y to be the PhY value.
				value = form.convertY(value);
			}
		}
		
		// This setter changes the height; the list keeps the space below the header buttons when
		// the header is shown.
		bounds[form.orientation].setHeight(value);
        if (container3 != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)container3.getLayoutParams();
            params.height = form.toPixels(value, 2);

            container3.setLayoutParams(params);
            
            // Also adjust the scroller, so it keeps the height as a fixed value.
            params = (AbsoluteLayout.LayoutParams)contentView.getLayoutParams();
            params.height = form.toPixels(value, 2);
            contentView.setLayoutParams(params);
        }
        
        if (styleFlagEnabled)
        {
        	if (headerLayout != null)
        	{
        		headerLayout.getLayoutParams().height = form.toPixels(value, 2);
        	}
        }
        
        if (rowList != null)
        {
        	if (styleFlagEnabled)
        	{
        		rowList.getLayoutParams().height = form.toPixels(value, 2) - buttonHeight;
        	}
        	else
        	{
        		rowList.getLayoutParams().height = form.toPixels(value, 2);
        	}
        }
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
	public void setValue(String text)
	{
		suffix = text;
	}

	@Override
	public String getValue()
	{
		return suffix;
	}

	@Override
	public void setCaption(String text)
	{
		prefix = text;
	}

	@Override
	public String getName()
	{
		return prefix;
	}
	
	public void setViewId(int id)
	{
		maxLength = id;
		container3.setId(id);
	}
}
