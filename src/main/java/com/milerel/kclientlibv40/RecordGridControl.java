/*
 * Shows the rows of a database query as a scrolling grid, keeping one ControlList per row in the
 * items array and rendering them through a RecyclerGridAdapter on a horizontal or vertical grid
 * view chosen per screen orientation. executeQuery clears any previous rows and builds the SQL
 * from project table metadata (buildQueryClauses), filter and order expressions, or a custom
 * statement. It then opens queryConnection, and fillRecords copies each result row into a new
 * ControlList through createItem, announcing inserted ranges to the adapter in batches. Loading
 * can run on a background thread; the loading, cancelRequested and busy flags and the atomic
 * loadedCount and adapterCount are shared with callers, which poll these flags instead of locking.
 * Adapter changes are posted to form.uiHandler, and selection, insertion and removal keep
 * selectedIndex and items in step with loadedCount.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Several inherited fields are reused with other meanings here: maxLength holds the view id,
 * suffix the value, prefix the name, and backColor the background color text set through
 * setForeColor.
 */
public class RecordGridControl extends ControlItem { //Esta é a ListView

    /**
     * Format flags, all on by default; setFormat clears all four and turns on only those named in
     * its text. X6 runs page actions when the selection changes, and X20 runs them for each loaded
     * row and turns display mode 1 into mode 2.
     */
    boolean featureX1  = true;
    boolean featureX6  = true;
    boolean featureX18 = true;
    boolean featureX20 = true;

    /**
     * Each two-element array below is indexed by form.orientation, one entry per orientation.
     */
    int[] layoutKinds = new int[2]; //tipo de layout (2=grade horizontal, senão vertical)
    CellSize[] cellSizes = new CellSize[2];     //largura (vertical) ou altura (horizontal) da célula
    int[] columnCounts = new int[2];       //número de colunas (vertical) ou número de linhas (horizontal)
    /**
     * Orientation the view was last built or refreshed for; invalidate compares it with
     * form.orientation to detect a rotation.
     */
    int lastLayoutMode;

    /**
     * addToLayout recomputes this as ten times the column or row count, e.g. 3 columns give 30,
     * and passes it to setItemViewCacheSize.
     */
    int prefetchSize = 10;  //tamanho do cache de itens da grade

    String dbVersion="";    //versão do banco de dados
    String whereSql="";    //expressão de filtro
    String orderSql="";     //expressão de classificação

    /**
     * executeQuery returns without querying for 0 and 1, and buildQueryClauses prepares nothing
     * for 1.
     */
    int sourceType=0;      //origem dos dados (0 e 1=sem consulta, 2=tabelas do projeto, 3=SQL personalizado)
    String tableName="";   //nome da tabela a ser usada
    String tableOwner=""; //usuário da tabela
    String customSql="";    //expressão SQL personalizada a ser usada

    /**
     * Count of filled entries at the front of items; createItem raises it on whichever thread is
     * loading while UI callers read it. adapterCount is the number of rows the adapter has been
     * told about, changed only inside runnables posted to form.uiHandler, so it can lag behind
     * loadedCount until a batched notification runs.
     */
    AtomicInteger loadedCount = new AtomicInteger(0);
    AtomicInteger adapterCount = new AtomicInteger(0);

    /**
     * -1 means no selection; insertItem and removeItem shift it so it keeps pointing at the same
     * row.
     */
    int selectedIndex = -1;
    int anchorIndex   = -1;
    /**
     * Resolved background color; transparent when the color text parses to a negative number.
     */
    int backColor2;

    /**
     * Row controls, slotCount entries long; only the first loadedCount entries are rows. Set to
     * null before each query and when all rows are removed.
     */
    ControlList[] items            = null;
    int columnCount                = 0;  //número de colunas a serem carregadas
    int[] columnIds                = null;  //ID do controle de cada coluna
    /**
     * A positive width makes rows use setValueWithWidth for that column, otherwise
     * setControlValue.
     */
    int[] columnWidths             = null;
    int[] columnOrder              = null;  //número do campo (para sourceType = 3)

    /**
     * growItemArray enlarges it to twice its size plus 100 when createItem finds it full.
     */
    int slotCount;    //número de elementos disponíveis em items

    volatile boolean loading         = false; //carregando dados no thread
    volatile boolean cancelRequested = false; //cancelar o carregamento em andamento

    /**
     * Held while executeQuery runs; another caller polls in 100 ms steps until it clears. Every
     * return path of executeQuery resets it.
     */
    volatile boolean busy            = false;

    /**
     * Used by buildQueryClauses to load the table config and by executeQuery and fillRecords to
     * run the data query; fillRecords closes it when done.
     */
    DatabaseConnection queryConnection                 = null;
    /**
     * The clauses built by buildQueryClauses are reused while queryPrepared is true and
     * preparedVersion still equals CDadosCarregados.lastAnswer.
     */
    boolean queryPrepared = false;
    String  preparedVersion = "";

    /**
     * For local connections rows are fetched in pages of 200 with LIMIT and OFFSET; rowOffset is
     * the OFFSET of the current page.
     */
    int rowOffset = 0;
    /**
     * selectSql is the full statement without paging, pagedSql the same with LIMIT and OFFSET
     * added; the clause fields below are filled by buildQueryClauses.
     */
    String selectSql="";
    String whereClause="";
    String fromClause="";
    String selectList="";
    String pagedSql="";
    /**
     * Page size as text; fillRecords tests for the same 200 when deciding whether to fetch another
     * page.
     */
    String limitText = CUtil.intToString(200);

    public android.support.v7.widget.RecyclerView gridView = null;

    /**
     * Used for the border or the background of the selected row, depending on selectionStyle.
     */
    public int selectedColor = CUtil.parseArgbColor("041164204");
    /**
     * 2 draws a border overlay on the selected row, 3 paints its background; other values only
     * move the grid's own selected position.
     */
    public int selectionStyle = 1;

    /**
     * Created once and reused; selectIndex detaches it from the previous row before adding it to
     * the new one.
     */
    BorderedLayout selectionOverlay = null;


    /**
     * Filled by loadColumnDefinitions and passed to each new ControlList's loadPageControls, so
     * that method has to run before rows are created.
     */
    SqliteResultSet keyCursor   = null;
    SqliteResultSet valueCursor = null;

    /**
     * One Bounds and one CellSize per orientation; the grid view itself is created later by
     * addToLayout.
     */
    public RecordGridControl() {
        this.offset = 13;
        this.type   = 0;
        this.bounds = new Bounds[2];
        this.bounds[0] = new Bounds();
        this.bounds[1] = new Bounds();
        this.cellSizes[0] = new CellSize();
        this.cellSizes[1] = new CellSize();
        this.tag = "";
    }

