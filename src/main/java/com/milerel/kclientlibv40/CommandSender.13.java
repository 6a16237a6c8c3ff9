package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommandSender {
	static final String tokenSeparator = CDadosCarregados.startMarker;

	boolean flag = false;
	Handler handler;
	CMyFormDlg form;
	ExpressionEvaluator helper;

	boolean importLevel( ScriptCommand commands[], int commandIndex, int maxCommandIndex, Object parents[], int level, boolean noPrefix, StringHolder fieldListHolder, StringHolder valueListHolder )
	{
		String dbSourceType;
		String source;
		String localTable;
		String sqlPrefixParam;
		String itemDelim;
		String decimalDelim;
		boolean stopOnError;
		boolean trimParam;
		boolean insertOrReplace;
		String parentItem;
		String listItem;
		String fieldList;
		String defList;
		String src;
		IntHolder valueType;
		int fileFormat;
		int sourceLen;
		Object item;
		String fieldValue;
		String paramsStr;
		String fieldDelim;
		String values;
		Object obj;
		String errorLog;
		String errorRef;
		String SQL;
		String paramDelim;
		CMyToken params1;
		CMyToken params;
		String subLvlIndexStr;
		int subLvlIndex;
		int fieldListLength;
		int defListLength;
		CMyToken defParams1;
		CMyToken defParams;
		int tableIndex;
		int defItemNameSrc;
		String defItem;
		String contentsAsStr;
		int errorCode;
		int arrayIndex;
		DbSession oDbSession;
		boolean needTrans;
		Object itemObj;

		paramsStr = getItemName( commands[ commandIndex ] );
		params1 = new CMyToken( paramsStr, tokenSeparator );

		dbSourceType = String.valueOf( CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) );
		source = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
		sqlPrefixParam = "";
		localTable = CUtil.extractBetween( "TBL(", params1.GetNextToken(), ")" );
		parentItem = params1.GetNextToken();
		listItem = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
		decimalDelim = CUtil.unescapeControlChars( evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
		stopOnError = (CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1);
		trimParam = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1;
		insertOrReplace = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1;
		fieldList = params1.GetNextToken();
		defList = params1.GetNextToken();

		if( level >= 10 )
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Too many sublevels in import structure!\r\n", "1.2130", commands[ commandIndex ].code );
			return false;
		}

		valueType = new IntHolder( 0 );

		if( level > 0 )
		{
			src = CUtil.jsonToString( parents[ level ], valueType );
		}
		else if( dbSourceType.equals( "1" ) )
		{
			// Source is a file: read it according to its encoding
			source = CUtil.resolvePath( source );
			sourceLen = (int) CUtil.getFileSize( source );

			if( CUtil.isUnicodeFile( source ) )
			{
				fileFormat = 1;
			}
			else if( CUtil.isUtf8File( source ) )
			{
				fileFormat = 3;
			}
			else
			{
				fileFormat = 2;
			}

			if( fileFormat == 1 )
			{
				// Two byte characters after a two byte header
				char char_[] = new char[ sourceLen / 2 - 1 ];

				if( char_.length > 0 )
				{
					try
					{
						RandomAccessFile raf = new RandomAccessFile( source, "r" );
						raf.skipBytes( 2 );

						for( int u=0; u < char_.length; u++ )
						{
							char_[ u ] = (char) CUtil.convertChar( raf.readChar() );
						}

						raf.close();
					}
					catch( Exception e )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2132", commands[ commandIndex ].code );

						return false;
					}

					src = String.valueOf( char_ );
				}
				else
				{
					src = "";
				}
			}
			else if( fileFormat == 3 )
			{
				// Bytes after a three byte header
				byte char_[] = new byte[ sourceLen - 3 ];

				try
				{
					RandomAccessFile raf = new RandomAccessFile( source, "r" );
					raf.skipBytes( 3 );
					raf.read( char_, 0, char_.length );
					raf.close();
				}
				catch( Exception e )
				{
					CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2133", commands[ commandIndex ].code );

					return false;
				}

				src = CUtil.utf8ToString( char_ );
			}
			else
			{
				byte b[] = new byte[ sourceLen ];

				try
				{
					FileInputStream fis = new FileInputStream( source );
					fis.read( b, 0, b.length );
					fis.close();
				}
				catch( Exception e )
				{
					CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2134", commands[ commandIndex ].code );

					return false;
				}

				src = CUtil.bytesToString( b, b.length );
			}
		}
		else
		{
			src = evaluateText( source, getItemVars( commands[ commandIndex ] ) );
		}

		oDbSession = new DbSession();

		if( !oDbSession.loadConfigByTable( getItemPrefix( commands[ commandIndex ] ), sqlPrefixParam, localTable, true ) )
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), oDbSession.errorCode, oDbSession.errorMessage, "1.2135", commands[ commandIndex ].code );
			return false;
		}

		needTrans = (oDbSession.local && level == 0);

		if( needTrans )
		{
			if( !oDbSession.beginTransaction( "K_INTERNAL_JSONImportToTable" ) )
			{
				CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -105, "Error beggining transaction!\r\n" + oDbSession.errorMessage, "1.2136", commands[ commandIndex ].code );
				oDbSession.close();
				return false;
			}
		}

		if( !localTable.equals( "" ) )
		{
			noPrefix = oDbSession.useAuthQuery;
		}

		if( level != 0 && src.equals( "" ) )
		{
			src = "null";
		}

		try
		{
			item = new JSONTokener( src ).nextValue();
		}
		catch( Exception e )
		{
			contentsAsStr = CUtil.getExceptionText( e );
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -2001, "Error loading JSON structure!\r\n" + contentsAsStr, "1.2137", commands[ commandIndex ].code );
			if( needTrans )
			{
				oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
			}
			oDbSession.close();
			return false;
		}

		// Separators used inside the command parameters
		paramDelim = String.valueOf( '\u0004' );
		fieldDelim = String.valueOf( '\u0005' );
		itemDelim = String.valueOf( '\u0007' );

		if( !parentItem.equals( "" ) )
		{
			params1 = new CMyToken( parentItem, paramDelim );

			while( params1.HasTokens() )
			{
				parentItem = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

				if( !parentItem.equals( "" ) )
				{
					item = CUtil.findJsonItem( item, parentItem, false );

					if( item == null )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -2002, "Parent item \"" + parentItem + "\"not found!", "1.2139", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();
						return false;
					}
				}
			}
		}

		fieldListLength = CUtil.countOccurrences( fieldList, paramDelim ) + 1;
		int fieldEntryType[] = new int[ fieldListLength ];
		String fieldEntryName[] = new String[ fieldListLength ];
		int fieldEntryColNameSrc[] = new int[ fieldListLength ];
		int fieldEntryConvType[] = new int[ fieldListLength ];
		int fieldEntryQuoting[] = new int[ fieldListLength ];
		String fieldEntryColData[] = new String[ fieldListLength ];
		int fieldEntryMaxLength[] = new int[ fieldListLength ];
		String fieldEntryDateFormat[] = new String[ fieldListLength ];

		params = new CMyToken( fieldList, paramDelim );

		int fieldListIndex = 0;
		while( params.HasTokens() )
		{
			paramsStr = params.GetNextToken();

			if( paramsStr.equals( "" ) )
			{
				continue;
			}

			params1 = new CMyToken( paramsStr, fieldDelim );

			fieldEntryType[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryName[ fieldListIndex ] = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
			fieldEntryColNameSrc[ fieldListIndex ] = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			fieldEntryConvType[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryQuoting[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryColData[ fieldListIndex ] = params1.GetNextToken();
			fieldEntryMaxLength[ fieldListIndex ] = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			fieldEntryDateFormat[ fieldListIndex ] = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

			if( fieldEntryColNameSrc[ fieldListIndex ] > 0 )
			{
				fieldEntryColNameSrc[ fieldListIndex ]--;
			}

			fieldListIndex++;
		}

		defListLength = CUtil.countOccurrences( defList, paramDelim ) + 1;
		int defEntryType[] = new int[ defListLength ];
		int defEntryTableIndex[] = new int[ defListLength ];
		String defEntryColData[] = new String[ defListLength ];
		int defEntryColNameSrc[] = new int[ defListLength ];
		int defEntryConvType[] = new int[ defListLength ];
		int defEntryQuoting[] = new int[ defListLength ];
		String defEntryName[] = new String[ defListLength ];
		int defEntryMaxLength[] = new int[ defListLength ];
		String defEntryDateFormat[] = new String[ defListLength ];

		defParams = new CMyToken( defList, paramDelim );

		int defListIndex = 0;
		while( defParams.HasTokens() )
		{
			paramsStr = defParams.GetNextToken();

			if( paramsStr.equals( "" ) )
			{
				continue;
			}

			defParams1 = new CMyToken( paramsStr, fieldDelim );

			defEntryType[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryTableIndex[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() ) - 1;
			defEntryColData[ defListIndex ] = defParams1.GetNextToken();
			defEntryColNameSrc[ defListIndex ] = CUtil.StringToInt( evaluateSimple( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			defEntryConvType[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryQuoting[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryName[ defListIndex ] = defParams1.GetNextToken();
			defEntryMaxLength[ defListIndex ] = CUtil.StringToInt( evaluateSimple( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			defEntryDateFormat[ defListIndex ] = evaluateText( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

			if( defEntryColNameSrc[ defListIndex ] > 0 )
			{
				defEntryColNameSrc[ defListIndex ]--;
			}

			defListIndex++;
		}

		if( !listItem.equals( "" ) )
		{
			item = CUtil.findJsonItem( item, listItem, false );
		}

		if( item == JSONObject.NULL )
		{
			obj = null;
		}
		else if( !(item instanceof JSONArray) )
		{
			obj = item;
		}
		else
		{
			try
			{
				obj = ((JSONArray)item).get( 0 );
			}
			catch( Exception e )
			{
				obj = null;
			}
		}

		errorLog = "";
		errorRef = "";
		arrayIndex = 0;
		errorCode = 0;
		String column_ = "";

		while( obj != null )
		{
			parents[ level ] = obj;

			if( !localTable.equals( "" ) )
			{
				if( oDbSession.local && oDbSession.connectionType != CDadosCarregados.ConnectionType.SQLITE )
				{
					if( noPrefix )
					{
						if( insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + "\"" + localTable + "\"(M_SYN,";
					}
					else
					{
						if( insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + localTable + "(M_SYN,";
					}

					values = "Values('N',";
				}
				else
				{
					if( noPrefix )
					{
						if( oDbSession.local && insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + "\"" + localTable + "\"(";
					}
					else
					{
						if( oDbSession.local && insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + localTable + "(";
					}

					values = "Values(";
				}
			}
			else
			{
				SQL = "";
				values = "";
			}

			for( int u=0; u < fieldListIndex; u++ )
			{
				if( fieldEntryType[ u ] == 1 )
				{
					itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );

					if( itemObj != null )
					{
						column_ = CUtil.extractBetween( "COL(", fieldEntryColData[ u ], ")" );

						if( !column_.equals( "" ) )
						{
							fieldValue = CUtil.jsonToString( itemObj, valueType );
						}
						else
						{
							fieldValue = "";
						}
					}
					else
					{
						column_ = "";
						fieldValue = "";
					}
				}
				else if( fieldEntryType[ u ] == 3 )
				{
					// Sub level that writes its own records
					column_ = "";
					fieldValue = "";

					if( fieldEntryName[ u ].equals( "" ) )
					{
						itemObj = obj;
					}
					else
					{
						itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );
					}

					if( itemObj != null )
					{
						parents[ level + 1 ] = itemObj;
						subLvlIndexStr = fieldEntryColData[ u ];
						subLvlIndex = CUtil.StringToInt( subLvlIndexStr ) - 1;

						if( subLvlIndex < 0 || subLvlIndex > maxCommandIndex )
						{
							CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing action!\r\nAction index  out of bounds." + errorLog, "1.2140", commands[ commandIndex ].code );
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						if( !importLevel( commands, subLvlIndex, maxCommandIndex, parents, level + 1, noPrefix, null, null ) )
						{
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}
					}
				}
				else if( fieldEntryType[ u ] == 4 )
				{
					// Sub level whose columns and values are added to this record
					itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );

					if( itemObj != null )
					{
						parents[ level + 1 ] = itemObj;
						subLvlIndexStr = fieldEntryColData[ u ];
						subLvlIndex = CUtil.StringToInt( subLvlIndexStr ) - 1;

						if( subLvlIndex < 0 || subLvlIndex > maxCommandIndex )
						{
							CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing action!\r\nAction index  out of bounds." + errorLog, "1.2141", commands[ commandIndex ].code );
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						StringHolder fieldsHolder = new StringHolder( SQL );
						StringHolder valuesHolder = new StringHolder( values );

						if( !importLevel( commands, subLvlIndex, maxCommandIndex, parents, level + 1, noPrefix, fieldsHolder, valuesHolder ) )
						{
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						SQL = fieldsHolder.value;
						values = valuesHolder.value;

						column_ = "";
						fieldValue = "";
					}
					else
					{
						column_ = "";
						fieldValue = "";
					}
				}
				else if( fieldEntryType[ u ] == 5 )
				{
					column_ = CUtil.extractBetween( "COL(", fieldEntryColData[ u ], ")" );

					if( obj != null )
					{
						fieldValue = CUtil.jsonToString( obj, valueType );
					}
					else
					{
						fieldValue = "";
					}
				}
				else
				{
					column_ = "";
					fieldValue = "";
				}

				if( (fieldEntryType[ u ] == 1 || fieldEntryType[ u ] == 2 || fieldEntryType[ u ] == 5) && !column_.equals( "" ) )
				{
					if( fieldEntryConvType[ u ] == 1 )
					{
						if( trimParam )
						{
							fieldValue = CUtil.trimSpaces( fieldValue );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}
					else if( fieldEntryConvType[ u ] == 2 )
					{
						if( fieldValue.equals( "" ) )
						{
							fieldValue = "0";
						}
						else if( !decimalDelim.equals( "" ) )
						{
							fieldValue = fieldValue.replace( decimalDelim, "." );
						}
					}
					else if( fieldEntryConvType[ u ] == 3 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseDateByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}

					else if( fieldEntryConvType[ u ] == 4 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseTimeByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}
					else if( fieldEntryConvType[ u ] == 5 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseDateTimeByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}

					fieldValue = fieldValue.replace( "'", "''" );

					if( noPrefix )
					{
						SQL += "\"" + column_ + "\",";
					}
					else
					{
						SQL += column_ + ",";
					}

					if( fieldEntryQuoting[ u ] == 2 || fieldEntryQuoting[ u ] == 3 )
					{
						values += fieldValue + ",";
					}
					else
					{
						values += "'" + fieldValue + "',";
					}
				}
			}

			String defItemValue;

			for( int u=0; u < defListIndex; u++ )
			{
				if( defEntryType[ u ] == 1 )
				{
					if( defEntryConvType[ u ] == 2 )
					{
						defItemValue = evaluateSimple( defEntryColData[ u ], getItemVars( commands[ commandIndex ] ) );
					}
					else
					{
						defItemValue = evaluateText( defEntryColData[ u ], getItemVars( commands[ commandIndex ] ) );
					}
				}
				else if( defEntryType[ u ] == 2 )
				{
					tableIndex = defEntryTableIndex[ u ];

					if( tableIndex < 0 || tableIndex > level )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing default item!\r\nTable index " + CUtil.intToString( tableIndex ) + " out of bounds." + errorLog, "1.2142", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();

						return false;
					}

					itemObj = parents[ tableIndex ];
					defItemNameSrc = defEntryColNameSrc[ u ];
					params1 = new CMyToken( defEntryColData[ u ], itemDelim );

					while( params1.HasTokens() )
					{
						defItem = params1.GetNextToken();

						if( defItem.indexOf( '.' ) >= 0 )
						{
							// Dotted path, parts may be enclosed in double quotes
							DelimitedTokenizer pathTokens = new DelimitedTokenizer( defItem );
							pathTokens.setDelimiter( "." );
							pathTokens.blockStart = "\"";
							pathTokens.blockEnd = "\"";

							paramsStr = evaluateText( pathTokens.nextToken(), getItemVars( commands[ commandIndex ] ) );

							while( !paramsStr.equals( "" ) )
							{
								itemObj = CUtil.findJsonChild( itemObj, defItemNameSrc, paramsStr, false );

								if( itemObj == null )
								{
									break;
								}

								paramsStr = evaluateText( pathTokens.nextToken(), getItemVars( commands[ commandIndex ] ) );
							}

							if( itemObj == null )
							{
								break;
							}
						}
						else
						{
							paramsStr = evaluateText( defItem, getItemVars( commands[ commandIndex ] ) );

							if( !paramsStr.equals( "" ) )
							{
								itemObj = CUtil.findJsonChild( itemObj, defItemNameSrc, paramsStr, false );

								if( itemObj == null )
								{
									break;
								}
							}
						}

						defItemNameSrc = 0;
					}

					if( itemObj != null )
					{
						defItemValue = CUtil.jsonToString( itemObj, valueType );
					}
					else
					{
						defItemValue = "";
					}
				}
				else
				{
					defItemValue = "";
				}

				String defColumn = CUtil.extractBetween( "COL(", defEntryName[ u ], ")" );

				if( !defColumn.equals( "" ) )
				{
					if( defEntryConvType[ u ] == 1 )
					{
						if( trimParam )
						{
							defItemValue = CUtil.trimSpaces( defItemValue );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 2 )
					{
						if( defItemValue.equals( "" ) )
						{
							defItemValue = "0";
						}
						else if( !decimalDelim.equals( "" ) )
						{
							defItemValue = defItemValue.replace( decimalDelim, "." );
						}
					}
					else if( defEntryConvType[ u ] == 3 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseDateByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 4 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseTimeByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 5 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseDateTimeByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}

					defItemValue = defItemValue.replace( "'", "''" );

					if( noPrefix )
					{
						SQL += "\"" + defColumn + "\",";
					}
					else
					{
						SQL += defColumn + ",";
					}

					if( defEntryQuoting[ u ] == 2 || defEntryQuoting[ u ] == 3 )
					{
						values += defItemValue + ",";
					}
					else
					{
						values += "'" + defItemValue + "',";
					}
				}
			}

			if( !localTable.equals( "" ) )
			{
				// Drop the trailing commas and close both lists
				SQL = CUtil.leftSubstring( SQL, SQL.length() - 1 );
				values = CUtil.leftSubstring( values, values.length() - 1 );

				SQL += ") " + values + ")";

				if( !oDbSession.execute( SQL ) )
				{
					if( stopOnError )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -103, "Error inserting record into database!\r\n" + oDbSession.errorMessage + "\r\n" + SQL, "1.2143", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();

						return false;
					}

					errorLog += "Error inserting record into database!\r\n" + oDbSession.errorMessage + "\r\n" + SQL + "\r\n\r\n";
					errorRef = "1.2145";
					errorCode = -103;
				}
			}
			else
			{
				if( fieldListHolder != null )
				{
					fieldListHolder.value = fieldListHolder.value + SQL;
				}

				if( valueListHolder != null )
				{
					valueListHolder.value = valueListHolder.value + values;
				}
			}

			arrayIndex++;

			if( item == JSONObject.NULL || !(item instanceof JSONArray) )
			{
				break;
			}
			else
			{
				try
				{
					obj = ((JSONArray)item).get( arrayIndex );
				}
				catch( Exception e )
				{
					obj = null;
				}
			}
		}

		if( needTrans )
		{
			if( !oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" ) )
			{
				CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -106, "Error commiting transaction!\r\n" + oDbSession.errorMessage, "1.2144", commands[ commandIndex ].code );
				oDbSession.close();

				return false;
			}
		}

		oDbSession.close();

		if( errorCode == 0 )
		{
			CDadosCarregados.clearResult( getItemErrorState( commands[ commandIndex ] ) );
			return true;
		}
		else
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), errorCode, errorLog, errorRef, commands[ commandIndex ].code );
			return false;
		}
	}



	public void importStructure( ScriptCommand command )
	{
		int commandCount = CUtil.countChar( getItemName( command ), '\u0001' ) + 1;
		ScriptCommand commands[] = new ScriptCommand[ commandCount ];

		CMyToken params = new CMyToken( getItemName( command ), String.valueOf( '\u0001' ) );
		int commandIndex = 0;

		while( params.HasTokens() )
		{
			commands[ commandIndex ] = new ScriptCommand();
			commands[ commandIndex ].code = getItemCode( command );
			commands[ commandIndex ].name = params.GetNextToken();
			commands[ commandIndex ].vars = getItemVars( command );

			commandIndex++;
		}

		ArgEntry entries[] = new ArgEntry[ 10 ];

		for( int u=0; u < 10; u++ )
		{
			entries[ u ] = new ArgEntry();
			entries[ u ].data = null;
		}

		exportJsonStructure( commands, 0, commandCount - 1, entries, 0, null );
	}


}
