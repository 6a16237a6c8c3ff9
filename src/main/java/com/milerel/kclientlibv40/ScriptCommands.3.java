package com.milerel.kclientlibv40;

import android.os.Handler;

public class ScriptCommands {
	static final String tokenSeparator = CDadosCarregados.startMarker;
	static final String itemSeparator = CDadosCarregados.fieldSeparator;
	static final String pairSeparator = CDadosCarregados.recordSeparator;

	boolean busy = false;

	Handler handler;
	CMyFormDlg form;
	ExpressionEvaluator helper;

	// Builds and runs an insert (1), update (2), select (3) or delete (4) statement.
	boolean executeCommand(ScriptCommand command) {
		CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
		String version = tokens.GetNextToken();
		int commandType = CUtil.StringToInt(tokens.GetNextToken());
		String tables = tokens.GetNextToken();
		DatabaseConnection db = new DatabaseConnection();
		String tableName;
		if (commandType == 3) {
			tableName = CUtil.extractBetween("TBL(", CUtil.substringBefore(tables, pairSeparator), ")");
		} else {
			tableName = CUtil.extractBetween("TBL(", tables, ")");
		}
		if (!db.loadConfigByTable(getItemPrefix(command), "", tableName, true)) {
			CDadosCarregados.setError(getItemErrorState(command),
					db.errorCode,
					db.errorMessage,
					"1.125",
					command.path
					);
			return false;
		}

		int assignFields;
		String fields;
		String filter;
		int commaTables;
		int markRecno;
		String fieldFormats;
		String fieldTypes;
		String fieldNames;
		String sCMD;
		String sFrom;

		if (commandType == 1 || commandType == 2) {
			fields = tokens.GetNextToken();
			if (commandType == 1) {
				filter = "";
			} else {
				filter = tokens.GetNextToken();
			}
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1 || db.local) {
				commaTables = 1;
			} else {
				commaTables = 0;
			}
			// when set, single quotes in values are escaped
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1) {
				markRecno = 1;
			} else markRecno = 0;
			sCMD = "";
			sFrom = "";
			fieldNames = "";
			fieldTypes = "";
			assignFields = 1;
			fieldFormats = "";
		} else if (commandType == 3) {
			filter = tokens.GetNextToken();
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1 || db.local) {
				commaTables = 1;
			} else {
				commaTables = 0;
			}
			// when set, the targets are assigned even if no record was found
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1) {
				assignFields = 1;
			} else assignFields = 0;

			CMyToken tokens1 = new CMyToken(tables, itemSeparator);

			sFrom = "";
			fieldNames = "";
			fieldTypes = "";
			fieldFormats = "";
			sCMD = "";
			fields = "";
			while (tokens1.HasTokens()) {
				CMyToken tokens2 = new CMyToken(tokens1.GetNextToken(), pairSeparator);
				tables = CUtil.extractBetween("TBL(", tokens2.GetNextToken(), ")");
				fields = tokens2.GetNextToken();
				String fieldType = tokens2.GetNextToken();
				String fieldFormat = tokens2.GetNextToken();
				String fieldFunctions = tokens2.GetNextToken();
				String fieldName = tokens2.GetNextToken();
				if (fieldNames.equals( "" ))
					fieldNames = fieldName;
				else fieldNames += ("," + fieldName);
				if (fieldTypes.equals( "" ))
					fieldTypes = fieldType;
				else fieldTypes += ("," + fieldType);
				if (fieldFormats.equals( "" ))
					fieldFormats = fieldFormat;
				else fieldFormats += ("," + fieldFormat);
				if (sFrom.equals( "" )) {
					if (db.useAuthQuery) {
						if (db.noLogOn) {
							sFrom = db.schemaPrefix + "\"" + tables + "\"" + "(nolock)";
						} else {
							sFrom = db.schemaPrefix + "\"" + tables + "\"";
						}
					} else {
						if (db.noLogOn) {
							sFrom = db.schemaPrefix + tables + "(nolock)";
						} else {
							sFrom = db.schemaPrefix + tables;
						}
					}
				} else {
					if (db.useAuthQuery) {
						if (db.noLogOn) {
							sFrom += (", " + db.schemaPrefix + "\"" + tables + "\"" + "(nolock)");
						} else {
							sFrom += (", " + db.schemaPrefix + "\"" + tables + "\"");
						}
					} else {
						if (db.noLogOn) {
							sFrom += (", " + db.schemaPrefix + tables + "(nolock)");
						} else {
							sFrom += (", " + db.schemaPrefix + tables);
						}
					}
				}
				DelimitedTokenizer columns = new DelimitedTokenizer(fields);
				columns.setSeparators(",");
				DelimitedTokenizer functions = new DelimitedTokenizer(fieldFunctions);
				functions.setSeparators(",");
				while (columns.hasTokens()) {
					String column = CUtil.extractBetween("COL(", columns.nextToken(), ")");
					String function = functions.nextToken();
					if (sCMD.equals( "" )) {
						sCMD = "Select " + function;
					} else {
						sCMD += ", " + function;
					}
					String qualifiedColumn;
					if (db.useAuthQuery) {
						qualifiedColumn = db.schemaPrefix + "\"" + tables + "\"" + ".\"" + column + "\"";
					} else {
						qualifiedColumn = db.schemaPrefix + tables + "." + column;
					}
					// a function such as SUM wraps the column
					if (!function.equals( "" )) {
						sCMD += "(" + qualifiedColumn + ")";
					} else {
						sCMD += qualifiedColumn;
					}
				}
			}
			markRecno = 1;
			tableName = tables;
		} else {
			if (commandType == 4) {
				filter = tokens.GetNextToken();
			} else {
				tableName = tables;
				filter = "";
			}
			sCMD = "";
			sFrom = "";
			fields = "";
			fieldNames = "";
			fieldTypes = "";
			fieldFormats = "";
			markRecno = 1;
			assignFields = 1;
			commaTables = 0;
		}

		String newParams;

		if (commandType == 1) {
			String sqlHead;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				sqlHead = "Insert Into " + db.schemaPrefix + "\"" + tableName + "\" (M_SYN, ";
			} else {
				if (db.useAuthQuery) {
					sqlHead = "Insert Into " + db.schemaPrefix + "\"" + tableName + "\" (";
				} else {
					sqlHead = "Insert Into " + db.schemaPrefix + tableName + " (";
				}
			}
			String values;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				values = " Values(" + "'N', ";
			} else {
				values = " Values(";
			}

			CMyToken tokens1 = new CMyToken(fields, itemSeparator);
			String columnList = "";
			boolean insertFirstParam = true;
			while ( tokens1.HasTokens() ) {
				String sTemp = tokens1.GetNextToken();
				if (sTemp.equals( "" ))
					break;
				CMyToken tokens2 = new CMyToken(sTemp, pairSeparator);
				String column = CUtil.extractBetween("COL(", tokens2.GetNextToken(), ")");
				String typeNode = tokens2.GetNextToken();
				String formatNode = tokens2.GetNextToken();
				String valueNode = tokens2.GetNextToken();
				if (insertFirstParam) {
					insertFirstParam = false;
				} else {
					columnList += ", ";
					values += ", ";
				}

				if (db.useAuthQuery) {
					columnList += "\"" + column + "\"";
				} else {
					columnList += column;
				}

				if (typeNode.equals( "2" )) {
					values += evaluateSimple(valueNode, getItemVars(command));
				} else if (commaTables != 1 && typeNode.equals( "3" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					// a format with parentheses is a database function and is not quoted
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "4" ) && !formatNode.equals("")) {
					String temp = CUtil.parseTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "8" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else {
					String temp = evaluateText(valueNode, getItemVars(command));
					if (markRecno == 1)
						temp = temp.replace("'", "''");
					values += "'" + temp + "'";
				}
			}
			newParams = sqlHead + columnList + ")" + values + ")";
		} else if (commandType == 2) {
			if (db.useAuthQuery) {
				newParams = "Update  " + db.schemaPrefix + "\"" + tableName + "\"" + " ";
			} else  {
				newParams = "Update  " + db.schemaPrefix + tableName + " ";
			}
			String assignments;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				assignments = " Set " + "M_SYN" + "  = " + "'N'" + ", ";
			} else {
				assignments = " Set ";
			}
			boolean insertFirstParam = true;
			CMyToken tokens1 = new CMyToken(fields, itemSeparator);
			while (tokens1.HasTokens()) {
				String sTemp = tokens1.GetNextToken();
				if (sTemp.equals("")) {
					break;
				}
				CMyToken tokens2 = new CMyToken(sTemp, pairSeparator);
				String column = CUtil.extractBetween("COL(", tokens2.GetNextToken(), ")");
				String typeNode = tokens2.GetNextToken();
				String formatNode = tokens2.GetNextToken();
				String valueNode = tokens2.GetNextToken();
				if (insertFirstParam) {
					insertFirstParam = false;
				} else {
					assignments += ", ";
				}
				if (db.useAuthQuery) {
					assignments += "\"" + column + "\"" + " = ";
				} else {
					assignments += column + " = ";
				}
				if (typeNode.equals( "2" )) {
					assignments += evaluateSimple(valueNode, getItemVars(command));
				} else if (commaTables != 1 && typeNode.equals( "3" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "4" ) && !formatNode.equals("")) {
					String temp = CUtil.parseTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "8" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else {
					String temp = evaluateText(valueNode, getItemVars(command));
					if (markRecno == 1)
						temp = temp.replace("'", "''");
					assignments += "'" + temp + "'";
				}
			}
			newParams += assignments;
			if (!filter.equals("")) {
				if (version.equals("2.4")) {
					filter = CUtil.trimTrailingSpaces(helper.translateSql(filter, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command)));
				} else {
					filter = CUtil.trimTrailingSpaces(helper.evaluateString(filter, getItemVars(command), 1, 1, null, db.useAuthQuery, false, db.schemaPrefix, null, 0, null, 0));
				}
				if (!filter.equals(""))
					newParams += (" Where " + filter);
			}
			// an update without a filter is refused when the safety flag is set
			if (filter.equals("")) {
				if (db.local) {
					if (CDadosCarregados.connected) {
						CDadosCarregados.setError(getItemErrorState(command),
								-104,
								"Error executing an SQL query!\r\n" +
								"This is a safety feature from Tessaro to prevent an update statment offline without a filter!\r\n" +
								"Please contact your software vendor!",
								"1.129",
								command.path
								);
						db.close();
						return false;
					}
				} else if (CDadosCarregados.printing) {
					CDadosCarregados.setError(getItemErrorState(command),
							-204,
							"Error executing an SQL query!\r\n" +
							"This is a safety feature from Tessaro to prevent an update statment online without a filter!\r\n" +
							"Please contact your software vendor!",
							"1.130",
							command.path
							);
					db.close();
					return false;
				}
			}
		} else {
			if (commandType == 3) {
				if (filter.equals("")) {
					newParams = sCMD + " From " + sFrom;
				} else if (version.equals("2.4")) {
					// add the tables named in FIELD(...) of the filter to the From part
					DelimitedTokenizer words = new DelimitedTokenizer(filter);
					words.setSeparators(" ");
					words.groupStart = "FIELD(";
					words.groupEnd = ")";

					while (words.hasTokens()) {
						String tempString = words.nextToken();
						if ((CUtil.leftSubstring(tempString, 5)).compareToIgnoreCase("FIELD") == 0) {
							String sTemp = CUtil.midSubstring(tempString, 6, tempString.indexOf(',')-6);
							String qualifiedTable;
							if (db.useAuthQuery) {
								if (db.noLogOn)
									qualifiedTable = db.schemaPrefix + "\"" +  sTemp + "\"" + "(nolock)";
								else
									qualifiedTable = db.schemaPrefix + "\"" +  sTemp + "\"";
							} else {
								if (db.noLogOn)
									qualifiedTable = db.schemaPrefix + sTemp + "(nolock)";
								else
									qualifiedTable = db.schemaPrefix + sTemp;
							}
							if (sFrom.indexOf( ',' ) == -1) {
								if (sFrom.compareToIgnoreCase(qualifiedTable) != 0)
									sFrom += ", " + qualifiedTable;
								continue;
							}
							DelimitedTokenizer fromTables = new DelimitedTokenizer(sFrom);
							fromTables.setSeparators(",");
							boolean add = true;
							while (fromTables.hasTokens()) {
								if (CUtil.trimSpaces(fromTables.nextToken()).compareToIgnoreCase(qualifiedTable) == 0) {
									add = false;
								}
							}
							if (add)
								sFrom += ", " + qualifiedTable;
						}
					}

					String selectFrom = sCMD + " From " + sFrom;
					if (!filter.equals("")) {
						StringHolder sParams = new StringHolder(selectFrom + " Where ");
						String condition = helper.translateSql(filter, sParams, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command) );
						newParams = sParams.value + condition;
						// drop a trailing Where with no condition
						if (CUtil.rightSubstring(CUtil.trimTrailingSpaces(newParams), 6).equalsIgnoreCase(" Where")) {
							newParams = selectFrom;
						}
					} else {
						newParams = selectFrom;
					}
				} else {
					StringHolder sParams = new StringHolder(sCMD + " From " + sFrom);
					String condition = helper.evaluateString(filter, getItemVars(command), 1, 1, sParams, db.useAuthQuery, db.noLogOn, db.schemaPrefix, null, 0, null, 0);
					newParams = sParams.value;
					if (!condition.equals(""))
						newParams += (" Where " + condition);
				}
			} else if (commandType != 4) {
				newParams = "";
			} else {
				if (db.useAuthQuery) {
					newParams = "Delete From  " + db.schemaPrefix + "\"" + tableName + "\"" + " ";
				} else  {
					newParams = "Delete From  " + db.schemaPrefix + tableName + " ";
				}
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						filter = CUtil.trimTrailingSpaces(helper.translateSql(filter, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command) ));
						if (!filter.equals(""))
							newParams += (" Where " + filter);
					} else {
						filter = CUtil.trimTrailingSpaces(helper.evaluateString(filter, getItemVars(command), 1, 1, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, null, 0, null, 0));
						if (!filter.equals(""))
							newParams += (" Where " + filter);
					}
				}
				// a delete without a filter is refused when the safety flag is set
				if (filter.equals("")) {
					if (db.local) {
						if (CDadosCarregados.connected) {
							CDadosCarregados.setError(getItemErrorState(command),
									-104,
									"Error executing an SQL query!\r\n" +
									"This is a safety feature from Tessaro to prevent a delete statment offline without a filter!\r\n" +
									"Please contact your software vendor!",
									"1.131",
									command.path
									);
							db.close();
							return false;
						}
					} else if (CDadosCarregados.printing) {
						CDadosCarregados.setError(getItemErrorState(command),
								-204,
								"Error executing an SQL query!\r\n" +
								"This is a safety feature from Tessaro to prevent a delete statment online without a filter!\r\n" +
								"Please contact your software vendor!",
								"1.132",
								command.path
								);
						db.close();
						return false;
					}
				}
			}
		}

		boolean executed = db.execute(newParams);
		if (!executed) {
			CDadosCarregados.setError(getItemErrorState(command),
					db.errorCode,
					"Error executing an SQL query!\r\n" +
					db.errorMessage,
					"1.133",
					command.path
					);
			db.close();
			return false;
		}

		int curFieldIdx = 0;
		if (commandType == 3) {
			getItemVars(command).recordCount.value = db.getRowCount();
			db.moveFirst();
			// copy the columns of the first record to their targets
			if (assignFields != 0 || !db.isEof()) {
				DelimitedTokenizer fieldNamesTokens = new DelimitedTokenizer(fieldNames);
				fieldNamesTokens.setSeparators(",");
				DelimitedTokenizer fieldTypesTokens = new DelimitedTokenizer(fieldTypes);
				fieldTypesTokens.setSeparators(",");
				DelimitedTokenizer fieldFormatTokens = new DelimitedTokenizer(fieldFormats);
				fieldFormatTokens.setSeparators(",");
				while (fieldNamesTokens.hasTokens()) {
					String fieldName = fieldNamesTokens.nextToken();
					String fieldType = fieldTypesTokens.nextToken();
					String fieldFormat = fieldFormatTokens.nextToken();
					String value = db.getColumn(curFieldIdx);
					String target;
					if (commaTables != 1 && fieldType.equals("3") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateByPattern(value, fieldFormat);
					} else if (commaTables != 1 && fieldType.equals("4") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateTimeByPattern(value, fieldFormat);
					} else if (commaTables != 1 && fieldType.equals("8") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateTimeByPattern(value, fieldFormat);
					} else {
						target = value;
					}
					form.SetTarget(fieldName, target, !fieldType.equals("0"), !fieldType.equals("2"), getItemVars(command));
					curFieldIdx++;
				}
			}
		}
		db.close();
		CDadosCarregados.clearError(getItemErrorState(command));
		return executed;
	}

	// Runs a synchronization with the settings of the command.
	void createSynonym(ScriptCommand command) {
		CMyToken tokens;

		int whichSyn;
		String synName;
		boolean cancelOnError;
		String exportSyn;
		String importSyn;
		String prefix;
		String serialSyn;

		tokens = new CMyToken(getItemName(command), tokenSeparator);
		whichSyn = CUtil.StringToInt(tokens.GetNextToken());
		synName = CUtil.extractBetween("SYN(", tokens.GetNextToken(), ")");
		cancelOnError = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
		exportSyn = tokens.GetNextToken();
		importSyn = tokens.GetNextToken();
		prefix = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
		if (!prefix.equals("")) {
			if (!prefix.equals( CDadosCarregados.serverPort ))
				prefix = prefix + ".";
			else {
				prefix = "";
			}
		} else {
			prefix = getItemPrefix(command);
		}

		serialSyn = evaluateText(tokens.GetNextToken(), getItemVars(command));

		SyncEngine sync = new SyncEngine(form, handler);

		sync.syncNumber = synName;
		sync.syncMode = whichSyn;
		sync.exportList = exportSyn;
		sync.importList = importSyn;
		sync.cancelled = cancelOnError;

		sync.synchronize(prefix, serialSyn);

		if (sync.errorCode != 0) {
			CDadosCarregados.setError(getItemErrorState(command),
					sync.errorCode,
					sync.errorMessage,
					"1.117;" + sync.errorLocation,
					command.path
					);
		} else {
			CDadosCarregados.clearError(getItemErrorState(command));
		}
	}

}