    /**
     * Creates the grid view for the current orientation, or adopts the given control, configures
     * it and adds it to panel at the stored bounds. Layout kind 2 builds a horizontal
     * GridLayoutManager in which columnCounts gives the number of rows and cells have a fixed
     * height; any other kind builds a vertical one with a fixed column width.
     */
    @Override
    public boolean addToLayout(AbsoluteLayout panel, int newControlId, Context activity, View control) {
        // Recorded so that invalidate can detect a later orientation change.
        this.lastLayoutMode = form.orientation;
        this.prefetchSize = this.columnCounts[form.orientation] * 10;
        if (this.layoutKinds[form.orientation] == 2) {
            // A control that is passed in is reused as is and has to be of the class matching the
            // layout kind, or the cast below throws.
            if (control == null) {
                android.support.d.a.a.f fGridView = new android.support.d.a.a.f(activity);
                GridLayoutManager gridLayoutMgr = new GridLayoutManager(activity, this.columnCounts[form.orientation], GridLayoutManager.HORIZONTAL, false);
                fGridView.setLayoutManager(gridLayoutMgr);
                fGridView.setNumRows(this.columnCounts[form.orientation]);
                fGridView.setRowHeight(form.toPixels(this.cellSizes[form.orientation].height, 2));
                fGridView.a(false);

                // Same fixed-size, item cache and focus settings in both branches.
                fGridView.setHasFixedSize(true);
                fGridView.setSaveChildrenPolicy(1);
                fGridView.setItemViewCacheSize(prefetchSize);
                fGridView.setFocusSearchDisabled(true);
                fGridView.setFocusScrollStrategy(2);
                fGridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                this.gridView = fGridView;
            } else
                this.gridView = (android.support.d.a.a.f) control;
        } else {
            if (control == null) {
                android.support.d.a.a.p pListView = new android.support.d.a.a.p(activity);
                GridLayoutManager gridLayoutMgr = new GridLayoutManager(activity, this.columnCounts[form.orientation]);
                pListView.setLayoutManager(gridLayoutMgr);
                pListView.setNumColumns(this.columnCounts[form.orientation]);
                pListView.setColumnWidth(form.toPixels(this.cellSizes[form.orientation].width, 1));
                pListView.b(false);

                pListView.setHasFixedSize(true);
                pListView.setSaveChildrenPolicy(1);
                pListView.setItemViewCacheSize(prefetchSize);
                pListView.setFocusSearchDisabled(true);
                pListView.setFocusScrollStrategy(2);
                pListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                this.gridView = pListView;
            } else
                this.gridView = (android.support.d.a.a.p) control;
        }

        this.gridView.setFocusable(true);
        this.gridView.setFocusableInTouchMode(true);

        // Reapplies the stored color text so backColor2 is recomputed and written to the new view.
        this.setForeColor(this.backColor);
        this.setVisible(visible);
        // Also stores the id in maxLength, which invalidate uses to add the view back under the
        // same id.
        this.setControlId(newControlId);

        // Bounds are in form units; toPixels gets 1 for widths and x positions and 2 for heights
        // and y positions.
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(form.toPixels(this.bounds[form.orientation].getWidth(), 1), form.toPixels(this.bounds[form.orientation].getHeight(), 2), form.toPixels(this.bounds[form.orientation].getX(), 1), form.toPixels(this.bounds[form.orientation].getY(), 2));
        panel.addView(this.getView(), newControlId, layoutParams);

        return true;
    }

    /**
     * Drops the reference to the grid view and returns true; invalidate calls it before rebuilding
     * the view, and getView returns null until addToLayout runs again.
     */
    @Override
    public boolean isChecked() {
        gridView = null;
        return true;
    }

    /**
     * INVISIBLE hides the grid but keeps its space in the layout.
     */
    @Override
    public void setBordered(boolean visible) {
        if (gridView != null) gridView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void setText2(String text) {
        this.foreColor = text;
    }

    @Override
    public void setWidth2(int alignment) {
        this.labelHeight=alignment;

    }

    /**
     * Stores the color text in backColor and derives backColor2 from it; text that parses to a
     * negative number, such as -1, gives transparent. When the view exists its background is
     * updated and the adapter refreshes all rows; any exception there, for example from the
     * adapter cast, is ignored.
     */
    @Override
    public void setForeColor(String text) {
        this.backColor = text;
        if (CUtil.StringToInt(text) < 0)
            this.backColor2 = Color.TRANSPARENT;
        else
            this.backColor2 = CUtil.parseArgbColor(text);


        try {
            if (gridView != null) {
                gridView.setBackgroundColor(backColor2);
                RecyclerGridAdapter adapter = (RecyclerGridAdapter) gridView.getAdapter();
                if (adapter != null) adapter.refreshAll();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void setStyle(ControlItem.BorderStyle style) {
        this.style = style;
    }

    /**
     * Stores the flag in editable and enables or disables the grid. When disabled, a touch
     * intercept listener that returns true for every event is installed; enabling passes null,
     * removing it.
     */
    @Override
    public void setChecked2(boolean multiSelect) {

        this.editable = multiSelect;

        if (this.gridView != null) {
            if (this.layoutKinds[form.orientation] == 2) {
                android.support.d.a.a.f fGridView = (android.support.d.a.a.f) this.gridView;

                fGridView.setEnabled(multiSelect);

                //quando desativado, intercepta todos os toques
                fGridView.setOnTouchInterceptListener(!multiSelect ?
                        new android.support.d.a.a.a_2.c_2() {
                            @Override
                            public boolean a(MotionEvent e) {
                                return true;
                            }
                        } : null);
            } else {
                android.support.d.a.a.p pListView = (android.support.d.a.a.p) this.gridView;

                pListView.setEnabled(multiSelect);

                //quando desativado, intercepta todos os toques
                pListView.setOnTouchInterceptListener(!multiSelect ?
                        new android.support.d.a.a.a_2.c_2() {
                            @Override
                            public boolean a(MotionEvent event) {
                                return true;
                            }
                        } : null);
            }
        }
    }

    /**
     * Clears all four flags first, so an empty text leaves every feature off. Tokens split by
     * CDadosCarregados.startMarker switch on the matching flag case-insensitively and unknown
     * tokens are ignored; e.g. tokens X6 and x20 set only featureX6 and featureX20.
     */
    @Override
    public void setFormat(String text) {
        this.featureX6 = false;

        this.featureX18 = false;

        this.featureX20 = false;
        this.featureX1 = false;

        if (text.equals("")) return;

        CMyToken token = new CMyToken(text, CDadosCarregados.startMarker);
        while (token.HasTokens()) {
            String sfmt = token.GetNextToken();

            if (sfmt.equalsIgnoreCase("X1"))
                this.featureX1 = true;
            else if (sfmt.equalsIgnoreCase("X6"))
                this.featureX6 = true;
            else if (sfmt.equalsIgnoreCase("X18"))
                this.featureX18 = true;
            else if (sfmt.equalsIgnoreCase("X20"))
                this.featureX20 = true;
        }
    }

    /**
     * Null before addToLayout and right after isChecked.
     */
    @Override
    public View getView() {
        return this.gridView;
    }

    /**
     * Brings the view in line with form.orientation. After a rotation where both orientations
     * share layout kind and column count, the view is kept with the new cell size and a fresh
     * adapter; otherwise it is removed and rebuilt through addToLayout under the same id. Without
     * a rotation it calls refresh and reapplies the layout params. Each loaded row then gets
     * invalidateAll.
     */
    @Override
    public void invalidate() {

        if (gridView != null) {
            boolean recreated = false;

            if (this.lastLayoutMode != form.orientation) {
                if (this.layoutKinds[0] == this.layoutKinds[1] && this.columnCounts[0] == this.columnCounts[1]) {

                    //Não é obrigatório fazer isso, mas limpa o cache dos itens listados...
                    if (this.layoutKinds[form.orientation] == 2) {
                        android.support.d.a.a.f fGridView = (android.support.d.a.a.f) this.gridView;
                        fGridView.setRowHeight(form.toPixels(this.cellSizes[form.orientation].height, 2));
                    } else {
                        android.support.d.a.a.p pListView = (android.support.d.a.a.p) this.gridView;
                        pListView.setColumnWidth(form.toPixels(this.cellSizes[form.orientation].width, 1));
                    }

                    // A new adapter makes every cell bind again at the new size.
                    RecyclerGridAdapter adapter = new RecyclerGridAdapter(this);
                    gridView.setAdapter(adapter);
                } else {
                    //a maneira mais fácil de começar novamente...
                    View control = this.getView();
                    AbsoluteLayout parentPanel = (AbsoluteLayout) control.getParent();
                    // maxLength holds the id set by setControlId, so the rebuilt view gets the
                    // same id.
                    int prevControlId = this.maxLength;
                    // Called only after the view and its parent have been read, since it clears
                    // gridView.
                    this.isChecked();

                    parentPanel.removeView(control);

                    // Passing null builds a new view for the new orientation's layout kind;
                    // this.form is passed as the Context, and addToLayout also updates
                    // lastLayoutMode.
                    this.addToLayout(parentPanel, prevControlId, this.form, null);

                    RecyclerGridAdapter adapter = new RecyclerGridAdapter(this);
                    gridView.setAdapter(adapter);
                    // A rebuilt view is already placed by addToLayout, so the refresh and relayout
                    // below are skipped.
                    recreated = true;
                }
            }

            if (!recreated) {
                this.refresh();

                AbsoluteLayout.LayoutParams newLayoutParams = new AbsoluteLayout.LayoutParams(form.toPixels(this.bounds[form.orientation].getWidth(), 1), form.toPixels(this.bounds[form.orientation].getHeight(), 2), form.toPixels(this.bounds[form.orientation].getLeft(), 1), form.toPixels(this.bounds[form.orientation].getTop(), 2));

                (gridView).setLayoutParams(newLayoutParams);
            }
        }

        this.lastLayoutMode = form.orientation;

        // Only rows counted in loadedCount at this moment are invalidated.
        for (int i = 0; i < getRecordCount(); i++)
            this.items[i].invalidateAll();
    }

    /**
     * The value and the caption live in the inherited suffix and prefix fields.
     */
    @Override
    public void setValue(String value) {
        suffix = value;
    }

    @Override
    public String getValue() {
        return suffix;
    }

    @Override
    public void setCaption(String value) {
        this.prefix = value;
    }

    @Override
    public String getName() {
        return prefix;
    }

    /**
     * Sets the left position: stores it in the current orientation's bounds and moves the view's
     * x. In orientation 1 with scanMode 2 the value is first passed through form.convertX.
     */
    @Override
    public void setHeight(int value) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) value = form.convertX(value);
        this.bounds[form.orientation].setLeft(value);

        if (this.gridView != null) {
            // The view's existing AbsoluteLayout params are changed in place and applied again so
            // the move takes effect.
            AbsoluteLayout.LayoutParams newLayoutParams = (AbsoluteLayout.LayoutParams) gridView.getLayoutParams();
            newLayoutParams.x = form.toPixels(value, 1);

            gridView.setLayoutParams(newLayoutParams);
        }
    }

    /**
     * Sets the top position the same way, converting through form.convertY in orientation 1 with
     * scanMode 2.
     */
    @Override
    public void setAlign(int value) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) value = form.convertY(value);
        this.bounds[form.orientation].setTop(value);

        if (this.gridView != null) {
            AbsoluteLayout.LayoutParams newLayoutParams = (AbsoluteLayout.LayoutParams) gridView.getLayoutParams();
            newLayoutParams.y = form.toPixels(value, 2);

            gridView.setLayoutParams(newLayoutParams);
        }
    }

