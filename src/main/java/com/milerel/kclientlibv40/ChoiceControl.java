/*
 * Runs a single-choice list control on a form: it keeps parallel values and labels arrays, the
 * selected position and style settings, and shows them through an ItemListView fed by a
 * ChoiceAdapter. addToLayout creates or reuses the view and applies the stored properties, while
 * isChecked saves the current value and detaches the listeners before the view is dropped.
 * loadPossibleAnswers fills the arrays from the local answer table, from a configured database
 * table or SQL expression, or from the previous grid row. Touch, focus and selection events go out
 * as commands through CommandSender, gated by flags set in setFormat. pendingSelectionChanges lets
 * selection changes made by code skip the change command.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

public class ChoiceControl extends ControlItem {
    /**
     * Number of valid entries in values and labels; the adapter and getLength read it, and with 0
     * no adapter is attached.
     */
    int itemCount = 0;
    /**
     * Stored value of each option, parallel to labels; getValue and setValue work on this array,
     * never on the labels.
     */
    String[] values = null;
    String[] labels = null;
    /**
     * 2 or 3 adds the fixed answers from the form's answer table; in table mode, 2 places them
     * before the table rows and 3 after.
     */
    int sourceMode = 0;
    /**
     * 2 reads options from tableName, 3 takes the whole query from sourceExpression, and any other
     * value uses only the fixed answers.
     */
    int dataMode = 0;
    String parentTable = "";
    String childTable = "";
    String descriptionColumn = "";
    String valueColumn = "";
    /**
     * When this equals "2.4", the filter and order clauses go through translateSql instead of
     * evaluateString.
     */
    String queryVersion = "";
    String filterClause = "";
    String orderClause = "";
    String tableName = "";
    String sourceExpression = "";
    /**
     * Zero-based selected row, or -1 when nothing is selected; it is reset to -1 on each reload of
     * the answers.
     */
    int selectedIndex = -1;
    Typeface typeface;
    int typefaceStyle;
    int backgroundColor = 0;

    //mudanças de seleção feitas pelo código, que não devem disparar o evento de mudança
    AtomicInteger pendingSelectionChanges = new AtomicInteger(0);

    //cores personalizadas
    boolean customColors = false;
    int evenRowColor = 0;
    int oddRowColor = 0;
    int selectedBackgroundColor = 0;
    int selectedTextColor = 0;
    /**
     * Row height in pixels, already converted by setStyle; 0 leaves each TextView at its natural
     * height.
     */
    int rowHeight = 0;
    boolean multiLine = false;
    //habilita ou desabilita os eventos
    boolean singleTapEnabled = true;
    boolean focusGainEnabled = true;
    boolean focusLossEnabled = true;
    boolean selectionChangeEnabled = true;
    boolean doubleTapEnabled = true;
    boolean longPressEnabled = true;

    /**
     * Null while the control has no view on screen, so every view update checks it first.
     */
    public ItemListView listView = null;
    ChoiceAdapter adapter = null;

    public ChoiceControl() {
        super();
        offset = 8;
        type = 0;
        // One Bounds per orientation; every geometry method indexes this array with
        // form.orientation.
        bounds = new Bounds[2];
        bounds[0] = new Bounds();
        bounds[1] = new Bounds();
        tag = "";
    }

    /**
     * Binds the control to a ListView, reusing view when one is given, and pushes all stored
     * properties into it. It attaches an adapter only when options exist, reselects the saved
     * value and installs the event listeners; it always returns true.
     */
    @Override
    public boolean addToLayout(AbsoluteLayout layout, int viewId, Context context, View view) {
        //cria a ListView se ela ainda não existe
        if (view != null)
            listView = (ItemListView) view;
        else
            listView = new ItemListView(this, context);

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Each stored property passes through its setter so that a reused view also picks up the
        // current state: setWidth2 carries labelHeight, setText2 the foreground colour,
        // setForeColor the background colour and setChecked2 the editable flag.
        setVisible(visible);
        setWidth2(labelHeight);
        setText2(foreColor);
        setForeColor(backColor);
        setChecked2(editable);

        //atualiza a fonte
        refresh();

        //aplica o estilo
        setStyle(style);

        //cria o adapter apenas se existem itens
        if (itemCount == 0) {
            adapter = null;
            listView.setAdapter(adapter);
        } else {
            adapter = new ChoiceAdapter(this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // suffix holds the value saved by isChecked, or one set before the options existed, so the
        // matching row is reselected here.
        setValue(suffix);

        //se for acrescentada uma ListView nova
        if (view == null) {
            setViewId(viewId);
            // Bounds are converted to pixels with axis 1 for x and width and axis 2 for y and
            // height, the same convention the setters below use.
            layout.addView(getView(), viewId, new AbsoluteLayout.LayoutParams(form.toPixels(bounds[form.orientation].getWidth(), 1), form.toPixels(bounds[form.orientation].getHeight(), 2),
                    form.toPixels(bounds[form.orientation].getX(), 1), form.toPixels(bounds[form.orientation].getY(), 2)));
        } else {
            //aproveita a ListView existente
            AbsoluteLayout.LayoutParams params =
                    (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
            // A reused view keeps its LayoutParams object, which is updated in place for the
            // current orientation.
            params.x = form.toPixels(bounds[form.orientation].getX(), 1);
            params.y = form.toPixels(bounds[form.orientation].getY(), 2);
            params.width = form.toPixels(bounds[form.orientation].getWidth(), 1);
            params.height = form.toPixels(bounds[form.orientation].getHeight(), 2);
            listView.setLayoutParams(params);
        }

        //configura listener para focus changes
        if (focusGainEnabled || focusLossEnabled) {
            // Attached only if some focus event is enabled; the flags are checked again inside, so
            // a later setFormat still decides which command is sent.
            listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && focusGainEnabled) {
                        new CommandSender(new Handler(), form)
                                .runActionAsync(form.formId, index, "X2");
                    }

                    if (!hasFocus && focusLossEnabled) {
                        new CommandSender(new Handler(), form)
                                .runActionAsync(form.formId, index, "X3");
                    }
                }
            });
        }

        //configura listener para touch events
        if (doubleTapEnabled || singleTapEnabled || longPressEnabled) {
            // One detector turns the list's raw touches into single-tap, double-tap and long-press
            // commands.
            final GestureDetector detector =
                    new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            // Returning true for the down event makes the touch listener report
                            // the gesture as handled, so the detector keeps receiving the rest of
                            // it, which tap and long-press detection need.
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            if (!doubleTapEnabled) {
                                return false;
                            }

                            // pointToPosition maps the touch point to a row; INVALID_POSITION
                            // means the touch fell outside every row, such as below the last item.
                            int item = listView.pointToPosition((int) e.getX(), (int) e.getY());
                            //se o toque foi sobre um item, seleciona-o
                            if (item != ListView.INVALID_POSITION) {
                                // selectIndex sends this tap command, paired with the
                                // selection-change command when a change applies.
                                selectIndex(item, "X7");
                            } else {
                                //se o toque não foi sobre item, envia comando genérico
                                new CommandSender(new Handler(), form)
                                        .runActionAsync(form.formId, index, "X7");
                            }
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            if (!singleTapEnabled) {
                                return false;
                            }

                            int item = listView.pointToPosition((int) e.getX(), (int) e.getY());
                            //se o toque foi sobre um item, seleciona-o
                            if (item != ListView.INVALID_POSITION) {
                                selectIndex(item, "X1");
                            } else {
                                //se o toque não foi sobre item, envia comando genérico
                                new CommandSender(new Handler(), form)
                                        .runActionAsync(form.formId, index, "X1");
                            }
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Every long press first deselects the container's last grid, even
                            // when long-press commands are disabled.
                            if (container.lastGrid != null) {
                                container.lastGrid.selectItem(container, false);
                            }

                            if (!longPressEnabled) {
                                return;
                            }

                            int item = listView.pointToPosition((int) e.getX(), (int) e.getY());
                            //se o toque foi sobre um item, seleciona-o
                            if (item != ListView.INVALID_POSITION) {
                                selectIndex(item, "X18");
                            } else {
                                //se o toque não foi sobre item, envia comando genérico
                                new CommandSender(new Handler(), form)
                                        .runActionAsync(form.formId, index, "X18");
                            }
                        }
                    });

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result decides whether this touch counts as consumed.
                    return detector.onTouchEvent(event);
                }
            });
        }

        return true;
    }

    /**
     * Prepares the control to lose its view: it saves the selected value into suffix for the next
     * addToLayout, removes the listeners addToLayout installed and drops the ListView reference;
     * it always returns true.
     */
    @Override
    public boolean isChecked() {
        suffix = getValue();
        //remove os listeners da ListView
        if (listView != null) {
            if (focusGainEnabled || focusLossEnabled) {
                listView.setOnFocusChangeListener(null);
            }
            if (doubleTapEnabled || singleTapEnabled || longPressEnabled) {
                listView.setOnTouchListener(null);
            }
        }
        listView = null;
        return true;
    }

    /**
     * Stores the custom colour settings that the adapter reads on its next getView; nothing here
     * notifies the adapter, so a visible list repaints only on its next refresh.
     */
    public void setStyle(boolean customColors, int rowHeight, int evenRowColor, int oddRowColor, int selectedBackgroundColor,
                         int selectedTextColor, boolean multiLine) {
        this.customColors = customColors;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.selectedTextColor = selectedTextColor;
        // rowHeight becomes pixels only when custom colours are on and the height is positive;
        // otherwise the previous pixel height stays.
        if (this.customColors && rowHeight > 0) {
            this.rowHeight = form.toPixels(rowHeight, 2);
        }
        this.multiLine = multiLine;
    }

    /**
     * The flag drives visibility here: true shows the list and false makes it invisible, and the
     * container then relinks its focus order.
     */
    @Override
    public void setBordered(boolean bordered) {
        if (listView != null) {
            listView.setVisibility(bordered ? View.VISIBLE : View.INVISIBLE);
        }

        container.linkFocusOrder();
    }

    @Override
    public void setWidth2(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    //seleciona o item e dispara os eventos correspondentes
    void selectIndex(int newIndex, String command) {
        // Example: moving from row 2 to row 5 by a single tap, with change events on and no
        // pending count, sends X6 and X1 as a pair; tapping row 5 again, or doing so with change
        // events off, sends only X1.
        int previousIndex = selectedIndex;
        selectedIndex = newIndex;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        boolean changeSent = true;
        // Bound variables are updated before any command is queued, so the commands work with the
        // new value.
        notifySelectionChanged(true);
        if (selectionChangeEnabled && previousIndex != newIndex) {
            // A positive count marks a change made by code: one unit is consumed and the change
            // command is skipped, but the tap command still goes out alone below.
            if (pendingSelectionChanges.get() <= 0) {
                CommandSender sender = new CommandSender(new Handler(), form);
                // An empty command means no tap caused the change, so only the change command is
                // sent.
                if (command.equals("")) {
                    sender.runActionAsync(form.formId, index, "X6");
                } else {
                    sender.runActionPair(form.formId, index, "X6", command);
                }
            } else {
                //mudança feita pelo código: consome sem disparar o evento
                pendingSelectionChanges.decrementAndGet();
                changeSent = false;
            }
        } else {
            changeSent = false;
        }

        //se o comando não foi enviado junto com a mudança, envia-o sozinho
        if (!changeSent && !command.equals("")) {
            new CommandSender(new Handler(), form).runActionAsync(form.formId, index, command);
        }
    }

    /**
     * Clears every event flag, then turns one back on for each token, split by startMarker and
     * compared ignoring case; unknown tokens are ignored, and an empty list disables all events.
     * addToLayout installs listeners only for flags already set, so enabling an event after that
     * cannot add a missing listener.
     */
    @Override
    public void setFormat(String events) {
        singleTapEnabled = false;
        focusGainEnabled = false;
        focusLossEnabled = false;
        selectionChangeEnabled = false;
        doubleTapEnabled = false;
        longPressEnabled = false;
        CMyToken token = new CMyToken(events, CDadosCarregados.startMarker);
        while (token.HasTokens()) {
            String event = token.GetNextToken();
            if (event.equalsIgnoreCase("X1")) {
                singleTapEnabled = true;
                continue;
            }
            if (event.equalsIgnoreCase("X2")) {
                focusGainEnabled = true;
                continue;
            }
            if (event.equalsIgnoreCase("X3")) {
                focusLossEnabled = true;
                continue;
            }
            if (event.equalsIgnoreCase("X6")) {
                selectionChangeEnabled = true;
                continue;
            }
            if (event.equalsIgnoreCase("X7")) {
                doubleTapEnabled = true;
                continue;
            }
            if (event.equalsIgnoreCase("X18")) {
                longPressEnabled = true;
            }
        }
    }

    /**
     * Disabling the ListView also stops Android from calling its touch listener, so no tap
     * commands are sent while the control is not editable.
     */
    @Override
    public void setChecked2(boolean value) {
        //significado: Editable
        editable = value;
        if (listView != null) {
            listView.setEnabled(value);
        }
    }

    /**
     * The style is stored even without a view so that addToLayout can apply it later; only
     * STANDARD draws the border and adds 1-pixel padding.
     */
    @Override
    public void setStyle(BorderStyle bs) {
        style = bs;
        if (listView == null) {
            return;
        }
        listView.drawBorder = style == BorderStyle.STANDARD;
        if (style == BorderStyle.STANDARD) {
            listView.setPadding(1, 1, 1, 1);
        } else {
            listView.setPadding(0, 0, 0, 0);
        }

        listView.invalidate();
    }

    /**
     * Rows read foreColor in getView, so refreshing the adapter is enough to recolour them.
     */
    @Override
    public void setText2(String value) {
        //significado: Foreground Color
        foreColor = value;
        if (listView != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A value that converts to a negative number means transparent (0); any other value is parsed
     * as an ARGB colour, which the adapter also uses for unselected rows when custom colours are
     * off.
     */
    @Override
    public void setForeColor(String s) {
        //significado: Background Color
        backColor = s;
        if (CUtil.StringToInt(s) < 0) {
            backgroundColor = 0;  //Color.Transparent;
        } else {
            backgroundColor = CUtil.parseArgbColor(s);
        }
        if (listView != null) {
            try {
                listView.setBackgroundColor(backgroundColor);
                // For a transparent background, the cache colour hint and the scrolling cache are
                // turned off so that the ListView does not paint a solid colour behind its rows
                // while scrolling.
                if (CUtil.StringToInt(s) < 0) {
                    listView.setCacheColorHint(0);
                    listView.setScrollingCacheEnabled(false);
                }
            } catch (Exception ex) {
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Derives the font style from labelWidth: 1, 4, 5 and 6 add bold, and 3, 4, 6 and 7 add
     * italic, so 4 gives bold italic, 5 bold only and 2 normal. The typeface comes from label and
     * labelWidth, and the adapter applies both.
     */
    @Override
    public void refresh() {
        //atualiza o estilo e o tipo da fonte a usar
        typefaceStyle = Typeface.NORMAL;
        if (labelWidth == 1 || labelWidth == 4 || labelWidth == 5 ||
                labelWidth == 6) {
            typefaceStyle |= Typeface.BOLD;
        }
        if (labelWidth == 3 || labelWidth == 4 || labelWidth == 6 ||
                labelWidth == 7) {
            typefaceStyle |= Typeface.ITALIC;
        }
        typeface = CUtil.createTypeface(label, labelWidth);
    }

    //remove o adapter da ListView
    void blinkLoop() {
        // The detach runs through form.uiHandler because Android views must be changed on the UI
        // thread; with no view there is nothing to detach.
        if (listView != null) {
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    adapter = null;
                    listView.setAdapter(null);
                }
            });
        }
    }

    /**
     * Copia as respostas do mesmo controle na linha anterior do grid, evitando a leitura na base de dados.
     */
    boolean restoreCachedAnswers() {
        // Returns true only when the row above in the last grid holds a ChoiceControl with the
        // same index; its labels and values are copied into new arrays, so the two rows never
        // share them. Example: with grid row 3 selected, row 2 is searched, while row 0 has no row
        // above and returns false.
        if (container.lastGrid == null) {
            return false;
        }

        //verifica se existe a linha imediatamente acima
        int currentRow = container.lastGrid.selectedIndex;
        if (currentRow <= 0) {
            return false;
        }

        ControlList row = container.lastGrid.getItem(currentRow - 1);

        if (row == null) {
            return false;
        }

        //procura este controle na linha anterior
        int itemCount = row.choiceCount;
        ChoiceControl[] values = row.choiceControls;
        for (int i = 0; i < itemCount; ++i) {
            if (values[i].index == index) {
                //reutiliza as respostas anteriores
                this.itemCount = values[i].itemCount;

                this.values = null;
                this.labels = null;
                if (this.itemCount > 0) {
                    this.values = new String[this.itemCount];
                    this.labels = new String[this.itemCount];
                }

                // When itemCount is 0 this loop is skipped and both arrays stay null.
                for (int j = 0; j < this.itemCount; ++j) {
                    this.labels[j] = values[i].labels[j];
                    this.values[j] = values[i].values[j];
                }

                //limpa a lista quando não existem opções para exibir
                if (this.itemCount == 0) {
                    blinkLoop();
                } else {
                    //associa uma nova instância do adapter
                    if (listView != null) {
                        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                            @Override
                            public void refresh() {
                                adapter = new ChoiceAdapter(ChoiceControl.this);
                                listView.setAdapter(adapter);
                            }
                        });
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the options and returns an empty string on success or an error message on failure.
     * The selection is cleared and the adapter removed first, and a new adapter is attached on the
     * UI handler only when options were found. When underlined is set, it first tries to copy the
     * answers from the grid row above.
     */
    String loadPossibleAnswers() {
        //a mudança de seleção feita aqui não deve disparar o evento
        //(fora do modo de toque a lista seleciona sozinha a primeira resposta nova)
        if (listView != null && !listView.isInTouchMode()) {
            pendingSelectionChanges.incrementAndGet();
        }
        // Detaching first means the list stops reading the arrays while they are rebuilt below.
        blinkLoop();

        //antes de popular a lista com novas respostas, remove a seleção anterior
        selectedIndex = -1;
        itemCount = 0;

        if (underlined && restoreCachedAnswers()) {
            return "";
        }

        //agrupa diversos valores que precisam ser passados por referência
        TempVars tempVars = new TempVars();
        tempVars.errorState = new CommandContext();
        tempVars.errorState.index = 0;
        tempVars.errorState.code = 0;
        tempVars.errorState.text = "";
        tempVars.errorState.extra = "";
        tempVars.recordCount = new IntHolder(0);
        tempVars.popup = new IntHolder(0);
        tempVars.subProjectPrefix = form.tablePrefix;

        StringArrayHolder variaveisProject = new StringArrayHolder(null);
        FlagHolder variaveisStringProject = new FlagHolder(null);
        // The project variables for this table prefix are fetched into holders and handed to the
        // evaluator through tempVars.
        CDadosCarregados.getTableVars(form.tablePrefix, variaveisProject, variaveisStringProject);
        tempVars.variaveisProject = variaveisProject.values;
        tempVars.variaveisStringProject = variaveisStringProject.flags;

        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        DatabaseConnection session = new DatabaseConnection();
        ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator(form);

        //lê as respostas possíveis
        int rowCount = 0;
        // The fixed answers come from the MFPGR table of the current prefix, filtered by form and
        // control index and ordered by position; column 0 is the value and column 1 the label.
        if (sourceMode == 2 || sourceMode == 3) {
            String sql = "Select PGRRSP, PGRSCR, PGRPOS From " + form.tablePrefix + "MFPGR " +
                    "Where PGRIDJ = " + form.formId + " And PGRIDC = " +
                    CUtil.intToString(index) + " Order By PGRPOS";

            if (!query.executeSql(sql)) {
                query.freeResults();
                blinkLoop();
                // On failure the list stays detached and empty, and the database error is
                // returned.
                return "Error reading possible answers from the Data Base!\r\n" + query.lastError;
            }

            rowCount = query.getRowCount();
            // For now itemCount holds only the fixed-answer count; table mode adds the table rows
            // to it later.
            itemCount = rowCount;
        }

        if (dataMode != 2 && dataMode != 3) {
            //apenas as respostas possíveis
            if (sourceMode == 2 || sourceMode == 3) {
                if (itemCount > 0) {
                    values = new String[itemCount];
                    labels = new String[itemCount];
                }
                IntHolder i = new IntHolder(0);
                // readAnswers fills both arrays starting at position 0.
                readAnswers(query, i);
            }
        } else {
            //lê a configuração das tabelas
            if (dataMode == 2 ? !session.loadConfigByTable(form.tablePrefix, "", tableName, true)
                    : !session.loadConfigByTable(childTable, parentTable, "", true)) {
                // Before returning, a failed configuration load frees the fixed-answer results and
                // detaches the list.
                query.freeResults();
                blinkLoop();
                return "Error reading the tables from the Data Base!\r\n" +
                        session.errorMessage;
            }

            // scanDescription tells the fill loop whether column 1 holds the value; the expression
            // mode always assumes two columns.
            boolean scanDescription;
            String sql;
            if (dataMode == 2) {
                //inclui a descrição apenas se necessário
                scanDescription = !descriptionColumn.equals("");

                //inclui as colunas de valor e descrição na expressão de seleção
                if (session.useAuthQuery) {
                    // With useAuthQuery, every column and table name is wrapped in double quotes;
                    // without it the names are inserted as they are.
                    sql = "Select \"" + valueColumn + "\"";
                } else {
                    sql = "Select " + valueColumn;
                }
                if (scanDescription) {
                    if (session.useAuthQuery) {
                        sql += ", \"" + descriptionColumn + "\"";
                    } else {
                        sql += ", " + descriptionColumn;
                    }
                }

                if (session.useAuthQuery) {
                    sql += " From " + session.schemaPrefix + "\"" + tableName + "\"";
                } else {
                    sql += " From " + session.schemaPrefix + tableName;
                }
                if (session.noLogOn) {
                    // noLogOn adds a (nolock) hint right after the table name.
                    sql += " (nolock)";
                }

                StringHolder ljOut = new StringHolder("");
                // For version 2.4, both clauses go through translateSql, which receives the base
                // statement through ljOut, so sql is reloaded from it afterwards; the order clause
                // is translated first.
                if (queryVersion.equals("2.4")) {
                    ljOut.value = sql;

                    //traduz a cláusula order by
                    String sqlOrderOut = expressionEvaluator.translateSql(orderClause, ljOut, session.useAuthQuery, session.noLogOn, session.schemaPrefix, tempVars);

                    //traduz a cláusula de filtro
                    String sqlClause = expressionEvaluator.translateSql(filterClause, ljOut, session.useAuthQuery, session.noLogOn, session.schemaPrefix, tempVars);

                    sql = ljOut.value;

                    //processa o filtro, permitindo cláusula ORDER BY/GROUP BY no lugar do WHERE
                    if (!sqlClause.equals("")) {
                        sqlClause = sqlClause.trim();
                        // A filter that starts with ORDER BY or GROUP BY, written with one or two
                        // spaces, is appended as it is; any other filter becomes a Where clause.
                        // For example, "order by NAME" is appended unchanged, while "CODE > 3"
                        // becomes " Where CODE > 3".
                        if (CUtil.leftSubstring(sqlClause, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftSubstring(sqlClause, 8).equalsIgnoreCase("GROUP BY") ||
                                CUtil.leftSubstring(sqlClause, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftSubstring(sqlClause, 9).equalsIgnoreCase("GROUP  BY")) {
                            sql += " " + sqlClause;
                        } else {
                            sql += " Where " + sqlClause;
                        }
                    }

                    //processa a cláusula order by
                    if (!sqlOrderOut.equals("")) {
                        sql += " Order By " + sqlOrderOut.trim();
                    }

                } else {
                    // Other versions evaluate the filter with evaluateString, which also receives
                    // the base statement through ljOut; an empty result adds no Where clause.
                    if (!filterClause.equals("")) {
                        ljOut.value = sql;
                        String parse64 = expressionEvaluator.evaluateString(filterClause, tempVars, 1, 1, ljOut, session.useAuthQuery, session.noLogOn, session.schemaPrefix, null, 0, null, 0);
                        sql = ljOut.value;
                        if (!parse64.equals("")) {
                            sql += " Where " + parse64;
                        }
                    }
                    if (!orderClause.equals("")) {
                        //constroi a clausula order by
                        String parse64 = expressionEvaluator.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
                        if (!parse64.equals("")) {
                            sql += " Order By " + parse64;
                        }
                    }
                }
            } else {
                //a expressão produz o SQL completo
                sql = expressionEvaluator.evaluateString(sourceExpression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
                // The expression's result set is read with the label in column 0 and the value in
                // column 1.
                scanDescription = true;
            }

            //executa a string final
            if (!session.execute(sql)) {
                // A failed query releases both result sets before returning the session error.
                query.freeResults();
                session.close();
                blinkLoop();
                return "Error filling a combo box!\r\n" + session.errorMessage;
            }
            // rowCount already holds the fixed answers when sourceMode is 2 or 3; for example, 2
            // fixed rows and 3 table rows give itemCount 5.
            rowCount += session.getRowCount();

            //após calcular o número total de linhas, dimensiona o array
            itemCount = rowCount;
            if (itemCount > 0) {
                values = new String[itemCount];
                labels = new String[itemCount];
            }

            //posição em values que vai receber o próximo item
            IntHolder i = new IntHolder(0);
            // The shared cursor i sets the order: with sourceMode 2 the fixed answers fill slots
            // 0–1 and the table rows 2–4, while with sourceMode 3 the table rows come first and
            // the fixed answers fill slots 3–4.
            if (sourceMode == 2) {
                readAnswers(query, i);
            }
            session.moveFirst();
            while (!session.isEof()) {
                //se a tabela possui descrição, usa como valor o segundo campo
                labels[i.value] = session.getColumn(0);
                if (scanDescription) {
                    values[i.value] = session.getColumn(1);
                } else {
                    values[i.value] = session.getColumn(0);
                }
                ++i.value;
                session.moveNext();
            }

            if (sourceMode == 3) {
                readAnswers(query, i);
            }

            session.close();
        }

        //associa uma nova instância do adapter
        if (listView != null && itemCount > 0) {
            // The adapter is created and set on the UI handler; with no options, the list stays
            // detached after blinkLoop.
            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    adapter = new ChoiceAdapter(ChoiceControl.this);
                    listView.setAdapter(adapter);
                }
            });
        }
        // The fixed-answer results are released on every path, the error returns above included.
        query.freeResults();
        return "";
    }

    //copia as respostas da query para as listas, a partir da posição indicada
    void readAnswers(SqliteResultSet query, IntHolder i) {
        // Walks the whole result set from its first row and advances the shared index, so the
        // arrays need room from i onward; column 1 becomes the label and column 0 the value.
        for (query.moveFirst(); !query.isAtEnd(); query.moveNext()) {
            labels[i.value] = query.getString(1);
            values[i.value] = query.getString(0);
            ++i.value;
        }
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    private void setSelectedIndexInternal(final int selectedIndex) {
        // The field is set even without a view, so getValue reflects the new selection at once.
        this.selectedIndex = selectedIndex;
        if (listView == null) {
            return;
        }

        // The selection is applied on the UI handler. The counter is raised only when the list's
        // own position differs, so any selectIndex call made while it is raised consumes it and
        // sends no change command.
        CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                //a mudança feita pelo código não deve disparar o evento
                final boolean codeChange = listView.getSelectedItemPosition() != selectedIndex;
                if (codeChange) {
                    pendingSelectionChanges.incrementAndGet();
                }

                listView.setSelection(selectedIndex);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Bound variables are updated directly here, because a selection made by code
                // sends no change command.
                notifySelectionChanged(true);
                if (codeChange) {
                    pendingSelectionChanges.decrementAndGet();
                }
            }
        });
    }

    /**
     * Selects the first option whose value equals newValue; with no match, or no options yet, the
     * selection stays as it was and the value waits in suffix for addToLayout.
     */
    @Override
    public void setValue(String newValue) {
        //armazena o valor, pois na carga inicial as opções podem ainda não existir
        suffix = newValue;

        for (int i = 0; i < itemCount; i++) {
            if (values[i].equals(newValue)) {
                setSelectedIndexInternal(i);
                return;
            }
        }
    }

    public void selectByOneBasedIndex(int i) {
        // Accepts 0 through itemCount: 1 selects row 0, itemCount selects the last row, and 0
        // yields -1, which clears the selection.
        if (i > itemCount) {
            return;
        }

        if (i < 0) {
            return;
        }

        setSelectedIndexInternal(i - 1);
    }

    @Override
    public String getValue() {
        //o valor é o campo value do item selecionado, não o texto exibido
        if (selectedIndex == -1) {
            // With no selection, a control whose dataType is 2 reports "0" and any other reports
            // an empty string.
            return dataType == 2 ? "0" : "";
        }

        String temp = (itemCount != 0 && values != null ? values[selectedIndex] : "");
        return temp;
    }

    @Override
    public void setCaption(String caption2) {
        prefix = caption2;
    }

    /**
     * Returns the label of the selected option rather than its value and caches it in prefix, the
     * field that setCaption otherwise sets.
     */
    @Override
    public String getName() {
        //significado: Text
        int selectedIndex = getSelectedIndex();

        //não existe valor selecionado
        if (selectedIndex < 0) {
            prefix = "";
        } else {
            //se não existem opções para esta combo
            if (itemCount == 0 || values == null) {
                prefix = "";
            } else {
                prefix = labels[selectedIndex];
            }
        }
        return prefix;
    }

    //atualiza as variáveis ligadas ao controle com o valor selecionado
    void notifySelectionChanged(boolean syncToTaskNode) {
        // minValue and maxValue are passed to setVariable as the variable position: minValue in
        // 0..999 is set without a form, maxValue in 0..99 with this form, and values outside those
        // ranges are skipped. The last flag is true unless dataType is 2.
        if (minValue >= 0 && minValue < 1000) {
            CDadosCarregados.setVariable(null, null, minValue, getValue(), true, dataType != 2, form.tablePrefix);
        }
        if (maxValue >= 0 && maxValue < 100) {
            CDadosCarregados.setVariable(form, null, maxValue, getValue(), true, dataType != 2, form.tablePrefix);
        }
    }

    @Override
    public View getView() {
        return listView;
    }

    /**
     * Reapplies the font and replaces the layout params with ones built from the current
     * orientation's bounds.
     */
    @Override
    public void invalidate() {
        if (listView != null) {
            refresh();

            int n = form.orientation;
            listView.setLayoutParams(new AbsoluteLayout.LayoutParams(form.toPixels(bounds[n].getWidth(), 1), form.toPixels(bounds[n].getHeight(), 2),
                    form.toPixels(bounds[n].getX(), 1), form.toPixels(bounds[n].getY(), 2)));
        }
    }

    /**
     * Moves the left edge: the value, converted under scale mode 2 in orientation 1, is stored as
     * the left of the current bounds and applied as params.x.
     */
    @Override
    public void setHeight(int value) {
        //converte a coordenada no modo de escala 2
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            value = form.convertX(value);
        }
        bounds[form.orientation].setLeft(value);

        if (listView != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
            params.x = form.toPixels(value, 1);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Moves the top edge: the value, converted under scale mode 2 in orientation 1, is stored as
     * the top of the current bounds and applied as params.y.
     */
    @Override
    public void setAlign(int value) {
        //converte a coordenada no modo de escala 2
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            value = form.convertY(value);
        }
        bounds[form.orientation].setTop(value);

        if (listView != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
            params.y = form.toPixels(value, 2);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Sets the width: the value, converted under scale mode 2 in orientation 1, is stored in the
     * current bounds and applied as params.width.
     */
    @Override
    public void setX(int value) {
        //converte a coordenada no modo de escala 2
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            value = form.convertX(value);
        }
        bounds[form.orientation].setWidth(value);

        if (listView != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
            params.width = form.toPixels(value, 1);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Sets the height: the value, converted under scale mode 2 in orientation 1, is stored in the
     * current bounds and applied as params.height.
     */
    @Override
    public void setY(int value) {
        //converte a coordenada no modo de escala 2
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            value = form.convertY(value);
        }
        bounds[form.orientation].setHeight(value);

        if (listView != null) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) listView.getLayoutParams();
            params.height = form.toPixels(value, 2);
            listView.setLayoutParams(params);
        }
    }

    /**
     * The geometry getters read only the bounds of the current orientation.
     */
    @Override
    public int getX() {
        return bounds[form.orientation].getX();
    }

    @Override
    public int getY() {
        return bounds[form.orientation].getY();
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
    public int getLength() {
        return itemCount;
    }

    /**
     * The id is also stored in maxLength; listView must already exist, which addToLayout ensures
     * by calling this only after creating it.
     */
    public void setViewId(int value) {
        maxLength = value;
        listView.setId(value);
    }
}
