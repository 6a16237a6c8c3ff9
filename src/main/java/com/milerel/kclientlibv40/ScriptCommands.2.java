package com.milerel.kclientlibv40;

import android.os.Handler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class ScriptCommands {

	boolean busy = false;

	final static String tokenSeparator = CDadosCarregados.startMarker;
	final static String itemSeparator = CDadosCarregados.fieldSeparator;
	final static String pairSeparator = CDadosCarregados.recordSeparator;

	Handler handler;
	CMyFormDlg form;
	ExpressionEvaluator helper;

	boolean executeCommand(ScriptCommand comm, ActionCommand action) {
		DelimitedTokenizer tokenizer = new DelimitedTokenizer(getItemName(comm));
		tokenizer.setDelimiter(tokenSeparator);
		String version = tokenizer.nextToken();
		int type = CUtil.StringToInt(tokenizer.nextToken());
		action.count = 0;
		action.status = 0;

		if(type == 2) { // SP command
			int i;
			String name = tokenizer.nextToken(); // name of stored procedure
			name = CUtil.extractBetween("SPRC(", name, ")");
			tokenizer.nextToken(); // not used
			String arguments = tokenizer.nextToken(); // procedure arguments
			String columns2 = tokenizer.nextToken(); // columns to be created from the returned columns
			boolean unparsed = false; // if argument values are not formatted by their patterns
			String flag = tokenizer.nextToken();
			i = CUtil.StringToInt(flag);
			if(i == 1)
				unparsed = true;
			boolean escape = false;
			flag = tokenizer.nextToken();
			i = CUtil.StringToInt(flag);
			if(i == 1)
				escape = true;
			tokenizer.nextToken(); // not used
			String prj = tokenizer.nextToken(); // project definition
			prj = CUtil.extractBetween("PRJ(", prj, ")");

			// try to resolve the prefix ("")
			String prefix = "";
			if(prj.equals("")) {
				prefix = getItemPrefix(comm);  // same project as current script is
			} else {
				if(prj.equals(CDadosCarregados.serverPort))
					prefix = "";
				else
					prefix = prj + ".";
			}

			// parse names list
			String[] names = null; // stores names from list ([index])
			String[] types = null; // stores types from list ([index])
			String[] cols = null; // stores columns from list ([index])
			int numNames = 0;
			if(!columns2.equals("")) {
				// get number of names
				int index = 0;
				numNames = 1;
				do {
					index = columns2.indexOf(itemSeparator, index + 1);
					if (index != -1) {
						numNames++;
					}
				} while (index != -1);

				names = new String[numNames];
				types = new String[numNames];
				cols = new String[numNames];

				// store all names
				index = 0;
				CMyToken tn = new CMyToken(columns2, itemSeparator);
				while (tn.HasTokens()) {
					CMyToken tn1 = new CMyToken(tn.GetNextToken(), pairSeparator);
					names[index] = tn1.GetNextToken();
					types[index] = tn1.GetNextToken();
					cols[index] = tn1.GetNextToken();
					index++;
				}
			}

			boolean params = !arguments.equals("");	  // arguments passed in script command
			DbSession dbsession = new DbSession();
			boolean success = dbsession.loadConfigByProcedure(prefix, name, true);
			if(!success) {
				// error loading configuration information
			    CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						 "1.299", comm.commandId);
			} else {
				// now try to execute the actual sp
				String sqlstatement = "";
				if (dbsession.useAuthQuery)
					sqlstatement = "{CALL " + dbsession.schemaPrefix + "\"" + dbsession.procedureName + "\" ";
				else
			    	sqlstatement = "{CALL " + dbsession.schemaPrefix + dbsession.procedureName + " ";

				if (params) {  // some params specified
					int ctdparams = CUtil.countOccurrences(arguments, itemSeparator) + 1;
					int paramDataType[] = new int[ctdparams];
					String paramName[] = new String[ctdparams];
					String paramValue[] = new String[ctdparams];

					// get parameter data types and values from the parameters passed in the command
					CMyToken prms = new CMyToken(arguments, itemSeparator);
					int paramIndex = 0;
					while (prms.HasTokens()) {
						String strToken = prms.GetNextToken();
						CMyToken tk = new CMyToken(strToken, pairSeparator);
						paramDataType[paramIndex] = CUtil.StringToInt(tk.GetNextToken());
						paramName[paramIndex] = tk.GetNextToken();
						paramValue[paramIndex] = tk.GetNextToken();

						if ((paramDataType[paramIndex] == 2) || (paramDataType[paramIndex] == 3)) {
							paramValue[paramIndex] = evaluateSimple(paramValue[paramIndex], getItemVars(comm));
						} else {
							// format values that have a pattern
							if ((unparsed == false) && ((paramDataType[paramIndex] == 3) && !paramName[paramIndex].equals(""))) {
								// date
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else if ((unparsed == false) && ((paramDataType[paramIndex] == 4) && !paramName[paramIndex].equals(""))) {
								// date/time
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else if ((unparsed == false) && ((paramDataType[paramIndex] == 8) && !paramName[paramIndex].equals(""))) {
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else {
								paramValue[paramIndex] = evaluateText(paramValue[paramIndex], getItemVars(comm));
								if (escape == true) {
									// simply add quotes (') and escape existing quotes
									paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
									paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								} else // simply add quotes (')
									paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
							}
						}
						paramIndex++;
					}
				 	// now add all parameters
					if(ctdparams > 0)
						sqlstatement += "(";
					for (i = 0; i < ctdparams; i++) {
						if (i == 0)
							sqlstatement += paramValue[i];
						else
							sqlstatement += ", " + paramValue[i];
					}
					if(ctdparams > 0)
						sqlstatement += ")";
				}
				sqlstatement = sqlstatement + "}";
				// run command, if it fails, log results
				if (!dbsession.execute(sqlstatement)) {
					// error executing SQL command
					CDadosCarregados.setResult(getItemErrorState(comm), -203, "Error executing a procedure in a remote database!\r\n" +
						dbsession.errorMessage, "1.302", comm.commandId);
				} else {
					String resultingTypes = "";
					String readyToSendCols = "";
					String readyToSendAlias = "";
					for(i = 0; i < numNames; i++) {
						// column names, first one
						if(i == 0) {
							readyToSendCols = cols[i];
							readyToSendAlias = names[i];
							// column types, first one
							if(unparsed == true)
								resultingTypes = "";
							else
								resultingTypes = types[i];
						} else { // rest of column names, separated by itemSeparator
							readyToSendCols = readyToSendCols + itemSeparator + cols[i] ;
							readyToSendAlias = readyToSendAlias + itemSeparator + names[i];
							// column types, rest of them, separated by itemSeparator
							if (unparsed == true)
								resultingTypes = resultingTypes + itemSeparator;
							else
								resultingTypes = resultingTypes + itemSeparator + types[i];
						}
					}

					action.typeB = 2;
					action.payload = dbsession.getCursor();
					action.count = dbsession.getRowCount();
					action.status = 0;
					action.names = readyToSendCols;
					action.values = readyToSendAlias;
					action.types = resultingTypes;
					action.local = false;
					dbsession.close();
					CDadosCarregados.clearResult(getItemErrorState(comm));
					return(true);
				}
				dbsession.close();
			}
			return(false);
		} else if(type == 3) {	// query command
			String cols = tokenizer.nextToken(); // table definitions
			DbSession dbsession = new DbSession();
			// the first table selects the configuration
			String tblName = CUtil.extractBetween("TBL(", CUtil.substringBefore(cols, pairSeparator), ")");
			if(!dbsession.loadConfigByTable(getItemPrefix(comm), "", tblName, true)) {
				// error loading configuration information
				CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						"1.303", comm.commandId);
				return(false);
			}

			boolean unparsed;
			String cmd;
			String tblColumnNames;
			String tblColumnTypes;
			String tblColumnAliases;
			String tblFrom;
			String tblSQLColumns;
			if(type == 3) {
				cmd = tokenizer.nextToken(); // SQL condition
				String orderby_S = tokenizer.nextToken();
				unparsed = CUtil.StringToLong(orderby_S) == 1L || dbsession.local;

				for (int i = 0; i < cols.length(); i++)
				{
					char ch = cols.charAt(i);
					char chsep = itemSeparator.charAt(0);
				}

				// parse all tables used in the commands, so multiple tables can be supported
				DelimitedTokenizer tblTokenizer = new DelimitedTokenizer(cols);
				tblTokenizer.setDelimiter(itemSeparator);

				tblFrom = "";
				tblColumnNames = "";
				tblColumnAliases = "";
				tblColumnTypes = "";
				tblSQLColumns = "";
				while(tblTokenizer.hasMoreTokens()) {
					DelimitedTokenizer tbl = new DelimitedTokenizer(tblTokenizer.nextToken());
					tbl.setDelimiter(pairSeparator);
					String tblName1 = tbl.nextToken(); // table name
					tblName1 = CUtil.extractBetween("TBL(", tblName1, ")");
					String tblcolumnnames = tbl.nextToken();
					String tblcolumnaliases = tbl.nextToken();
					String tblcolumntypes = tbl.nextToken();
					String tblcolumnsqlorder = tbl.nextToken();
					String tblcolumnsqlnames = tbl.nextToken();
					// now add this table's names to the global variables, for later mapping
					tblcolumnaliases = tblcolumnaliases.replace(',',itemSeparator.charAt(0));
					tblcolumntypes = tblcolumntypes.replace(',',itemSeparator.charAt(0));
					tblcolumnsqlnames = tblcolumnsqlnames.replace(',',itemSeparator.charAt(0));
					if (!tblColumnNames.equals(""))
						tblColumnNames += itemSeparator + tblcolumnsqlnames;
					else
						tblColumnNames = tblcolumnsqlnames;
					if (!tblColumnAliases.equals(""))
						tblColumnAliases += itemSeparator + tblcolumnaliases;
					else
						tblColumnAliases = tblcolumnaliases;
					if (!tblColumnTypes.equals(""))
						tblColumnTypes += itemSeparator + tblcolumntypes;
					else
						tblColumnTypes = tblcolumntypes;

					if (tblFrom.equals("")) {
						if(dbsession.useAuthQuery)
							tblFrom = (dbsession.noLogOn)?(dbsession.schemaPrefix + "\"" +tblName1+"\"(nolock)"):(dbsession.schemaPrefix + "\"" +tblName1+"\"");
						else
							tblFrom = (dbsession.noLogOn)?(dbsession.schemaPrefix + tblName1 + "(nolock)"):(dbsession.schemaPrefix + tblName1);
					} else {
						if(dbsession.useAuthQuery)
							tblFrom = (dbsession.noLogOn)?(tblFrom + ", "+dbsession.schemaPrefix+"\""+ tblName1 + "\"(nolock)"):(tblFrom + ", "+ dbsession.schemaPrefix +"\""+ tblName1 + "\"");
						else
							tblFrom = (dbsession.noLogOn)?(tblFrom + ", "+ dbsession.schemaPrefix + tblName1 + "(nolock)"):(tblFrom + ", "+ dbsession.schemaPrefix + tblName1);
					}
					DelimitedTokenizer nms = new DelimitedTokenizer(tblcolumnnames);
					nms.setDelimiter(",");
					DelimitedTokenizer sqlOrder = new DelimitedTokenizer(tblcolumnsqlorder);
					sqlOrder.setDelimiter(",");
					while(nms.hasMoreTokens()) {
						String colName = CUtil.extractBetween("COL(", nms.nextToken(), ")");
						String sqlname = sqlOrder.nextToken();
						if (tblSQLColumns.equals("")) {
							tblSQLColumns += "Select " + sqlname;
							if(dbsession.useAuthQuery) {
								String el = dbsession.schemaPrefix + "\"" + tblName1 + "\"";
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + ".\"" + colName + "\")"; // add table name as prefix
								} else {
									tblSQLColumns += el + ".\"" + colName + "\""; // add table name as prefix
								}
							} else {
								String el = dbsession.schemaPrefix + tblName1;
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + "." + colName + ")"; // add table name as prefix
								} else {
									tblSQLColumns += el + "." + colName; // add table name as prefix
								}
							}
						} else {
							tblSQLColumns += ", " + sqlname;
							if(dbsession.useAuthQuery) {
								String el = dbsession.schemaPrefix + "\"" + tblName1 + "\"";
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + ".\"" + colName + "\")"; // add table name as prefix
								} else {
									tblSQLColumns += el + ".\"" + colName + "\""; // add table name as prefix
								}
							} else {
								String el = dbsession.schemaPrefix + tblName1;
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + "." + colName + ")"; // add table name as prefix
								} else {
									tblSQLColumns += el + "." + colName; // add table name as prefix
								}
							}
						}
					}
				}
			} else {
				cmd = "";
				tblSQLColumns = "";
				tblFrom = "";
				tblColumnNames = "";
				tblColumnAliases = "";
				tblColumnTypes = "";
				unparsed = true;
			}

			// build the SELECT command
			String cmd1;
			if(!cmd.equals("")) {
				if(version.equals("2.4")) {
					// add the tables of FIELD(<table>,...) tokens to the table list
					DelimitedTokenizer dt = new DelimitedTokenizer(cmd);
					dt.setDelimiter(" ");
					dt.blockStart = "FIELD(";
					dt.blockEnd = ")";
					while (dt.hasMoreTokens()) {
						String stk1 = dt.nextToken();
						if (CUtil.leftSubstring(stk1, 5).equalsIgnoreCase("FIELD")) {
							String stk2 = CUtil.midSubstring(stk1, 6, stk1.indexOf(',') - 6);
							String el;
							if (dbsession.useAuthQuery) {
								if (dbsession.noLogOn)
									el = dbsession.schemaPrefix + "\"" + stk2 + "\"(nolock)";
								else
									el = dbsession.schemaPrefix + "\"" + stk2 + "\"";
							} else if (dbsession.noLogOn) {
								el = dbsession.schemaPrefix + stk2 + "(nolock)";
							} else {
								el = dbsession.schemaPrefix + stk2;
							}
							// find if table is included in the table list
							if (tblFrom.indexOf(',') == -1) {
								if (!tblFrom.equalsIgnoreCase(el)) {
									tblFrom = tblFrom + ", " + el;
								}
								continue;
							}
							DelimitedTokenizer fl = new DelimitedTokenizer(tblFrom);
							fl.setDelimiter(",");
							boolean addTable = true;
							while (fl.hasMoreTokens()) {
								String thistable = CUtil.trimLeadingSpaces(fl.nextToken());
								if (thistable.equalsIgnoreCase(el)) {
									// table found, exit loop
									addTable = false;
									break;
								}
							}
							if (addTable == true) {
								tblFrom = tblFrom + ", " + el;
							}
						}
					}
					String base = tblSQLColumns + " From " + tblFrom;
					if (!cmd.equals("")) {
						StringHolder fnsql = new StringHolder(base + " Where ");
						fnsql.value = fnsql.value + helper.translateSql(cmd, fnsql, dbsession.useAuthQuery, dbsession.noLogOn, dbsession.schemaPrefix, getItemVars(comm));
						cmd1 = fnsql.value;
						// drop an empty WHERE clause
						if (CUtil.rightSubstring(CUtil.trimTrailingSpaces(cmd1), 6).equalsIgnoreCase(" Where"))
							cmd1 = base;
					} else {
						cmd1 = base;
					}
				} else {
					StringHolder fnsql = new StringHolder(tblSQLColumns + " From " + tblFrom);
					String where = helper.evaluateString(cmd, getItemVars(comm), 1, 1, fnsql, dbsession.useAuthQuery, dbsession.noLogOn, dbsession.schemaPrefix,
							null, 0, null, 0);
					if(!where.equals(""))
						cmd1 = fnsql.value + " Where " + where;
					else
						cmd1 = fnsql.value;
				}
			} else {
				cmd1 = tblSQLColumns + " From " + tblFrom;
			}
			// now execute it
			if(!dbsession.execute(cmd1)) {	// error executing query
				CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, "Error executing an SQL query!\r\n" +
					dbsession.errorMessage, "1.307", comm.commandId);
				dbsession.close();
				return(false);
			}
			action.typeB = 3;
			action.count = dbsession.getRowCount();
			action.columns = dbsession.getColumnCount();
			action.status = 0;
			action.payload = dbsession.getCursor();
			action.names = tblColumnNames;
			action.values = tblColumnAliases;
			if (unparsed == true)
				action.types = "";
			else
				action.types = tblColumnTypes;
			action.local = dbsession.local;
			// record count of the script variables
			getItemVars(comm).recordCount.value = dbsession.getRowCount();

			dbsession.localQuery = null;
			dbsession.close();
		} else if(type == 4) {	// SQL command
			String name1 = tokenizer.nextToken(); // database profile
			String cmd = tokenizer.nextToken(); // SQL command
			String cols = tokenizer.nextToken(); // column names
			tokenizer.nextToken(); // not used
			String prj = tokenizer.nextToken(); // project definition
			name1 = CUtil.extractBetween("DBPRF(", name1, ")");
			prj = CUtil.extractBetween("PRJ(", prj, ")");

			// try to resolve the prefix ("")
			String prefix = "";
			if(prj.equals("")) {
				prefix = getItemPrefix(comm);  // same project as current script is
			} else {
				if(prj.equals(CDadosCarregados.serverPort))
					prefix = "";
				else
					prefix = prj + ".";
			}

			DbSession dbsession = new DbSession();
			boolean success = dbsession.loadConfigByTable(prefix, name1, "", true);
			if(!success) {
				// error loading configuration information
			    CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						 "1.310", comm.commandId);
			    return(false);
			} else {
				String cmd1 = CUtil.trimLeadingSpaces(evaluateText(cmd, getItemVars(comm)));
				// now execute it
				if(!dbsession.execute(cmd1)) {
					// error executing SQL command
					CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, "Error executing an SQL query!\r\n" +
						dbsession.errorMessage, "1.314", comm.commandId);
					dbsession.close();
					return(false);
				} else {
					action.typeB = 4;
					action.payload = dbsession.getCursor();
					action.count = dbsession.getRowCount();
					action.columns = dbsession.getColumnCount();
					action.status = 0;
					action.names = cols;
					action.values = "";
					action.types = "";
					action.local = dbsession.local;
					// record count of the script variables
					getItemVars(comm).recordCount.value = dbsession.getRowCount();

					dbsession.localQuery = null;
					dbsession.close();
				}
			}
		} else if(type == 1) {	// Control Source command
			String ctrl = tokenizer.nextToken(); // control ID
			ctrl = CUtil.extractBetween("CTRL(", ctrl, ")");
			int ctrlID = CUtil.StringToInt(ctrl);
			// find control by ID
			TableControl ctr = null;
			for (int i = 0; i < form.controls2.controlCount; i++) {
				if (form.controls2.controls[i].id == ctrlID) {
					ctr = form.controls2.controls[i];
					break;
				}
			}
			action.typeB = 1;
			action.payload = ctr;
			action.count = ctr.getRowCount();
			if((action.count > 0) && (ctr.hasAppendRow == true)) {
				action.count -= 2;
			}
			action.names = tokenizer.nextToken();	// control source path
			action.status = 0;
		} else if(type == 7) {	// set value command
			String remote = tokenizer.nextToken(); // set remote (another form) or local (current form)
			String controlname = tokenizer.nextToken(); // control name
			String target; // form name or control name
			if(remote.equals("1"))
				target = evaluateText(tokenizer.nextToken(), getItemVars(comm)); // target
			else
				target = evaluateSimple(tokenizer.nextToken(), getItemVars(comm)); // target
			String cond = tokenizer.nextToken();
			String onScreen = tokenizer.nextToken();

			form.SetTarget(controlname, target, true, (remote.equals("1"))?true:false, getItemVars(comm));
			action.typeB = 7;
			action.count = 2;
			action.columns = 0;
			action.status = 0;
			action.payload = new String("");
			action.text = onScreen;
			action.names = controlname;
			action.values = remote;
			action.extra = cond;
			action.types = "";
			action.local = true;
		}  else if(type == 8) {	 // Run JSON struct
			String json = tokenizer.nextToken();
			json = evaluateText(json, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			String returnvartype = tokenizer.nextToken();
			JSONArray arr = null;
			Object o = null;
			try {
				JSONTokener tk = new JSONTokener(json);
				o = tk.nextValue();
			} catch(Exception e) {
				CDadosCarregados.setResult(getItemErrorState(comm), -2001, "Error loading JSON!\r\n" +
					CUtil.exceptionText(e), "1.2041", comm.commandId);
				return false;
			}

			// a JSON null leaves the array empty
			if(o == JSONObject.NULL) {
			} else if (o instanceof JSONArray == false) {
				CDadosCarregados.setResult(getItemErrorState(comm), -2003, "JSON is not an array!", "1.2042", comm.commandId);
				return false;
			} else {
				try {
					arr = (JSONArray)o;
				} catch(Exception e) {
					arr = null;
				}
			}

			action.typeB = 8;
			action.count = Integer.MAX_VALUE;
			action.status = 0;
			action.payload = arr;
			action.names = returnvar;
			action.values = returnvartype;
			action.local = true;
		} else if(type == 6) {	 // Run XML Doc
			String XML = tokenizer.nextToken(); // XML structure, as text
			XML = evaluateText(XML, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			returnvar = evaluateText(returnvar, getItemVars(comm));
			String returncomm = tokenizer.nextToken();
			boolean returnExecComm = CUtil.StringToInt(evaluateSimple(returncomm, getItemVars(comm))) == 1 ;
			String varlist = tokenizer.nextToken();
			String binds = tokenizer.nextToken();

			// parse the XML string passed into a new DOM doc
			StringHolder sh = new StringHolder("");
			Document doc = CUtil.parseXmlDocument(XML, sh);
			if(doc == null) {
				// error parsing the xml structure
				CDadosCarregados.setResult(getItemErrorState(comm), -1001, "Error loading XML structure!\r\n" +
						sh.value, "1.317", comm.commandId);
				return false;
			}

			action.typeB = 6;
			action.count = Integer.MAX_VALUE;
			action.columns = 0;
			action.status = 0;
			action.payload = doc;
			action.text = returnvar;
			action.flagD = returnExecComm;
			action.names = varlist;
			action.path = binds;
			action.values = "";
			action.types = "";
			action.local = true;
		} else if(type == 5) {	 // Run Proc
			String cond = tokenizer.nextToken();
			cond = evaluateText(cond, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			returnvar = evaluateText(returnvar, getItemVars(comm));
			String argflags = tokenizer.nextToken();

			action.typeB = 5;
			action.count = 1;
			action.columns = 0;
			action.status = 0;
			action.payload = cond;
			action.text = returnvar;
			action.names = argflags;
			action.values = "";
			action.types = "";
			action.local = true;

		} else {// unknown command, ignore it

		}
		CDadosCarregados.clearResult(getItemErrorState(comm));
		return(true);
	}
}
