/*
 * Runs a drop-down selection control on a form. It builds or adopts a LockableSpinner, places it
 * from per-orientation bounds, and fills its entries from one of three places: a local answers
 * table, an external database query, or the matching combo of a parent grid. Entries live in the
 * parallel labels and values arrays, of which itemCount are real; spinner position itemCount
 * stands for "no selection", tracked together with noSelection and selectedIndex. Selection
 * changes flow through notifyChange into project variables and, when setFormat enables them, into
 * asynchronous X2, X3 and X6 actions sent through CommandSender. isChecked saves the current value
 * into suffix and detaches the spinner, and a later addToLayout restores it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import pt.soldenix.SmartScan.R;

public class ComboField extends ControlItem {
    /**
     * Font style bits rebuilt by refresh from the labelWidth code; BOLD and ITALIC can both be set
     * at once.
     */
    int styleFlags;

    /**
     * Typeface rebuilt by refresh from label and labelWidth.
     */
    Typeface typeface;

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    public ComboField()
    {
        offset	= 6;
        type	= 0;

        // One Bounds per orientation. Every geometry getter and setter indexes this array by
        // form.orientation, so that value must stay 0 or 1.
        bounds			= new Bounds[2];
        bounds[0]		= new Bounds();
        bounds[1]		= new Bounds();
        tag	= "";
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public boolean addToLayout
    (

        AbsoluteLayout	layout,
        int				viewId,
        Context 		c,
        View            v

    )
    {
        // A null view means the control is being created here; otherwise the passed view is reused
        // as the spinner and only its layout params are rewritten below.
        if ( v == null )
        {
            spinner	= new LockableSpinner( form, c );
            spinner.setPadding(5, 0, 33, 0);
        }
        else
            spinner	= (LockableSpinner)v;

        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);

        // Reapplies every stored property, because setters called while detached only record their
        // values. setText2 receives foreColor and setForeColor receives backColor, and each writes
        // back into that same field, so both stored colors stay unchanged.
        setVisible( visible );
        setText2( foreColor );
        setForeColor( backColor );

        setWidth2( labelHeight );
        setChecked2( this.editable );

        refresh();

        // Runs after setForeColor and applies the color filter again itself, because it may
        // replace the background drawable the filter was set on.
        setStyle( style );

        // An adapter built while no spinner was attached, by queryItems or loadItemsFromParent, is
        // attached here.
        if ( this.adapter != null )
        {
            spinner.setAdapter( adapter );
            adapter.notifyDataSetChanged();
        }

        // Restores the value kept in suffix. It comes after the adapter so that both the label
        // search and the placeholder selection at itemCount act on the loaded entries.
        setValue( suffix );

        if ( v == null )
        {
            // setViewId dereferences spinner, so it must run after spinner is assigned above.
            setViewId( viewId );

            // Bounds are in form units and toPixels converts them, with 1 passed for widths and x
            // positions and 2 for heights and y positions.
            layout.addView( spinner, viewId,

                new AbsoluteLayout.LayoutParams
                (
                    form.toPixels( bounds[ form.orientation ].getWidth(),  1 ),
                    form.toPixels( bounds[ form.orientation ].getHeight(), 2 ),
                    form.toPixels( bounds[ form.orientation ].getX(),      1 ),
                    form.toPixels( bounds[ form.orientation ].getY(),      2 )
                )
            );
        }
        else
        {
            // A reused view must already carry AbsoluteLayout.LayoutParams, otherwise this cast
            // throws.
            AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();

            lp.x		= form.toPixels( bounds[ form.orientation ].getX(),		1 );
            lp.y		= form.toPixels( bounds[ form.orientation ].getY(),		2 );
            lp.width	= form.toPixels( bounds[ form.orientation ].getWidth(),	1 );
            lp.height	= form.toPixels( bounds[ form.orientation ].getHeight(),	2 );

            spinner.setLayoutParams( lp );
        }

        spinner.setOnTouchListener( new View.OnTouchListener()

            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // A read-only combo keeps its value: the touch never opens it.
                    if ( readOnly )
                        return true;

                    // Any exception from the form or the click is swallowed, and the event still
                    // falls through as unhandled.
                    try
                    {
                        // Once the form is finished, touches pass through without forcing a click.
                        if ( form.finished )
                            return false;

                        // The click is fired on release. Returning false still lets the spinner
                        // process the event itself.
                        if ( event.getAction() == MotionEvent.ACTION_UP )
                            spinner.performClick();
                    }
                    catch( Exception e )
                    {
                    }

                    return false;
                }

            }

        );

        // The focus listener is installed only if at least one focus action is enabled; isChecked
        // removes it under the same condition.
        if
        (
            this.focusGainEnabled ||
            this.focusLossEnabled
        )
        {
            spinner.setOnFocusChangeListener( new View.OnFocusChangeListener()

                {

                @Override
                public void onFocusChange( View v, boolean hasFocus )
                {
                    // X2 is sent on focus gain and X3 on loss. Each goes through a fresh
                    // CommandSender with a new Handler on the listener's thread, for form.formId
                    // and this control's index.
                    if
                    (
                        hasFocus &&
                        focusGainEnabled
                    )
                        new CommandSender
                        (
                            new Handler(),
                            form

                        ).runActionAsync
                        (
                            form.formId,
                            index,
                            "X2"
                        );

                    if
                    (
                        !hasFocus &&
                        focusLossEnabled
                    )
                        new CommandSender
                        (
                            new Handler(),
                            form

                        ).runActionAsync
                        (
                            form.formId,
                            index,
                            "X3"
                        );
                }

                }

            );
        }

        spinner.setOnItemSelectedListener
        (
            new AdapterView.OnItemSelectedListener()

                {

                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                {
                    // Positions below itemCount are real entries. Position itemCount is the
                    // placeholder this class selects for no selection, and it is mapped to -1. A
                    // position above itemCount changes neither flag and is stored as given.
                    if ( position < itemCount )
                    {
                        noSelection = false;
                    }
                    else
                    if ( position == itemCount )
                    {
                        noSelection = true;
                        position = -1;		//select no selection
                    }

                    // Variables are updated on every callback, even when the index does not
                    // change.
                    notifyChange( true );

                    // X6 fires only when the stored index changes, for example from 2 to -1; a
                    // repeated callback for the same position sends nothing.
                    if ( selectedIndex != position )
                    {
                        selectedIndex = position;

                        if ( selectEnabled )
                            new CommandSender
                            (
                                new Handler(),
                                form

                            ).runActionAsync
                            (
                                form.formId,
                                index,
                                "X6"
                            );
                    }
                }

                @Override
                public void onNothingSelected( AdapterView<?> parent )
                {
                    // Clearing the spinner counts as no selection and follows the same rule: X6 is
                    // sent only if an entry was selected before.
                    noSelection = true;

                    notifyChange( true );

                    if ( selectedIndex != -1 )
                    {
                        selectedIndex = -1;

                        if ( selectEnabled )
                            new CommandSender
                            (
                                new Handler(),
                                form

                            ).runActionAsync
                            (
                                form.formId,
                                index,
                                "X6"
                            );
                    }
                }

                }

            );

        return true;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public boolean isChecked()
    {
        // Saves the current value in suffix before detaching so that addToLayout can restore it
        // with setValue. Clearing the listeners stops the released spinner from calling back into
        // this field. Always returns true.
        suffix = getValue();

        if ( spinner != null )
        {
            spinner.setOnTouchListener( null );

            if
            (
                this.focusGainEnabled ||
                this.focusLossEnabled
            )
                spinner.setOnFocusChangeListener(null);

            spinner.setOnItemSelectedListener( null );
        }

        // From here on, every spinner-dependent method works from stored fields only; getName
        // returns the cached prefix.
        spinner	= null;

        return true;
    }

    @Override
    public void setWidth2
    (
        int			width
    )
    {
        // Only stores the number; addToLayout passes labelHeight back in here.
        labelHeight	= width;
    }

    @Override
    public void setFormat
    (
        String		textStyle
    )
    {
        // All three events start off and are enabled only when named, so an empty string turns all
        // of them off. Before the first call they all default to on.
        focusGainEnabled	= false;
        focusLossEnabled	= false;
        selectEnabled		= false;

        // Tokens are split on CDadosCarregados.startMarker and compared case-insensitively.
        // Unknown tokens are ignored and repeats have no further effect.
        CMyToken token = new CMyToken(textStyle, CDadosCarregados.startMarker);

        while ( token.HasTokens() )
        {
            String sToken = token.GetNextToken();

            if ( sToken.equalsIgnoreCase("X2") )	// OnGetFocus
            {
                focusGainEnabled	= true;
            }
            else
            if ( sToken.equalsIgnoreCase("X3") )	// OnLosFocus
            {
                focusLossEnabled	= true;
            }
            else
            if ( sToken.equalsIgnoreCase("X6") )	// Selecionado
            {
                selectEnabled		= true;
            }
        }
    }

    @Override
    public void setChecked2
    (
        boolean		enabled
    )
    {
        // The flag is kept in editable so addToLayout can apply it to a spinner created later.
        if ( spinner != null )
            spinner.setEnabled( enabled );

        this.editable = enabled;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setStyle
    (
        ControlItem.BorderStyle 	style
    )
    {
        ControlItem.BorderStyle oldStyle;

        oldStyle = this.style;

        this.style = style;

        // Without a spinner only the style is stored; addToLayout calls setStyle again after
        // attaching.
        if ( spinner != null )
        {
            // The flat background is used only for BorderStyle.NONE while
            // CDadosCarregados.debugLog is set; every other case gets the normal background.
            if
            (
                this.style == BorderStyle.NONE &&
                CDadosCarregados.debugLog
            )
            {
                // The drawable is rebuilt only when switching variants. If flatBackgroundApplied
                // already matches the wanted variant, the cached stateBackground is reused and no
                // bitmaps are decoded again.
                if
                (
                    stateBackground == null ||
                    !flatBackgroundApplied
                )
                {
                    // StateListDrawable uses the first state set that matches, so the order
                    // matters. Pressed wins over selected, focused-while-disabled wins over plain
                    // disabled, and the wildcard added last catches every other state.
                    stateBackground = new StateListDrawable();

                    Resources	res = spinner.getResources();
                    Bitmap		bm;
                    NinePatch	np;

                    //NONE_PRESSED
                    bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_flat_pressed );
                    // Each image is a nine-patch resource; its chunk from getNinePatchChunk
                    // supplies the stretch areas for the drawable.
                    np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                    stateBackground.addState( new int[] { android.R.attr.state_pressed }, new NinePatchDrawable( res, np ) );

                    //NONE_SELECTED
                    bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_flat_selected );
                    np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                    stateBackground.addState( new int[] { android.R.attr.state_selected }, new NinePatchDrawable( res, np ) );

                    //NONE_FOCUSED
                    bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_flat_disabled_focused );
                    np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                    // A negated attribute id requires that state to be absent, so this entry
                    // matches focused and disabled together.
                    stateBackground.addState( new int[] { android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable( res, np ) );

                    //NONE_DISABLED
                    bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_flat_disabled );
                    np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                    stateBackground.addState( new int[] { -android.R.attr.state_enabled }, new NinePatchDrawable( res, np ) );

                    //NONE_DEFAULT
                    bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_flat_normal );
                    np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                    stateBackground.addState( StateSet.WILD_CARD, new NinePatchDrawable( res, np ) );

                    flatBackgroundApplied = true;
                }

            }
            else
            if
            (
                stateBackground == null ||
                flatBackgroundApplied
            )
            {
                // Same five states in the same order as the flat set, using the normal images.
                stateBackground = new StateListDrawable();

                Resources	res = spinner.getResources();
                Bitmap		bm;
                NinePatch	np;

                //NORMAL_PRESSED
                bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_pressed );
                np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                stateBackground.addState( new int[] { android.R.attr.state_pressed }, new NinePatchDrawable( res, np ) );

                //NORMAL_SELECTED
                bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_selected );
                np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                stateBackground.addState( new int[] { android.R.attr.state_selected }, new NinePatchDrawable( res, np ) );

                //NORMAL_FOCUSED
                bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_disabled_focused );
                np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                stateBackground.addState( new int[] { android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable( res, np ) );

                //NORMAL_DISABLED
                bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_disabled );
                np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                stateBackground.addState( new int[] { -android.R.attr.state_enabled }, new NinePatchDrawable( res, np ) );

                //NORMAL_DEFAULT
                bm					= BitmapFactory.decodeResource( res, R.drawable.my_btn_dropdown_normal );
                np					= new NinePatch( bm, bm.getNinePatchChunk(), null );
                stateBackground.addState( StateSet.WILD_CARD, new NinePatchDrawable( res, np ) );

                flatBackgroundApplied = false;
            }

            // setForeColor runs again so backColor's multiply filter lands on whichever drawable
            // is now installed.
            spinner.setBackgroundDrawable( stateBackground );

            setForeColor( this.backColor );
        }
    }

    @Override
    public void setText2
    (
        String		color
    )
    {
        // Only stores the color and asks the adapter, which was built with this field, to refresh
        // its rows. The spinner itself is not changed here.
        this.foreColor = color;

        if ( spinner != null )
        {
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setForeColor
    (
        String		color
    )
    {
        // The color is stored first so it survives a detach and is reapplied by addToLayout and
        // setStyle.
        this.backColor = color;

        // The tint is applied only while attached and only when CUtil.StringToInt gives a
        // non-negative number; otherwise the current tint stays. MULTIPLY tints the background
        // image with the parsed ARGB color instead of replacing it.
        if
        (
            spinner != null &&
            CUtil.StringToInt( color ) >= 0
        )
        {
            if ( spinner.getBackground() != null )
                spinner.getBackground().setColorFilter( CUtil.parseArgbColor( color ), PorterDuff.Mode.MULTIPLY );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void refresh()
    {
        // labelWidth holds a style code. Codes 1 and 5 give bold, 3 and 7 give italic, and 4 and 6
        // give both; any other value, such as 0 or 2, sets neither. For example, labelWidth 6
        // yields BOLD | ITALIC.
        styleFlags	= 0;

		if
        (
            labelWidth == 1 ||
            labelWidth == 4 ||
            labelWidth == 5 ||
            labelWidth == 6
        )
			styleFlags	|= Typeface.BOLD;

		if
        (
            labelWidth == 3 ||
            labelWidth == 4 ||
            labelWidth == 6 ||
            labelWidth == 7
        )
			styleFlags	|= Typeface.ITALIC;

		// The typeface is built from label and the same code; styleFlags is only recorded on the
		// field here.
		typeface	= CUtil.createTypeface( label, labelWidth );
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    void blinkLoop()
    {
        // Blanks the visible list by attaching a one-entry adapter that holds an empty string,
        // using Android's stock spinner layouts. It runs on form.uiHandler and leaves labels,
        // values and itemCount untouched. Callers use it before reloading and on every error
        // return.
        CUtil.runOnHandlerAndWait
        (
            true,
            form.uiHandler,

            new Refreshable() {

                @Override
                public void refresh()
                {
                    String[] arrayTemp            =	{ "" };

                    adapter = new ComboAdapter( ComboField.this, form, android.R.layout.simple_spinner_item, arrayTemp );

                    adapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );

                    if ( spinner != null )
                        spinner.setAdapter( adapter );
                }

            }

        );
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    boolean loadItemsFromParent()
    {
        // Copies entries from the combo with the same index in the record selected in the
        // container's last grid, instead of running a query. Returns false when there is no grid,
        // no selected record or no matching combo, so queryItems falls back to its own sources.
        RecordGridControl grid = container.lastGrid;

        if ( grid == null )
            return false;

        int row = grid.getSelectedIndex();

        // The grid's selected index is treated as 1-based: 0 or less means no record, and row 3
        // reads item 2.
        if ( row <= 0 )
            return false;

        ControlList recordItems = grid.getItem( row - 1 );

        if ( recordItems == null )
            return false;

        int count = recordItems.comboCount;

        ComboField[] items = recordItems.comboControls;

        for ( int i = 0; i < count; i++ )
        {
            if ( items[ i ].index == this.index )
            {
                // itemCount is zeroed while the arrays are replaced, so it never exceeds their
                // length during the copy.
                this.itemCount = 0;

                int count2 = items[ i ].itemCount;

                // New arrays are filled element by element, so the two combos share no array. With
                // zero entries, both arrays end up null.
                labels = null;
                values = null;

                if ( count2 > 0 )
                {
                    labels = new String[ count2 ];
                    values = new String[ count2 ];
                }

                for ( int j = 0; j < count2; j++ )
                {
                    values[ j ] = items[ i ].values[ j ];
                    labels[ j ] = items[ i ].labels[ j ];
                }

                this.itemCount = count2;

                // An empty source still counts as found: the list is blanked and true is returned,
                // so no query runs.
                if ( this.itemCount == 0 )
                    blinkLoop();
                else
                    CUtil.runOnHandlerAndWait
                    (
                        true,
                        form.uiHandler,

                        new Refreshable() {

                            @Override
                            public void refresh()
                            {
                                adapter = new ComboAdapter
                                (
                                    ComboField.this,
                                    form,
                                    R.layout.spinner_item,
                                    values
                                );

                                adapter.setDropDownViewResource( R.layout.spinner_item );

                                // A freshly loaded list starts with no selection. Position
                                // itemCount is selected without animation, and selectedIndex -1
                                // makes the first real pick fire X6.
                                noSelection		= true;
                                selectedIndex	= -1;

                                if ( spinner != null )
                                {
                                    spinner.setAdapter( adapter );
                                    spinner.setSelection( itemCount, false );
                                }
                            }

                        }

                    );

                return true;
            }
        }

        return false;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    String queryItems()
    {
        // Blanks the list and zeroes itemCount first, so a failed load leaves an empty combo.
        // Returns "" on success, or a message followed by the underlying error text.
        blinkLoop();

        itemCount	= 0;

        // When underlined is set and a matching parent combo is found, no query runs at all.
        if
        (
            underlined &&
            loadItemsFromParent()
        )
            return "";

        // Builds the evaluation context for the SQL expressions below. It holds an empty error
        // state, zero record and popup counters, and this table prefix's project variables as
        // filled by getTableVars.
        TempVars vars = new TempVars();

        CommandContext ctx = new CommandContext();

        ctx.index	= 0;
        ctx.code		= 0;
        ctx.text		= "";
        ctx.extra		= "";

        vars.errorState		= ctx;
        vars.recordCount	= new IntHolder( 0 );
        vars.popup			= new IntHolder( 0 );
        vars.subProjectPrefix	= this.form.tablePrefix;
        StringArrayHolder vs	= new StringArrayHolder( null );

        FlagHolder fs		= new FlagHolder( null );

        CDadosCarregados.getTableVars
        (
            this.form.tablePrefix,
            vs,
            fs
        );

        vars.variaveisProject			= vs.values;
        vars.variaveisStringProject		= fs.flags;

        int count		= 0;

        SqliteResultSet selItems = new SqliteResultSet( CDadosCarregados.mainDb );

        DatabaseConnection conn = new DatabaseConnection();

        ExpressionEvaluator eh = new ExpressionEvaluator( this.form );

        // Source modes 2 and 3 read this control's own answers from the MFPGR table under the
        // form's prefix, chosen by form id and control index and ordered by PGRPOS. count starts
        // as their row count.
        if
        (
            sourceMode == 2 ||
            sourceMode == 3
        )
		{
			if
            (
                !selItems.executeSql(
                    "Select PGRRSP, PGRSCR, PGRPOS "
                    + "From " + form.tablePrefix + "MFPGR "
                    + "Where PGRIDJ = " + form.formId
                    + " And PGRIDC = " + CUtil.intToString( this.index )
                + " Order By PGRPOS" )
            )
            {
                selItems.freeResults();
				blinkLoop();

                return "Error reading possible answers from the Data Base!\r\n"
                    + selItems.lastError;
            }

			count	= selItems.getRowCount();
		}

		// Data modes other than 2 and 3 use only these local answers. When count is 0 the arrays
		// are not replaced, but an itemCount of 0 keeps the old entries unused.
		if
        (
            dataMode != 2 &&
            dataMode != 3
        )
		{
			if
            (
                sourceMode == 2 ||
                sourceMode == 3
            )
			{
				if ( count > 0 )
				{
					labels	= new String[ count ];
					values	= new String[ count ];
				}

                readItems(
                    selItems,
                    new IntHolder( 0 )
                );
			}
		}
		else
		{
			// Data mode 2 loads connection settings by table prefix and tableName, and mode 3 by
			// childTable and parentTable. A failed load releases the local rows, blanks the list
			// and returns an error.
			if
            (
				(
                    dataMode == 2 &&
                    !conn.loadConfigByTable(
						form.tablePrefix,
                        "",
						tableName,
                        true
					)
				)
				||
				(
                    dataMode == 3 &&
                    !conn.loadConfigByTable(
						childTable,
						parentTable,
                        "",
                        true
					)
				)
			)
			{
                selItems.freeResults();
				blinkLoop();

				return "Error reading the tables from the Data Base!\r\n"
					+ conn.errorMessage;
			}

            String sql;

            boolean hideDescription;
            StringHolder ttd;
            String clause1;
            String clause2;

			if ( dataMode == 2 )
			{
				// An empty descriptionColumn selects only the value column, which then also serves
				// as the label.
				hideDescription = descriptionColumn.equals("");

                // With useAuthQuery, column and table names are wrapped in double quotes, as in
                // Select "CODE", "NAME" From <schemaPrefix>"ITEMS"; otherwise they are inserted
                // bare.
                if
                (
                    conn.useAuthQuery
                )
                {
                    if
                    (
                        hideDescription
                    )
                        sql = "Select \"" + valueColumn + "\"";
                    else
                        sql = "Select \"" + valueColumn + "\", \"" + descriptionColumn + "\"";
                }
                else
                if
                (
                    hideDescription
                )
                    sql = "Select " + valueColumn;
                else
                    sql = "Select " + valueColumn + ", " + descriptionColumn;

				if
                (
                    conn.useAuthQuery
                )
					sql += " From " + conn.schemaPrefix + "\"" + tableName + "\"";
				else
					sql += " From " + conn.schemaPrefix + tableName + "";

                // With noLogOn, a (nolock) hint is appended right after the table name, before any
                // Where or Order By.
                if ( conn.noLogOn )
                    sql += " (nolock)";

				ttd		= new StringHolder("");
				clause1	= "";
				clause2	= "";

				// Version "2.4" translates both clauses with translateSql. The ttd holder carries
				// the SQL so the translation can rewrite it, and its value is read back before the
				// clauses are appended.
				if
                (
                    queryVersion.equals( "2.4" )
                )
				{
					ttd.value = sql;

                    clause1 = eh.translateSql(
                        orderClause,
                        ttd,
                        conn.useAuthQuery,
                        conn.noLogOn,
                        conn.schemaPrefix,
						vars
                    );

                    clause2 = eh.translateSql(
                        filterClause,
                        ttd,
                        conn.useAuthQuery,
                        conn.noLogOn,
                        conn.schemaPrefix,
						vars
                    );

					sql		= ttd.value;

					if ( !clause2.equals("") )
					{
						clause2 = clause2.trim();

						// A filter that starts with ORDER BY or GROUP BY, written with one or two
						// spaces, is appended as written; anything else becomes a Where clause.
						// Example: "GROUP BY A" gives ...From T GROUP BY A, while "A = 1" gives
						// ...From T Where A = 1.
						if
                        (
                            CUtil.leftSubstring( clause2, 8 ).equalsIgnoreCase("ORDER BY") ||
                            CUtil.leftSubstring( clause2, 8 ).equalsIgnoreCase("GROUP BY") ||
                            CUtil.leftSubstring( clause2, 9 ).equalsIgnoreCase("ORDER  BY") ||
                            CUtil.leftSubstring( clause2, 9 ).equalsIgnoreCase("GROUP  BY")
                        )
							sql	+= " " + clause2;
						else
							sql	+= " Where " + clause2;
					}

					// The translated order clause always comes last, after any Where or appended
					// GROUP BY.
					if ( !clause1.equals("") )
						sql += " Order By " + clause1.trim();
				}
				else
				{
					// Other versions evaluate the filter with evaluateString, again reading the
					// possibly rewritten SQL back from ttd. An empty result adds no Where.
					if ( !filterClause.equals("") )
					{
						ttd.value = sql;

						clause1 = eh.evaluateString(
							filterClause,
							vars,
                            1,
                            1,
							ttd,
                            conn.useAuthQuery,
                            conn.noLogOn,
                            conn.schemaPrefix,
							null,
                            0,
							null,
                            0
						);

						sql = ttd.value;

						if ( !clause1.equals("") )
							sql += " Where " + clause1;
					}

					if ( !orderClause.equals("") )
					{
						// The order clause is evaluated without the SQL holder and with fixed
						// options (true, false, "") rather than the connection's own settings.
						clause1 = eh.evaluateString(
							orderClause,
							vars,
                            1,
                            1,
							null,
                            true,
                            false,
                            "",
							null,
                            0,
							null,
                            0
						);

						if ( !clause1.equals("") )
							sql += " Order By " + clause1;
					}
				}
			}
			else
			{
				// Data mode 3 takes the whole statement from sourceExpression and always reads the
				// label from the second column.
				hideDescription	= false;

				sql = eh.evaluateString(
					sourceExpression,
					vars,
                    1,
                    1,
					null,
                    true,
                    false,
                    "",
					null,
                    0,
					null,
                    0
				);
			}

			// On failure, both result sets are released and the connection is closed before the
			// list is blanked.
			if ( !conn.execute( sql ) )
			{
                selItems.freeResults();

				conn.close();

				blinkLoop();

				return "Error filling a combo box!\r\n"
					+ conn.errorMessage;
			}

			// count now totals local answers and query rows, and the arrays below are sized for
			// both.
			count += conn.getRowCount();

			if ( count > 0 )
			{
				labels	= new String[ count ];
				values	= new String[ count ];
			}

			IntHolder itemIndex	= new IntHolder( 0 );

			int position;

			// Source mode 2 places local answers first and query rows after them. Mode 3 writes
			// query rows from 0 and appends local answers. Other modes hold only query rows.
			// Example: 3 local and 5 query rows give count 8, with local rows at 0–2 in mode 2 and
			// at 5–7 in mode 3.
			if ( sourceMode == 2 )
			{
                readItems(
                    selItems,
                    itemIndex
                );

				position	= itemIndex.value;
			}
			else
				position	= 0;

			conn.moveFirst();

			while ( !conn.isEof() )
			{
				// Column 0 feeds values. Labels take column 1, or column 0 again when there is no
				// description column.
				values[ position ]	= conn.getColumn( 0 );

				if ( hideDescription )
					labels[ position ]	= conn.getColumn( 0 );
				else
					labels[ position ]	= conn.getColumn( 1 );

				++position;

                conn.moveNext();		// move to the next row
			}

			if ( sourceMode == 3 )
			{
				itemIndex.value	= position;

                readItems(
                    selItems,
                    itemIndex
                );
			}

			conn.close();
		}

		// itemCount is published only after the arrays are filled.
		itemCount		= count;

		// With no entries, the blank adapter set at the start stays attached.
		if ( itemCount > 0 )
		{
			CUtil.runOnHandlerAndWait
			(
				true,
				form.uiHandler,

				new Refreshable() {

					@Override
					public void refresh()
					{
						adapter = new ComboAdapter
						(
							ComboField.this,
							form,
							R.layout.spinner_item,
							values
						);

						adapter.setDropDownViewResource( R.layout.spinner_item );

						noSelection		= true;
						selectedIndex	= -1;

						if ( spinner != null )
						{
							spinner.setAdapter( adapter );
							spinner.setSelection( itemCount, false );
						}
					}

				}

			);
		}

        // The local result set is released on the success path too; on this path the connection
        // was already closed above.
        selItems.freeResults();

		return "";
	}

	void readItems
	(

        SqliteResultSet		selItems,
		IntHolder	itemCount

	)
	{
		// Copies every row from the first: column 1 goes into values and column 0 into labels,
		// starting at itemCount.value. On return the holder points at the next free slot. The
		// arrays must already have room for every row.
		selItems.moveFirst();

		while ( !selItems.isAtEnd() )
		{
			values[ itemCount.value ] = selItems.getString( 1 );
			labels[ itemCount.value ] = selItems.getString( 0 );

			itemCount.value = itemCount.value + 1;

			selItems.moveNext();
		}
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setCaption(
		String		caption
	)
    {
        // The caption is kept in prefix, which getName returns while no spinner is attached.
        prefix	= caption;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public String getName()
    {
        // While detached, the name cached by the last attached call, or set by setCaption, is
        // returned.
        if ( spinner == null )
            return prefix;

        IntHolder cur = new IntHolder( 0 );

        cur.value = getSelectedPosition();

        // A negative position or the no-selection flag clears the cached name and returns "".
        if
        (
            cur.value < 0 ||
            noSelection
        )
        {
            prefix	= "";
            return prefix;
        }

        if
        (
            itemCount == 0 ||
            values == null
        )
        {
            prefix	= "";
            return prefix;
        }

        // getName reads from values, while getValue and setValue use labels at the same position.
        prefix	= values[ cur.value ];
        return prefix;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setValue
	(
        String		value
    )
	{
        // The value is kept in suffix even when nothing matches, so addToLayout can apply it again
        // after entries load.
        suffix	= value;

        // Uses an exact, case-sensitive match against labels, and the first match wins. No match,
        // including a null value or an empty list, selects the no-selection placeholder.
        for ( int i = 0; i < itemCount; ++i )
		{
			if ( labels[ i ].equals( value ) )
			{
				selectPosition( i );
				return;
			}
		}

        selectPosition( -1 );
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    public void selectPreviousItem(int previous)
    {
        // previous is 1-based: 3 selects index 2 and 0 selects no entry. Values outside
        // 0..itemCount are ignored.
        if ( previous > itemCount )
            return;

        if ( previous < 0 )
            return;

        selectPosition( previous - 1 );
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public String getValue()
	{
        // The spinner is read on form.uiHandler only while a selection is flagged. Without a
        // spinner, sel stays -1.
        final IntHolder sel	= new IntHolder( -1 );

        if ( !noSelection )
               CUtil.runOnHandlerAndWait
               (
                       true,
                       form.uiHandler,

                       new Refreshable() {

                           @Override
                           public void refresh()
                           {
                               if ( spinner != null )
                                   sel.value = spinner.getSelectedItemPosition();
                           }

                       }

               );

        if
        (
            sel.value == -1 ||
            noSelection
        )
        {
            // With no selection, dataType 2 reports "0" and every other type reports "".
            if ( dataType == 2 )
                return "0";
            else
                return "";
        }

        if
        (
            itemCount == 0 ||
            labels == null
        )
        {
            return "";
        }

        // Returns the labels entry at the spinner's current position.
        return labels[ sel.value ];
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	void notifyChange
	(
        boolean		update
    )
	{
        // Pushes getValue into up to two project variables. minValue, when in 0..999, is set
        // without a form; maxValue, when in 0..99, is set with this form. An out-of-range number
        // such as -1 skips that variable. The flag passed is true unless dataType is 2, and each
        // getValue call may wait on the UI handler.
        if
        (
            minValue >= 0 &&
            minValue < 1000
        )
            CDadosCarregados.setVariable(
				null,
				null,
				minValue,
				getValue(),
                true,
				dataType != 2,
				form.tablePrefix
			);

        if
        (
            maxValue >= 0 &&
            maxValue < 100
        )
            CDadosCarregados.setVariable(
				form,
				null,
				maxValue,
				getValue(),
                true,
				dataType != 2,
				form.tablePrefix
			);

        return;
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	int getSelectedPosition()
	{
        // The flag answers first without touching the UI thread. Otherwise the spinner's position
        // is read on form.uiHandler, and a detached field reports -1.
        if ( noSelection )
            return -1;

        final IntHolder selected = new IntHolder( -1 );

        if ( spinner != null )
            CUtil.runOnHandlerAndWait
            (
                true,
                form.uiHandler,

                new Refreshable() {

                    @Override
                    public void refresh()
                    {
                        selected.value = spinner.getSelectedItemPosition();
                    }

                }

            );

        return selected.value;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    private void selectPosition(final int position)
    {
        // Runs on form.uiHandler. -1 moves the spinner to position itemCount, the no-selection
        // placeholder; any other value is selected directly. Neither move is animated.
        CUtil.runOnHandlerAndWait
        (
            true,
            form.uiHandler,

            new Refreshable() {

                @Override
                public void refresh()
                {
                    // The old flag is kept so the adapter is refreshed only when the field
                    // switches between having and not having a selection.
                    boolean noSel	= noSelection;

                    if ( position == -1 )
                    {
                        selectedIndex	= -1;

                        noSelection		= true;

                        if ( spinner != null )
                            spinner.setSelection( itemCount, false );
                    }
                    else
                    {
                        selectedIndex	= position;

                        noSelection		= false;

                        if ( spinner != null )
                            spinner.setSelection( position, false );
                    }

                    if
                    (
                        noSel != noSelection &&
                        spinner != null &&
                        adapter != null
                    )
                        adapter.notifyDataSetChanged();

                    // notifyChange runs on every call, whether or not the selection changed.
                    notifyChange( true );
                }

            }

        );
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setBordered(boolean visible)
    {
        // INVISIBLE hides the control but keeps its space in the layout. The container's focus
        // chain is relinked after every call, attached or not.
        if (spinner != null)
            spinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        container.linkFocusOrder();
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public View getView(){
        return spinner;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void invalidate(){
        if (spinner != null){
            // Recomputes the typeface, then replaces the layout params with new ones built from
            // the current orientation's bounds.
            refresh();

            int flag    = form.orientation;

            spinner.setLayoutParams
            (
                new AbsoluteLayout.LayoutParams
                (
                    form.toPixels( bounds[ flag ].getWidth(),	1),
                    form.toPixels( bounds[ flag ].getHeight(), 2),
                    form.toPixels( bounds[ flag ].getLeft(),	1),
                    form.toPixels( bounds[ flag ].getTop(),	2)
                )
            );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setHeight
    (
        int		left
    )
    {
        // In orientation 1 with scanMode 2, the number is converted with form.convertX before
        // storing. Only the current orientation's bounds receive it, as the left edge.
        if
        (
            form.orientation == 1 &&
            CDadosCarregados.scanMode == 2
        )
            left	= form.convertX( left );

        bounds[ form.orientation ].setLeft( left );

        if ( spinner != null )
        {
            AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();

            // Only the x position of the existing params changes; size and y stay as they were.
            lp.x	= form.toPixels( left, 1 );

            spinner.setLayoutParams( lp );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setAlign
    (
        int		top
    )
    {
        // Same pattern as setHeight, for the top edge, converted with convertY.
        if
        (
            form.orientation == 1 &&
            CDadosCarregados.scanMode == 2
        )
        {
            top = form.convertY( top );
        }

        bounds[ form.orientation ].setTop( top );

        if ( spinner != null )
        {
            AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();

            lp.y = form.toPixels( top, 2 );

            spinner.setLayoutParams( lp );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setX
    (
        int		width
    )
    {
        // Stores the number as the current orientation's width, converted with convertX under
        // orientation 1 and scanMode 2.
        if
        (
            form.orientation == 1 &&
            CDadosCarregados.scanMode == 2
        )
            width	= form.convertX(width);

        bounds[ form.orientation ].setWidth( width );

        if ( spinner != null )
        {
            AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();

            lp.width	= form.toPixels( width, 1 );

            spinner.setLayoutParams( lp );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    @Override
    public void setY
    (
        int		height
    )
    {
        // Stores the number as the current orientation's height, converted with convertY under the
        // same condition.
        if
        (
            form.orientation == 1 &&
            CDadosCarregados.scanMode == 2
        )
            height = form.convertY( height );

        bounds[ form.orientation ].setHeight( height );

        if ( spinner != null )
        {
            AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams)spinner.getLayoutParams();

            lp.height	= form.toPixels( height, 2 );

            spinner.setLayoutParams( lp );
        }
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	@Override
	public int getX()
	{
		// These getters return values for the current orientation in form units, not pixels.
		return bounds[ form.orientation ].getLeft();
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	@Override
	public int getY()
	{
		return bounds[ form.orientation ].getTop();
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	@Override
	public int getWidth()
	{
		return bounds[ form.orientation ].getWidth();
	}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	@Override
	public int getHeight()
	{
		return bounds[ form.orientation ].getHeight();
	}

    @Override
    public int getLength(){
        // Counts the loaded entries only; the placeholder position is not included.
        return itemCount;
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

	public void setViewId
	(
		int		viewId
	)
	{
		// The id is also stored in maxLength. spinner must already be set, or this throws.
		maxLength	= viewId;
        this.spinner.setId( viewId );
    }

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

    int itemCount		= 0;
    /**
     * Parallel arrays indexed by entry position. Only the first itemCount entries are meaningful,
     * and both are null after a parent copy with no entries.
     */
    String labels[];
    String values[];

    /**
     * Values 2 and 3 include local answers from MFPGR: 2 places them before query rows, 3 after.
     */
    int sourceMode		= 0;
    /**
     * 2 builds a query from tableName and its columns; 3 runs sourceExpression against the child
     * and parent table configuration.
     */
    int dataMode		= 0;
    String parentTable	= "";
    String childTable	= "";
    String descriptionColumn	= "";
    String valueColumn		= "";
    /**
     * "2.4" selects the translateSql path in queryItems; any other value uses evaluateString.
     */
    String queryVersion		= "";
    String filterClause		= "";
    String orderClause		= "";
    String tableName		= "";

    String sourceExpression			= "";

    /**
     * True while the spinner sits on the placeholder or nothing is chosen; getValue and
     * getSelectedPosition report no selection from this flag without reading the spinner.
     */
    boolean noSelection		= false;
    /**
     * Last index reported, with -1 for none; X6 fires only when this changes.
     */
    int selectedIndex		= -1;

    /**
     * All three events default to on until setFormat resets them from its token list.
     */
    boolean focusGainEnabled	= true;
    boolean focusLossEnabled	= true;
    boolean selectEnabled		= true;

    /**
     * Null while detached; addToLayout sets it and isChecked clears it.
     */
    public LockableSpinner spinner	= null;

    ComboAdapter adapter = null;

    /**
     * Cached background, rebuilt only when switching between the flat and normal variants.
     */
    StateListDrawable	stateBackground	= null;

    /**
     * True when stateBackground holds the flat images, false when it holds the normal ones.
     */
    boolean flatBackgroundApplied = false;

}