    /**
     * Sets the width the same way, converting through form.convertX in orientation 1 with scanMode
     * 2.
     */
    @Override
    public void setX(int value) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) value = form.convertX(value);
        this.bounds[form.orientation].setWidth(value);

        if (this.gridView != null) {
            AbsoluteLayout.LayoutParams newLayoutParams = (AbsoluteLayout.LayoutParams) gridView.getLayoutParams();
            newLayoutParams.width = form.toPixels(value, 1);

            gridView.setLayoutParams(newLayoutParams);
        }
    }

    /**
     * Sets the height the same way, converting through form.convertY in orientation 1 with
     * scanMode 2.
     */
    @Override
    public void setY(int value) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) value = form.convertY(value);
        this.bounds[form.orientation].setHeight(value);

        if (this.gridView != null) {
            AbsoluteLayout.LayoutParams newLayoutParams = (AbsoluteLayout.LayoutParams) gridView.getLayoutParams();
            newLayoutParams.height = form.toPixels(value, 2);

            gridView.setLayoutParams(newLayoutParams);
        }
    }

    /**
     * The getters below read the bounds of the current orientation.
     */
    @Override
    public int getX() {
        return this.bounds[form.orientation].getLeft();
    }

    @Override
    public int getY() {
        return this.bounds[form.orientation].getTop();
    }

    @Override
    public int getWidth() {
        return this.bounds[form.orientation].getWidth();
    }

    @Override
    public int getHeight() {
        return this.bounds[form.orientation].getHeight();
    }

    /**
     * Waits for any background load to finish, then returns the row count.
     */
    @Override
    public int getLength() {
        return blinkLoop();
    }

    /**
     * Polls every 250 ms while loading is true, then returns loadedCount; it blocks the calling
     * thread for as long as the load runs.
     */
    int blinkLoop() {
        while (loading)
            CUtil.sleepMillis(250);

        return loadedCount.get();
    }

    /**
     * Does not wait; during a background load it returns the rows loaded so far.
     */
    public int getRecordCount() {
        return loadedCount.get();
    }

    /**
     * Waits until ten rows beyond nItemNr are loaded or the load ends. E.g. nItemNr 5 with 12 rows
     * loaded: 15 >= 12, so it sleeps in 250 ms steps until loadedCount reaches 16 or loading turns
     * false. With no load running it returns at once.
     */
    public void ensureLoaded(int nItemNr) {
        if (nItemNr + 10 >= loadedCount.get()) {
            while (loading) {
                if (nItemNr + 10 >= loadedCount.get())
                    CUtil.sleepMillis(250);
                else
                    break;
            }
        }
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Null with no selection, when the selected index is past the rows even after waiting for the
     * load, or when items is null.
     */
    ControlList getSelectedItem() {
        int nRow = this.getSelectedIndex();
        if (nRow < 0) return null;

        // Waits for the load only when the selected row is not loaded yet.
        if (nRow >= loadedCount.get())
            if (nRow >= blinkLoop())
                return null;

        if (items == null)
            return null;

        return items[nRow];
    }

    /**
     * ensureLoaded runs before the bounds check, so a caller moving forward sees rows as the
     * background load adds them; out-of-range indexes give null.
     */
    ControlList getItem(int nRecord) {

        if (items == null) {
            return null;
        }
        ensureLoaded(nRecord);
        if (nRecord < 0 || nRecord >= loadedCount.get())
            return null;

        return items[nRecord];
    }

    /**
     * gridView has to exist here; maxLength keeps the id for invalidate.
     */
    public void setControlId(int id) {
        maxLength = id;

        gridView.setId(id);
    }

    /**
     * Loads the page control definitions into keyCursor and valueCursor, then reads this control's
     * columns (PTDPAR = 0, in PTDORD order) into columnIds, columnWidths and columnOrder. Returns
     * false after showing an error through the UI handler.
     */
    public boolean loadColumnDefinitions() {
        keyCursor = new SqliteResultSet(CDadosCarregados.mainDb);
        valueCursor = new SqliteResultSet(CDadosCarregados.mainDb);

        // An empty string means success; on failure both cursors are freed and set to null.
        String errMsg = ControlList.queryPageControls(form, index, keyCursor, valueCursor);
        if (errMsg.length() != 0) {
            keyCursor.freeResults();
            keyCursor = null;
            valueCursor.freeResults();
            valueCursor = null;
            CUtil.showMessageOnHandler("Error", errMsg, form, form.uiHandler);
            return false;
        }

        //carregue as colunas a serem usadas
        String subFieldsSql = "Select PTDTCT, PTDTPR, PTDIND From " + this.form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR = 0 Order By PTDORD Asc";
        SqliteResultSet iRsTmp = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!iRsTmp.executeSql(subFieldsSql)) {
            CUtil.showMessageOnHandler("Error", "Error reading the columns from the Looper!", form, form.uiHandler);
            iRsTmp.freeResults();
            return false;
        }

        // The arrays are only reallocated when at least one column row exists.
        this.columnCount = iRsTmp.getRowCount();
        if (this.columnCount > 0) {
            columnIds = new int[this.columnCount];
            columnWidths = new int[this.columnCount];
            columnOrder = new int[this.columnCount];
        }

        iRsTmp.moveFirst();
        for (int i = 0; !iRsTmp.isAtEnd(); i++) {
            // The control id is the number between "CTRL(" and ")" in the first field, e.g.
            // CTRL(42) gives 42.
            columnIds[i] = CUtil.StringToInt(CUtil.extractBetween("CTRL(", iRsTmp.getString(0), ")"));
            columnWidths[i] = CUtil.StringToInt(iRsTmp.getString(1));
            // For custom SQL, PTDIND is a 1-based field position stored 0-based, e.g. 3 becomes 2;
            // other sources map column i to field i.
            if (sourceType == 3)
                columnOrder[i] = CUtil.StringToInt(iRsTmp.getString(2)) - 1;
            else
                columnOrder[i] = i;

            iRsTmp.moveNext();
        }

        iRsTmp.freeResults();
        return true;
    }

    /**
     * Builds the select, from and join clauses for project tables and caches them until
     * CDadosCarregados.lastAnswer changes. Returns "" on success or when nothing is needed.
     */
    String buildQueryClauses() {
        // A cache built under a different lastAnswer is discarded and rebuilt.
        if (queryPrepared && !preparedVersion.equals(CDadosCarregados.lastAnswer))
            queryPrepared = false;

        if (queryPrepared) return "";

        if (this.sourceType == 1) return "";

        // The previous connection is closed before a new one replaces it.
        if (queryConnection != null) queryConnection.close();

        queryConnection = new DatabaseConnection();
        this.whereClause = "";
        this.fromClause = "";
        this.selectList = "";

        SqliteResultSet setFieldsRS = new SqliteResultSet(CDadosCarregados.mainDb);
        // For project tables the first PTDIDP among the column rows names the table whose config
        // is loaded; other sources use tableOwner and tableName. Each error path frees the result
        // set and sets queryConnection to null before returning the message.
        if (this.sourceType == 2) {
            if (!setFieldsRS.executeSql("Select PTDIDP From " + this.form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR=0")) {
                String errMsg = "Error reading the columns from the Looper!\r\n" + setFieldsRS.lastError;
                setFieldsRS.freeResults();
                queryConnection = null;
                return errMsg;
            }

            setFieldsRS.moveFirst();
            if (setFieldsRS.isAtEnd()) {
                setFieldsRS.freeResults();
                queryConnection = null;
                return "Error reading the columns from the Looper!\r\nNo table to use was found!";
            }

            if (!queryConnection.loadConfigByTable(this.form.tablePrefix, "", setFieldsRS.getString(0), false)) {
                String errMsg = queryConnection.errorMessage;
                setFieldsRS.freeResults();
                queryConnection = null;
                return errMsg;
            }
        } else {
            if (!queryConnection.loadConfigByTable(tableOwner, tableName, "", false)) {
                String errMsg = queryConnection.errorMessage;
                setFieldsRS.freeResults();
                queryConnection = null;
                return errMsg;
            }
        }

        // One select item per column in PTDORD order; an empty PTDSCI gives a literal '' so
        // positions stay aligned with columnIds. With useAuthQuery the names are quoted, e.g.
        // schemaPrefix + "T"."F", otherwise written schemaPrefix + T.F.
        if (this.sourceType == 2) {
            if (!setFieldsRS.executeSql("Select PTDIDP, PTDSCI From " + this.form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR = 0 Order By PTDORD Asc")) {
                String errMsg = "Error reading the columns from the Looper!\r\n" + setFieldsRS.lastError;
                setFieldsRS.freeResults();
                queryConnection.close();
                queryConnection = null;
                return errMsg;
            }

            setFieldsRS.moveFirst();
            int nClauseCount;
            for (nClauseCount = 0; !setFieldsRS.isAtEnd(); nClauseCount++) {
                if (nClauseCount != 0)
                    this.selectList += ", ";
                if (setFieldsRS.getString(1).equals(""))
                    this.selectList += "''";
                else {
                    if (queryConnection.useAuthQuery)
                        this.selectList += queryConnection.schemaPrefix + "\"" + setFieldsRS.getString(0) + "\".\"" + setFieldsRS.getString(1) + "\"";
                    else
                        this.selectList += queryConnection.schemaPrefix + setFieldsRS.getString(0) + "." + setFieldsRS.getString(1);
                }
                setFieldsRS.moveNext();
            }

            // Distinct non-empty table names over all of this control's rows form the
            // comma-separated from list; noLogOn appends (nolock) to each table.
            if (!setFieldsRS.executeSql("Select PTDIDP From " + this.form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDIDP<>'' Group By PTDIDP")) {
                String errMsg = "Error reading the columns from the Looper!\r\n" + setFieldsRS.lastError;
                setFieldsRS.freeResults();
                queryConnection.close();
                queryConnection = null;
                return errMsg;
            }

            setFieldsRS.moveFirst();
            nClauseCount = 0;
            while (!setFieldsRS.isAtEnd()) {
                if (nClauseCount != 0)
                    this.fromClause += ", ";

                if (queryConnection.useAuthQuery) {
                    if (queryConnection.noLogOn)
                        this.fromClause += queryConnection.schemaPrefix + "\"" + setFieldsRS.getString(0) + "\"(nolock)";
                    else
                        this.fromClause += queryConnection.schemaPrefix + "\"" + setFieldsRS.getString(0) + "\"";
                } else if (queryConnection.noLogOn)
                    this.fromClause += queryConnection.schemaPrefix + setFieldsRS.getString(0) + "(nolock)";
                else
                    this.fromClause += queryConnection.schemaPrefix + setFieldsRS.getString(0);

                nClauseCount++;
                setFieldsRS.moveNext();
            }

            // Rows with PTDPAR > 0 are grouped by PTDPAR; within a group each row after the first
            // is set equal to the previous row's field, and conditions are joined with And. E.g.
            // group 1 rows A.x then B.y give "B.y = A.x", and the first row of group 2 adds
            // nothing.
            if (!setFieldsRS.executeSql("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + this.form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.intToString(index) + " And PTDPAR > 0 Order By PTDPAR, PTDORD")) {
                String errMsg = "Error reading the columns from the Looper!\r\n" + setFieldsRS.lastError;
                setFieldsRS.freeResults();
                queryConnection.close();
                queryConnection = null;
                return errMsg;
            }

            setFieldsRS.moveFirst();
            nClauseCount = 0;
            String lastField = "";
            boolean bFirstRec = true;
            while (!setFieldsRS.isAtEnd()) {
                if (nClauseCount == CUtil.StringToInt(setFieldsRS.getString(2))) {
                    if (!bFirstRec)
                        this.whereClause += " And ";
                    if (queryConnection.useAuthQuery)
                        this.whereClause += queryConnection.schemaPrefix + "\"" + setFieldsRS.getString(0) + "\".\"" + setFieldsRS.getString(1) + "\" = " + lastField;
                    else
                        this.whereClause += queryConnection.schemaPrefix + setFieldsRS.getString(0) + "." + setFieldsRS.getString(1) + " = " + lastField;

                    bFirstRec = false;
                }
                nClauseCount = CUtil.StringToInt(setFieldsRS.getString(2));
                if (queryConnection.useAuthQuery)
                    lastField = queryConnection.schemaPrefix + "\"" + setFieldsRS.getString(0) + "\".\"" + setFieldsRS.getString(1) + "\"";
                else
                    lastField = queryConnection.schemaPrefix + setFieldsRS.getString(0) + "." + setFieldsRS.getString(1);
                setFieldsRS.moveNext();
            }
        }
        // Sources other than 1 reach this point, so custom SQL also marks the cache valid for the
        // current lastAnswer.
        queryPrepared = true;
        preparedVersion = CDadosCarregados.lastAnswer;

        setFieldsRS.freeResults();
        return "";
    }

    /**
     * Runs the grid's query and fills the rows. Display mode 1 loads on a background thread and
     * returns soon after; mode 3 loads without incremental adapter notifications; other modes load
     * on the calling thread. Returns "" on success or for source types 0 and 1, otherwise an error
     * message.
     */
    String executeQuery(int displayMode) {

        if (featureX20 && displayMode == 1)
            displayMode = 2;

        while (busy) CUtil.sleepMillis(100);

        // Set only after any other running executeQuery has released it.
        busy = true;

        if (this.sourceType == 1 || this.sourceType == 0) {
            busy = false;
            return "";
        }

        selectSql = "";

        // A running background load is asked to stop and waited for before its rows are freed.
        if (loading) cancelRequested = true;
        while (loading) CUtil.sleepMillis(100);

        // Rows are reset when the form asks for it and finished in any case; then the count and
        // the adapter are cleared on the UI thread before items is dropped.
        if (form.closeItemsOnClear) closeItems();
        finishItems();

        cancelRequested = false;

        loadedCount.set(0);

        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                adapterCount.set(0);
                gridView.setAdapter(null);
            }
        });

        anchorIndex = -1;
        selectedIndex = -1;
        items = null;

        String sqlStatement = "";


        // Evaluation context for the filter, order and custom SQL expressions, carrying the
        // project's table variables.
        TempVars st = new TempVars();
        st.errorState = new CommandContext();
        st.errorState.index = 0;
        st.errorState.code = 0;
        st.errorState.text = "";
        st.errorState.extra = "";

        st.recordCount = new IntHolder(0);
        st.popup = new IntHolder(0);

        st.subProjectPrefix = form.tablePrefix;
        StringArrayHolder tableVarsHolder = new StringArrayHolder(null);
        FlagHolder stringVarFlagsHolder = new FlagHolder(null);
        CDadosCarregados.getTableVars(form.tablePrefix, tableVarsHolder, stringVarFlagsHolder);
        st.variaveisProject = tableVarsHolder.values;
        st.variaveisStringProject = stringVarFlagsHolder.flags;

        // Has to run before the statement is built, since it fills selectList, fromClause,
        // whereClause and queryConnection.
        String errMsg = buildQueryClauses();
        if (!errMsg.equals("")) {
            busy = false;
            return errMsg;
        }

        ExpressionEvaluator exprEval = new ExpressionEvaluator(form);

        StringHolder customSqlHolder = new StringHolder("");

        // Version "2.4" translates the filter and order with translateSql; other versions use
        // evaluateString, which may also rewrite the statement passed in through customSqlHolder.
        if (this.sourceType == 2) {
            sqlStatement = "Select " + selectList + " From " + fromClause;

            if (!whereClause.equals("")) {
                if (this.dbVersion.equals("2.4")) {
                    sqlStatement += " Where " + whereClause;
                    String orderSqlStatement = exprEval.translateSql(this.orderSql, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, st);
                    String filterSqlStatement = exprEval.translateSql(this.whereSql, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, st);

                    if (!filterSqlStatement.equals("")) {
                        String tmpStr = filterSqlStatement.trim();
                        // A filter starting with ORDER BY or GROUP BY, also with two spaces, is
                        // appended as it is instead of being joined with And.
                        if (CUtil.leftSubstring(tmpStr, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftSubstring(tmpStr, 8).equalsIgnoreCase("GROUP BY") || CUtil.leftSubstring(tmpStr, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftSubstring(tmpStr, 9).equalsIgnoreCase("GROUP  BY"))
                            sqlStatement += " " + tmpStr;
                        else
                            sqlStatement += " And " + tmpStr;
                    }

                    if (!orderSqlStatement.equals(""))
                        sqlStatement += " Order By " + orderSqlStatement.trim();
                } else {
                    // evaluateString receives the statement built so far and may replace it; the
                    // value is read back before Where is appended.
                    customSqlHolder.value = sqlStatement;

                    String resultFilterExpression = exprEval.evaluateString(this.whereSql, st, 1, 1, customSqlHolder, queryConnection.useAuthQuery, queryConnection.noLogOn, queryConnection.schemaPrefix, null, 0, null, 0);
                    sqlStatement = customSqlHolder.value;
                    String filterSqlStatement = resultFilterExpression.trim();
                    // Join conditions come first, and the filter is joined to them with And.
                    sqlStatement += " Where " + this.whereClause;
                    if (!filterSqlStatement.equals(""))
                        sqlStatement += " And " + filterSqlStatement;

                    String resultOrderExpression = exprEval.evaluateString(this.orderSql, st, 1, 1, null, true, false, "", null, 0, null, 0);
                    resultOrderExpression = resultOrderExpression.trim();
                    if (!resultOrderExpression.equals(""))
                        sqlStatement += " Order By " + resultOrderExpression;
                }
            } else {
                // With no join conditions the filter, if any, opens the Where clause, e.g. "Select
                // a, b From T Where x = 1".
                if (this.dbVersion.equals("2.4")) {
                    String orderSqlStatement = exprEval.translateSql(this.orderSql, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, st);
                    String filterSqlStatement = exprEval.translateSql(this.whereSql, null, queryConnection.useAuthQuery, false, queryConnection.schemaPrefix, st);

                    if (!filterSqlStatement.equals("")) {
                        String tmpStr = filterSqlStatement.trim();
                        if (CUtil.leftSubstring(tmpStr, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftSubstring(tmpStr, 8).equalsIgnoreCase("GROUP BY") || CUtil.leftSubstring(tmpStr, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftSubstring(tmpStr, 9).equalsIgnoreCase("GROUP  BY"))
                            sqlStatement += " " + tmpStr;
                        else
                            sqlStatement += " Where " + tmpStr;
                    }

                    if (!orderSqlStatement.equals(""))
                        sqlStatement += " Order By " + orderSqlStatement.trim();
                } else {
                    customSqlHolder.value = sqlStatement;

                    String resultFilterExpression = exprEval.evaluateString(this.whereSql, st, 1, 1, customSqlHolder, queryConnection.useAuthQuery, queryConnection.noLogOn, queryConnection.schemaPrefix, null, 0, null, 0);
                    sqlStatement = customSqlHolder.value;
                    String filterSqlStatement = resultFilterExpression.trim();
                    if (!filterSqlStatement.equals(""))
                        sqlStatement += " Where " + filterSqlStatement;

                    String resultOrderExpression = exprEval.evaluateString(this.orderSql, st, 1, 1, null, true, false, "", null, 0, null, 0);
                    resultOrderExpression = resultOrderExpression.trim();
                    if (!resultOrderExpression.equals(""))
                        sqlStatement += " Order By " + resultOrderExpression;
                }
            }
        } else {
            // For custom SQL the statement is the evaluated customSql text.
            sqlStatement = exprEval.evaluateString(this.customSql, st, 1, 1, null, true, false, "", null, 0, null, 0);
        }

        // initItems sets slotCount again once the row count is known.
        slotCount = 0;
        selectSql = sqlStatement;

        if (queryConnection.local) {
            rowOffset = 0;
            if (!CUtil.leftSubstring(selectSql, 6).equalsIgnoreCase("pragma"))
                pagedSql = selectSql + " LIMIT " + limitText + " OFFSET " + CUtil.intToString(rowOffset);
            else
                pagedSql = selectSql;
        }

        String connMsg;
        if (!queryConnection.open()) {
            connMsg = "Error connecting to database!\r\n" + queryConnection.errorMessage;
            busy = false;
            return connMsg;
        }

        // Local connections run the paged statement, others the full one; the connection is closed
        // when execution fails.
        if (!queryConnection.execute(queryConnection.local ? pagedSql : selectSql)) {
            connMsg = "Error executing query!\r\n" + queryConnection.errorMessage;
            busy = false;
            queryConnection.close();

            return connMsg;
        }


        // items and the new adapter have to exist before fillRecords adds rows.
        initItems();

        final int finalMode = displayMode;
        if (finalMode == 1) { //Exibir primeiros 10 e carregar o resto para segundo plano
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread sets loading itself, so the flag turns true only once the thread
                    // runs; the 50 ms sleep after start gives it time to do so before this method
                    // returns.
                    loading = true;
                    cancelRequested = false;
                    fillRecords(finalMode);
                    loading = false;
                }
            }).start();

            CUtil.sleepMillis(50);
        } else if (!fillRecords(finalMode)) {
            busy = false;
            return "Error adding records to table control!";
        }

        busy = false;

        return "";
    }  // ExecuteQuery





    /**
     * Sizes items to the row count of the first result plus 25 spare slots, e.g. 200 rows give
     * 225, and installs a new adapter on the UI thread. For paged local queries this covers the
     * first page only; createItem grows the array when later pages need more.
     */
    void initItems() {
        slotCount = queryConnection.getRowCount() + 25;
        items = new ControlList[slotCount];



        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                RecyclerGridAdapter adapter = new RecyclerGridAdapter(RecordGridControl.this);
                gridView.setAdapter(adapter);
            }
        });
    }

    /**
     * Walks the result, creating one ControlList per row at nLoadIndex and setting its column
     * controls from the row's fields. Outside mode 3, the first ten rows are announced to the
     * adapter one at a time and then every tenth. For local connections a page of 200 rows fetches
     * the next page; a shorter page, a cancel request or an error ends the loop. Closes
     * queryConnection before returning true.
     */
    boolean fillRecords(int displayMode) {
        int nRowCount = queryConnection.getRowCount();
        // Starts from the global dirty flag; the first row then decides whether it stays on.
        boolean clearListViewBeforeShowingData = CDadosCarregados.dirty;
        // Rows created since the last adapter notification.
        int nSectionRows = 0;
        int nLoadIndex = 0;

        while (nRowCount > 0) {
            if (cancelRequested) break;

            queryConnection.moveFirst();

            while (!queryConnection.isEof()) {
                if (cancelRequested) break;

                // Rows still pending are announced before createItem grows the array.
                if (nLoadIndex >= slotCount) {
                    this.notifyRangeInserted(nSectionRows);
                    nSectionRows = 0;
                }

                ControlList newItem = createItem(nLoadIndex, clearListViewBeforeShowingData, true);

                // Only the first item decides this. The clear-before-show behaviour stays on only
                // if one of its list controls (combo, radio, choice) has data mode 1.
                if (clearListViewBeforeShowingData) {  //se houver um resultado no primeiro controle, isso não será limpo...
                    if (nLoadIndex == 0) {
                        if (newItem.comboCount + newItem.radioCount + newItem.choiceCount != 0) {
                            boolean bFound = false;
                            for (int i = 0; i < newItem.comboCount; i++)
                                if (newItem.comboControls[i].dataMode == 1)
                                    bFound = true;

                            if (!bFound)
                                for (int i = 0; i < newItem.radioCount; i++)
                                    if (newItem.radioControls[i].dataSourceKind == 1)
                                        bFound = true;

                            if (!bFound)
                                for (int i = 0; i < newItem.choiceCount; i++)
                                    if (newItem.choiceControls[i].dataMode == 1)
                                        bFound = true;

                            if (!bFound)
                                clearListViewBeforeShowingData = false;
                        } else
                            clearListViewBeforeShowingData = false;
                    }
                }

                //carregar dados do banco de dados para o controle
                for (int i = 0; i < columnCount; i++) {
                    // Custom SQL takes the field position from columnOrder; other sources read
                    // field i.
                    int fieldIndex = sourceType == 3 ? columnOrder[i] : i;
                    if (columnWidths[i] > 0)
                        newItem.setValueWithWidth(columnIds[i], columnWidths[i], queryConnection.getColumn(fieldIndex));
                    else
                        newItem.setControlValue(columnIds[i], queryConnection.getColumn(fieldIndex));

                    // Counted once per row and only when at least one column exists; with
                    // columnCount 0 rows are created but never announced.
                    if (i == 0) {
                        nSectionRows++;
                    }
                }  // endfor to cols


                // With centered set, the page controls are refreshed against each new row while
                // selectedIndex briefly points at it, then the old selection is restored;
                // underlined picks argument 1, otherwise 2.
                if (this.centered) {
                    int previousSelectedIndex = this.selectedIndex;
                    this.selectedIndex = nLoadIndex;

                    form.setPageControlsState(false, 1, 0, this.underlined ? 1 : 2, newItem);
                    form.refreshPageControls(null, 0, 0, newItem);

                    this.selectedIndex = previousSelectedIndex;
                }

                if (featureX20)
                    fireX20Event(nLoadIndex);

                nLoadIndex++;
                if (cancelRequested) break;
                // E.g. rows 1 to 10 are announced one at a time, then the 11th to 20th together
                // when the 20th is created.
                if (nLoadIndex < 10 || 0 == (nLoadIndex % 10))   //atualiza os primeiros 10 e depois a cada 10
                    if (displayMode != 3) {  //no modo 3 apenas carrega, sem atualizar
                        this.notifyRangeInserted(nSectionRows);
                        nSectionRows = 0;
                    }

                queryConnection.moveNext();
            }

            if (cancelRequested) break;

            // A full page of 200 means more rows may follow, so the next page at rowOffset + 200
            // is fetched; non-local connections run a single pass.
            if (queryConnection.local && nRowCount >= 200) {
                rowOffset += 200;

                if (!CUtil.leftSubstring(selectSql, 6).equalsIgnoreCase("pragma"))
                    pagedSql = selectSql + " LIMIT " + limitText + " OFFSET " + CUtil.intToString(rowOffset);
                else
                    pagedSql = selectSql;

                // On failure the connection is closed and false returned; rows already loaded stay
                // in items.
                if (!this.queryConnection.execute(pagedSql)) {
                    CUtil.showMessageOnHandler("Error", "Error filling a ListView!", form, form.uiHandler);
                    queryConnection.close();
                    return false;
                }

                nRowCount = queryConnection.getRowCount();
            } else
                nRowCount = 0;
        } // repita o loop

        // Announces the remainder and zeroes the counter, so the call below has nothing to send;
        // in mode 3 that call is the one announcement of the rows gathered since the last capacity
        // flush.
        if (displayMode != 3) {
            this.notifyRangeInserted(nSectionRows);
            nSectionRows = 0;
        }

        queryConnection.close();

        this.notifyRangeInserted(nSectionRows);

        return true;
    }


    //insere um novo item no array de itens na posição indicada, deslocando os seguintes
    ControlList createItem(int nrecord, boolean clearListViewBeforeShowingData, boolean adjustLoadedCount) {
        // A full array is grown first; if that fails a message is shown and null is returned
        // without inserting.
        if (loadedCount.get() >= slotCount) {
            String errMsg = this.growItemArray(true);
            if (!errMsg.equals("")) {
                CUtil.showMessageOnHandler("Error", "Error filling a Looper!\r\n" + errMsg, form, form.uiHandler);
                return null;
            } // endif
        }  // endif

        //deslocar itens

        if (nrecord < loadedCount.get()) {
            // Shifts rows from nrecord up by one, starting at the end; slot loadedCount exists
            // because of the growth check above.
            for (int i = loadedCount.get(); i > nrecord; i--)
                items[i] = items[i - 1];
        }

        // The new row builds its controls from the cursors prepared by loadColumnDefinitions.
        items[nrecord] = new ControlList();
        items[nrecord].lastGrid = this;

        items[nrecord].loadPageControls(form, this.index, false, keyCursor, valueCursor);

        // Raised only after the new row is stored at nrecord.
        this.loadedCount.incrementAndGet();

        // centered is switched off when the first row has no controls. With centered off and the
        // global dirty flag set, the page controls are refreshed for the new row.
        if (clearListViewBeforeShowingData || adjustLoadedCount) {
            if (this.centered) {
                if (nrecord == 0 && this.items[0].controlCount == 0)
                    this.centered = false;
            }
            if (!this.centered && CDadosCarregados.dirty)
                form.refreshPageControls(null, 0, 0, this.items[nrecord]);
        }

        return items[nrecord];
    }

    /**
     * Runs the X20 page actions while selectedIndex points at the given row and restores the
     * previous selection once runPageActions returns.
     */
    void fireX20Event(int nRowNR) {
        if (featureX20) {
            int saveSelectedIndex = this.selectedIndex;

            this.selectedIndex = nRowNR;
            new CommandSender(form.uiHandler, form).runPageActions(this.form.formId, this.index, "X20", false, (TempVars) null);
            this.selectedIndex = saveSelectedIndex;
        }
    }

    /**
     * Allocates twice slotCount plus 100 slots, e.g. 225 becomes 550, copies the loaded rows and
     * fills each later slot with an empty ControlList bound to this grid. With includeLoaded false
     * it first waits for any background load. Returns "" or the text of any exception or error,
     * such as running out of memory, leaving items unchanged.
     */
    String growItemArray(boolean includeLoaded) {
        try {
            int newSize = (this.slotCount << 1) + 100;        //valor grande de crescimento para evitar muitos reallocs
            ControlList[] newItems = new ControlList[newSize];
            int iRecNr = includeLoaded ? this.loadedCount.get() : this.blinkLoop();
            for (int i = 0; i < iRecNr; i++)
                newItems[i] = items[i];

            for (; iRecNr < newSize; iRecNr++) {
                newItems[iRecNr] = new ControlList();
                newItems[iRecNr].lastGrid = this;
            }
            items = newItems;
            this.slotCount = newSize;
        } catch (Exception oe) {
            return oe.toString();
        } catch (Error e) {
            return e.toString();
        } // endtry

        return "";
    }

    /**
     * Polls every 100 ms until the background load ends.
     */
    void waitForLoad() {
        while (this.loading) {
            CUtil.sleepMillis(100);
        }
    }

    /**
     * Reserves count positions from adapterCount on the UI thread and tells the adapter about the
     * rows starting there; a zero count returns at once. E.g. with adapterCount 10 and count 5,
     * rows 10 to 14 are announced, adapterCount becomes 15, and a second notifyRange with count 0
     * is made at position 9.
     */
    void notifyRangeInserted(int count) {
        if (count == 0) return;

        CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                int startAt = adapterCount.getAndAdd(count);
                RecyclerGridAdapter adapter = (RecyclerGridAdapter) gridView.getAdapter();
                if (adapter != null) {
                    adapter.notifyRange(startAt, count);
                    startAt--;
                    adapter.notifyRange(startAt, 0);
                }
            }
        });
    }

    /**
     * Does nothing; invalidate still calls it on every non-rotating pass.
     */
    @Override
    public void refresh() {
    }

    /**
     * Inserts an empty row at position, or at the end when position is out of range, e.g. -1 with
     * 8 rows inserts at 8. Waits for any background load first. A selection at or after the insert
     * point moves up by one. On the UI thread adapterCount grows by one, and a new adapter is
     * installed when there is none. realPosition receives the index used, and the result is "".
     */
    String insertItem(int position, IntHolder realPosition) {
        int itemCount = blinkLoop();

        if (position < 0 || position >= itemCount)
            position = itemCount;

        if (this.selectedIndex >= position) this.selectedIndex++;

        boolean clearListViewBeforeShowingData = CDadosCarregados.dirty;
        createItem(position, clearListViewBeforeShowingData, false);
        final int insertedAt = position;

        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                adapterCount.incrementAndGet();

                RecyclerGridAdapter adapter = (RecyclerGridAdapter) gridView.getAdapter();
                if (adapter == null) {
                    adapter = new RecyclerGridAdapter(RecordGridControl.this);
                    gridView.setAdapter(adapter);
                } else
                    adapter.notifyRange(insertedAt, 1);
            }
        });

        realPosition.value = position;

        return "";
    }

    /**
     * -1 clears everything as executeQuery does before a query, also zeroing slotCount; other
     * negatives and indexes past the end are ignored. For one row the selection is cleared or
     * shifted down, the row is reset when closeItemsOnClear is set and then finished, later rows
     * move down a slot and both counters drop by one.
     */
    void removeItem(int position) {

        if (position == -1) {  //delete all
            if (loading) cancelRequested = true;
            while (loading) CUtil.sleepMillis(100);

            if (form.closeItemsOnClear) closeItems();
            finishItems();

            loadedCount.set(0);
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    adapterCount.set(0);
                    gridView.setAdapter(null);
                }
            });

            anchorIndex = -1;
            selectedIndex = -1;
            items = null;
            slotCount = 0;

            return;
        }

        if (position < 0) return;

        int itemCount = blinkLoop();

        if (position >= itemCount) return;

        //desloca os itens para baixo
        if (this.selectedIndex == position)
            this.selectedIndex = -1;
        else if (this.selectedIndex > position)
            this.selectedIndex--;

        if (form.closeItemsOnClear)
            items[position].resetAll();
        items[position].finishAll();

        for (int i = position; i < itemCount - 1; i++)
            items[i] = items[i + 1];

        loadedCount.decrementAndGet();

        CUtil.runOnHandlerAndWait(false, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                adapterCount.decrementAndGet();
                RecyclerGridAdapter adapter = (RecyclerGridAdapter) gridView.getAdapter();
                if (adapter != null) {
                    adapter.notifyRemoved(position);
                }
            }
        });
    }

    /**
     * Writes one column control of a loaded row, waiting for the load only when the row is not
     * there yet. Returns false for a negative or out-of-range row or column.
     */
    boolean setCellValue(int row, int col, String value) {
        if (row < 0) return false;
        if (row >= loadedCount.get()) if (row >= blinkLoop())
            return false;
        if (col < 0) return false;
        if (col >= this.columnCount) return false;

        if (this.columnWidths[col] > 0)
            items[row].setValueWithWidth(this.columnIds[col], this.columnWidths[col], value);
        else
            items[row].setControlValue(this.columnIds[col], value);

        return true;
    }

    /**
     * Finds the row by reference among the loaded rows; an item that is not found leaves the
     * selection unchanged.
     */
    public void selectItem(ControlList newItem, boolean scrollToView) {

        for (int i = 0; i < loadedCount.get(); i++) {
            if (items[i] == newItem) {
                selectIndex(i, scrollToView);
                return;
            }
        }
    }

    /**
     * Moves the selection to nItemNr, or clears it when nItemNr is at or past the loaded count.
     * Style 2 moves the single border overlay onto the new row, and style 3 restores the old row's
     * background and paints the new one. The view scrolls when asked and more than one row is
     * loaded, and exceptions from the view calls are ignored. X6 runs only when the index changed.
     */
    public void selectIndex(int nItemNr, boolean scrollToView) {
        if (this.selectionStyle == 2) {
            if (selectionOverlay == null) {
                selectionOverlay = new BorderedLayout(form, null, form);
                selectionOverlay.drawBorder = true;
                selectionOverlay.setClickable(false);
                selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
                selectionOverlay.setBorderColor(this.selectedColor);
            } else {
                // Detaches the overlay from the previous row so it can be added to the new one.
                BorderedLayout parent = (BorderedLayout) selectionOverlay.getParent();
                if (parent != null) parent.removeView(selectionOverlay);
            }
        }

        int lastSelectedIndex = this.selectedIndex;

        if (this.selectedIndex >= 0)
            if (this.selectionStyle == 3)
                if (items[this.selectedIndex].layout != null)
                    items[this.selectedIndex].layout.setBackgroundColor(this.backColor2);

        if (nItemNr >= loadedCount.get())
            this.selectedIndex = -1;
        else
            this.selectedIndex = nItemNr;

        if (this.selectedIndex >= 0) {
            try {
                if (this.layoutKinds[form.orientation] == 2) {
                    android.support.d.a.a.f fGridView = (android.support.d.a.a.f) gridView;
                    if (fGridView != null) {
                        if (loadedCount.get() > 1) {
                            if (scrollToView)
                                fGridView.a(this.selectedIndex);

                            fGridView.setSelectedPosition(this.selectedIndex);
                        } else
                            fGridView.setSelectedPosition(this.selectedIndex);
                    }
                } else {
                    android.support.d.a.a.p pListView = (android.support.d.a.a.p) gridView;
                    if (pListView != null) {
                        if (loadedCount.get() > 1) {
                            if (scrollToView)
                                pListView.a(this.selectedIndex);

                            pListView.setSelectedPosition(this.selectedIndex);
                        } else
                            pListView.setSelectedPosition(this.selectedIndex);
                    }
                }

            } catch (Exception e) {
            }

            if (items[this.selectedIndex].layout != null)
                if (this.selectionStyle == 2) {
                    BorderedLayout itemLayout = (BorderedLayout) items[selectedIndex].layout;
                    selectionOverlay.fixedWidth = itemLayout.fixedWidth;
                    selectionOverlay.fixedHeight = itemLayout.fixedHeight;
                    // Sized to the row's fixed size and added as the last child, so it is drawn
                    // over the row's controls.
                    itemLayout.addView(selectionOverlay, itemLayout.getChildCount(), new AbsoluteLayout.LayoutParams(itemLayout.fixedWidth, itemLayout.fixedHeight, 0, 0));
                }
                else if (this.selectionStyle == 3)
                    ((BorderedLayout) items[this.selectedIndex].layout).setBackgroundColor(this.selectedColor);
        }

        // The new Handler is bound to the calling thread's Looper.
        if (this.selectedIndex != lastSelectedIndex && featureX6)
            (new CommandSender(new Handler(), form)).runActionAsync(form.formId, this.index, "X6");
    }

    /**
     * Resets each non-null loaded row; finishItems does the same with finishAll. Both use the
     * current loadedCount, so callers stop any background load first, as executeQuery and
     * removeItem do.
     */
    public void closeItems() {
        if (this.items == null) return;

        int itemCount = getRecordCount();
        for (int i = 0; i < itemCount; i++)
            if (items[i] != null)
                items[i].resetAll();
    }

    public void finishItems() {
        if (this.items == null) return;

        int itemCount = getRecordCount();
        for (int i = 0; i < itemCount; i++)
            if (items[i] != null)
                items[i].finishAll();
    }



}
