package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.File;
import java.io.RandomAccessFile;

public class ScriptCommands {
   static final String tokenSeparator = CDadosCarregados.tokenSeparator;
   static final String listSeparator = CDadosCarregados.listSeparator;
   static final String itemSeparator = CDadosCarregados.itemSeparator;
   boolean cancelled = false;
   Handler handler;
   CMyFormDlg form;
   ScriptRunner runner;

   void queryToTargets( ScriptCommand command ) {
      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Name
      String strInput = evaluateText( cmd.GetNextToken(), getItemVars(command) );
      // Connection timeout
      int nConnTimeout = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Block Size
      int nBlockSize = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Read timeout
      int nReadTimeout = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );

      // Target Names
      String strTargetRecords = cmd.GetNextToken();
      String strTargetData = cmd.GetNextToken();
      String strTargetDataLength = cmd.GetNextToken();

      // Delimiter char
      String strDelimiter = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      if( strDelimiter.equals("") )
         strDelimiter = "\r";

      // Minimum block size of 8
      if( nBlockSize < 8 )
         nBlockSize = 8;
      if( nReadTimeout <= 0 )
         nReadTimeout = 5000;
      com.b.a.c_2 resp = com.b.a.a_2.a( new com.b.a.b_2.a_2().a(strInput).a((long) nReadTimeout).a(nConnTimeout).b(nBlockSize).a(), com.b.a.a_2.a_3.UNIX );
      int nRecordCount = 0;
      if( resp != null )
         nRecordCount = resp.a();

      form.SetTarget( strTargetRecords, CUtil.intToString(nRecordCount), true, false, getItemVars(command) );
      if( nRecordCount == 0 ) {
         form.SetTarget( strTargetData, "", true, true, getItemVars(command) );
         form.SetTarget( strTargetDataLength, "0", true, false, getItemVars(command) );
      } else {
         float[] values = resp.c();
         String strData = CUtil.intToString( (int) values[0] );
         int nIndex;
         for( nIndex=1; nIndex<nRecordCount; nIndex++ )
            strData += strDelimiter + CUtil.intToString( (int) values[nIndex] );
         form.SetTarget( strTargetData, strData, true, true, getItemVars(command) );
         form.SetTarget( strTargetDataLength, CUtil.intToString((int)resp.b()), true, false, getItemVars(command) );
      }

      CDadosCarregados.reportSuccess( getItemErrorState(command) );
   }

   void importFileToTable( ScriptCommand command ) {
      int nIndex;

      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Input file name
      String strFileName = CUtil.resolvePath( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Target Table Name
      String strTargetTable = CUtil.extractBetween( "TBL(", cmd.GetNextToken(), ")" );
      // Start of record
      String strStart = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // End of record
      String strEnd = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Column Separator
      String strColumnSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Decimal Separator
      String strDecimalSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Stop on error flag
      boolean bStopOnError = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Trim whitespace flag
      boolean bTrimWhitespaceOnCharColumn = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Columns
      String strColumns = cmd.GetNextToken();
      // Keys
      String strKeys = cmd.GetNextToken();
      // Replace existing rows in the target table
      boolean bReplaceRows = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Delete source file
      boolean bDeleteSource = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );

      int nStartLength = strStart.length();
      int nEndLength = strEnd.length();

      // Calculate total size af the columns
      int nTotalColumnSize = 0;
      if( strEnd.equals("") ) {
         CMyToken colToken = new CMyToken( strColumns, listSeparator );
         while( colToken.HasTokens() ) {
            String tok = colToken.GetNextToken();

            CMyToken tok2 = new CMyToken( tok, itemSeparator );
            tok2.GetNextToken();  // Column Name
            tok2.GetNextToken();  // Data Type
            nTotalColumnSize += CUtil.StringToInt( tok2.GetNextToken() );  // Num Chars
         }
      }

      DatabaseConnection db = new DatabaseConnection();
      if( !db.loadConfigByTable( getItemPrefix(command), "", strTargetTable, true ) ) {
         CDadosCarregados.reportError( getItemErrorState(command), db.errorCode, "Error reading ODBC configuration from the database!\r\n" + db.errorMessage, "1.856", command.position );
         return;
      }
      // Insert in batches of transactions
      if( db.local ) {
         if( !db.beginTransaction("K_INTERNAL_FileImportToTable") ) {
            CDadosCarregados.reportError( getItemErrorState(command), -105, "Error beggining transaction!\r\n" + db.errorMessage, "1.861", command.position );
            db.close();
            return;
         }
      }
      TextFileReader tfr = new TextFileReader( 10000 );
      if( !tfr.open( strFileName ) ) {
         CDadosCarregados.reportError( getItemErrorState(command), -503, "Error opening file!", "1.862", command.position );
         if( db.local )
            db.rollbackTransaction("K_INTERNAL_FileImportToTable");
         db.close();
         return;
      }
      new CharHolder('\0');
      CharHolder chChar = new CharHolder('\0');
      boolean bUnicode = tfr.unicode;
      // Generate sql command
      String strSQLCommand = "";
      if( db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE ) {
         if( db.useAuthQuery ) {
            if( bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(M_SYN,";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(M_SYN,";
         } else {
            if( bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + strTargetTable + "(M_SYN,";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + strTargetTable + "(M_SYN,";
         }
      } else {
         if( db.useAuthQuery ) {
            if( db.local && bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(";
         } else {
            if( db.local && bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + strTargetTable + "(";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + strTargetTable + "(";
         }
      }

      int nOutputColumns = CUtil.countOccurrences( strColumns, listSeparator ) + 1;
      // Columns
      String[] strColumnName = new String[nOutputColumns];
      int[] nColumnType = new int[nOutputColumns];
      int[] nColumnSize = new int[nOutputColumns];
      boolean[] bColumnTrailingSign = new boolean[nOutputColumns];
      int[] nColumnDecimals = new int[nOutputColumns];
      int[] nColumnParService = new int[nOutputColumns];
      String[] strColumnParParams = new String[nOutputColumns];
      // Read columns info
      CMyToken columnToken = new CMyToken( strColumns, listSeparator );
      for( nIndex=0; columnToken.HasTokens(); nIndex++ ) {
         String tok = columnToken.GetNextToken();
         if( tok.equals("") )
            break;
         CMyToken tokens = new CMyToken( tok, itemSeparator );
         strColumnName[nIndex] = CUtil.extractBetween( "COL(", tokens.GetNextToken(), ")" );
         nColumnType[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         nColumnSize[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         bColumnTrailingSign[nIndex] = ( CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) ) == 1 );
         nColumnDecimals[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         nColumnParService[nIndex] = CUtil.StringToInt( tokens.GetNextToken() );
         strColumnParParams[nIndex] = evaluateText( tokens.GetNextToken(), getItemVars(command) );
         if( !strColumnName[nIndex].equals("") ) {
            if( db.useAuthQuery )
               strSQLCommand += "\"" + strColumnName[nIndex] + "\"" + ",";
            else
               strSQLCommand += strColumnName[nIndex] + ",";
         }
      }
      int nReadColumns = nIndex;
      // Keys
      int nKeys = CUtil.countOccurrences( strKeys, listSeparator ) + 1;
      String[] strKeyColumnName = new String[nKeys];
      String[] strKeyValue = new String[nKeys];
      int[] nKeyType = new int[nKeys];
      columnToken = new CMyToken( strKeys, listSeparator );
      for( nIndex=0; columnToken.HasTokens(); nIndex++ ) {
         String tok = columnToken.GetNextToken();
         if( tok.equals("") )
            break;
         CMyToken tokens = new CMyToken( tok, itemSeparator );
         strKeyColumnName[nIndex] = CUtil.extractBetween( "COL(", tokens.GetNextToken(), ")" );
         strKeyValue[nIndex] = tokens.GetNextToken();
         nKeyType[nIndex] = CUtil.StringToInt( tokens.GetNextToken() );

         if( db.useAuthQuery )
            strSQLCommand += "\"" + strKeyColumnName[nIndex] + "\"" + ",";
         else
            strSQLCommand += strKeyColumnName[nIndex] + ",";
      }
      int nReadKeys = nIndex;
      // Close column definition
      strSQLCommand = CUtil.leftSubstring( strSQLCommand, strSQLCommand.length() - 1 );

      // Input Vars
      int nBytesLeft = 0;
      IntHolder nCurrentInputBytesLength = new IntHolder(1023);
      char[] strInputBytes = new char[nCurrentInputBytesLength.value + 1];

      getItemVars(command).recordCount.value = 0;

      // Number of inserts in the current transaction
      int nPartialTransactions = 0;
      boolean bImportError = false;
      String strErrorMessage = "";
      String strExtraErrorInfo = "";

      // Read lines
      for(;;) {
         if( db.local ) {
            // Commit and restart the transaction every 10000 records
            nPartialTransactions++;
            if( nPartialTransactions > 10000 ) {
               if( !db.commitTransaction("K_INTERNAL_FileImportToTable") ) {
                  CDadosCarregados.reportError( getItemErrorState(command), -106, "Error commiting transaction!\r\n" + db.errorMessage, "1.865", command.position );
                  db.close();
                  return;
               }
               if( !db.beginTransaction("K_INTERNAL_FileImportToTable") ) {
                  CDadosCarregados.reportError( getItemErrorState(command), -105, "Error beggining transaction!\r\n" + db.errorMessage, "1.861", command.position );
                  db.close();
                  return;
               }
               nPartialTransactions = 0;
            }
         }

         nBytesLeft = 0;
         // Initial Tag
         if( !strStart.equals("") ) {
            nBytesLeft = 0;
            boolean bFoundStart = false;
            for(;;) {
               if( !tfr.readChar( chChar ) ) {
                  nBytesLeft = 0;
                  break;
               }
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
               if( nBytesLeft >= nStartLength )
                  if( CUtil.regionMatches( strInputBytes, nBytesLeft - nStartLength, nBytesLeft, strStart, 0, nStartLength ) ) {
                     nBytesLeft = 0;
                     bFoundStart = true;
                     break;
                  }
            }
            if( !bFoundStart )
               break;
         }
         // Final Tag
         if( !strEnd.equals("") ) {
            // Read line
            boolean bFoundEnd = false;
            for(;;) {
               if( !tfr.readChar( chChar ) )
                  break;
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
               if( nBytesLeft >= nEndLength ) {
                  nStart = nBytesLeft - nEndLength;
                  if( CUtil.regionMatches( strInputBytes, nStart, nBytesLeft, strEnd, 0, nEndLength ) ) {
                     nBytesLeft = nStart;
                     bFoundEnd = true;
                     break;
                  }
               }
            }
            // No more lines
            if( !bFoundEnd && ( !tfr.hasData() || nBytesLeft == 0 ) )
               break;
         } else {
            boolean bFoundEnd = true;
            // Read specific buffer size
            for( nIndex=0; nIndex<nTotalColumnSize; nIndex++ ) {
               if( !tfr.readChar( chChar ) ) {
                  bFoundEnd = false;
                  break;
               }
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
            }
            if( !bFoundEnd )
               break;
         }
         // Terminate the record buffer
         strInputBytes[nBytesLeft] = 0;
         // Generate Columns...
         int nCount2 = 0;
         String strInput2;
         StringBuilder strValues;
         if( db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE )
            strValues = new StringBuilder("Values('N',");
         else
            strValues = new StringBuilder("Values(");
         for( nIndex=0; nIndex<nReadColumns; nIndex++ ) {
            if( !strColumnSep.equals("") ) {
               // Extract using column separator
               int nFoundAt = -1;
               if( nCount2 >= 0 )
                  nFoundAt = CUtil.indexOf(strInputBytes,nCount2,nBytesLeft,strColumnSep,0);
               if( nFoundAt == -1 ) {
                  if( nCount2 >= 0 && nCount2 < nBytesLeft ) {
                     int nCopyLength = nBytesLeft - nCount2;
                     strInput2 = String.valueOf(strInputBytes,nCount2,nCopyLength);
                  } else
                     strInput2 = "";
                  nCount2 = -1;
               } else {
                  if( nCount2 >= 0 && nCount2 < nFoundAt )
                     strInput2 = String.valueOf(strInputBytes,nCount2,nFoundAt-nCount2);
                  else
                     strInput2 = "";
                  nCount2 = nFoundAt + strColumnSep.length();
               }
            } else {
               // Extract using column fixed width
               int nAddNum = nBytesLeft - nCount2;
               if( nColumnSize[nIndex] <= nAddNum )
                  nAddNum = nColumnSize[nIndex];
               strInput2 = String.valueOf(strInputBytes,nCount2,nAddNum);
               nCount2 += nAddNum;
            }
            if( !strColumnName[nIndex].equals("") ) {
               if( nColumnType[nIndex] == 1 ) {
                  // Trim input
                  if( bTrimWhitespaceOnCharColumn )
                     strInput2 = CUtil.trimSpaces(strInput2);
                  // Input data
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 2 ) {
                  // Input data
                  if( strInput2.equals("") ) {
                    strInput2 = "0";
                  } else {
                    // Parse number
                    if( bColumnTrailingSign[nIndex] ) {
                       // Parse Trailing signed number
                       strInput2 = strInput2.replace( strDecimalSep, "." );
                    } else {
                       // Add decimal point when necessary
                       if( nColumnDecimals[nIndex] > 0 )
                          strInput2 = CUtil.leftSubstring( strInput2, strInput2.length() - nColumnDecimals[nIndex] ) + "." + CUtil.rightSubstring( strInput2, nColumnDecimals[nIndex] );
                    }
                  }
               } else if( nColumnType[nIndex] == 3 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateByPattern( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 4 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateTimeByPattern( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 5 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateTimeUtc( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               }

               String strInput3 = strInput2.replace("'","''");

               if( ( nColumnParService[nIndex] == 2 || nColumnParService[nIndex] == 3 ) && isNumericLiteral(strInput2) )
                  strValues.append(strInput2.trim()).append(",");
               else
                  strValues.append("'").append(strInput3).append("',");
            }
         }
         // Generate keys
         for( nIndex=0; nIndex<nReadKeys; nIndex++ ) {
            strInput2 = evaluateText( strKeyValue[nIndex], getItemVars(command) );
            if( !strKeyColumnName[nIndex].equals("") ) {
               String strInput3 = strInput2.replace("'","''");
               if( nKeyType[nIndex] == 2 || nKeyType[nIndex] == 3 )
                  strValues.append(strInput3).append(",");
               else
                  strValues.append("'").append(strInput3).append("',");
            }
         }
         // Write Entry to database
         strValues.deleteCharAt(strValues.length() - 1);

         String strSQL2 = strSQLCommand + ") " + strValues.toString() + ")";

         boolean bResult = db.execute( strSQL2 );
         if( !bResult ) {
            if( bStopOnError ) {
               CDadosCarregados.reportError( getItemErrorState(command), db.errorCode, "Error inserting record into database!\r\n" + db.errorMessage + "\r\n" + strSQL2, "1.863", command.position );
               tfr.close();
               if( db.local )
                  db.commitTransaction("K_INTERNAL_FileImportToTable");
               db.close();
               return;
            } else {
               bImportError = true;
               strErrorMessage += "Error inserting record into database!\r\n" + db.errorMessage + "\r\n" + strSQL2 + "\r\n\r\n";
               strExtraErrorInfo = "1.866";
            }
         }
         // Next record
         getItemVars(command).recordCount.value++;
      }

      // Close file
      tfr.close();

      if( db.local ) {
         if( !db.commitTransaction("K_INTERNAL_FileImportToTable") ) {
            CDadosCarregados.reportError( getItemErrorState(command), -106, "Error commiting transaction!\r\n" + db.errorMessage, "1.865", command.position );
            db.close();
            return;
         }
      }
      db.close();

      if( !bImportError ) {
         // Delete source file?
         if( bDeleteSource ) {
            File f = new File(strFileName);
            if( !f.delete() ) {
               // Error deleting source file
               CDadosCarregados.reportError( getItemErrorState(command), -513, "Error deleting source file!", "1.1486", command.position );
               return;
            }
         }
         CDadosCarregados.reportSuccess( getItemErrorState(command) );
      } else {
         // Show Error Message
         CDadosCarregados.reportError( getItemErrorState(command), -103, strErrorMessage, strExtraErrorInfo, command.position );
      }
   }

   private static boolean isNumericLiteral( String value ) {
      return value != null && value.trim().matches( "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" );
   }

   void exportTableToFile( ScriptCommand command ) {
      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Output file name
      String strFileName = CUtil.resolvePath( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Output format
      int nOutputFormat = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Sql command
      String strSQLCommand = evaluateText( cmd.GetNextToken(), getItemVars(command) );
      // Custom Parallel DBPRF
      String strCustomDBPRF = CUtil.extractBetween( "DBPRF(", cmd.GetNextToken(), ")" );
      // Start of record
      String strStart = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Row Separator
      String strRowSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Column Separator
      String strColumnSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Decimal Replacement
      String strDecimalReplacement = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Output Columns
      String strOutputColumns = cmd.GetNextToken();
      // Replace existing file
      boolean bReplaceFile = ( CUtil.StringToLong( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Custom project
      String strCustomPRJPRF = CUtil.extractBetween( "PRJ(", cmd.GetNextToken(), ")" );
      // Build Correct prj Name
      String strPRJ;
      if( !strCustomPRJPRF.equals("") ) {
         if( strCustomPRJPRF.equals(CDadosCarregados.serverPort) )
            strPRJ = "";
         else
            strPRJ = strCustomPRJPRF + ".";
      } else
         strPRJ = getItemPrefix(command);
      int nRowSeparatorLength = strRowSep.length();
      int nColumnSeparatorLength = strColumnSep.length();

      // Support utf16, utf8 and Ansi only
      if( nOutputFormat != 1 && nOutputFormat != 3 )
         nOutputFormat = 2;

      DatabaseConnection db = new DatabaseConnection();
      if( !db.loadConfigByTable( strPRJ, strCustomDBPRF, "", true ) ) {
         CDadosCarregados.reportError( getItemErrorState(command), db.errorCode, db.errorMessage, "1.868", command.position );
         return;
      }
      // Execute sql
      if( !db.execute( strSQLCommand ) ) {
         // Could not execute the sql
         CDadosCarregados.reportError( getItemErrorState(command), db.errorCode, "Error executing query!\r\n" + db.errorMessage + "\r\n" + strSQLCommand, "1.874", command.position );
         db.close();
         return;
      }
      // Open file
      boolean bFileExists = CUtil.fileExists( strFileName );
      if( bFileExists ) {
         if( bReplaceFile ) {
            // Delete old file
            File f = new File(strFileName);
            if( !f.delete() ) {
               // Error deleting old file
               CDadosCarregados.reportError( getItemErrorState(command), -513, "Error deleting old file!", "1.1485", command.position );
               db.close();
               return;
            }
            bFileExists = false;
         }
      }
      RandomAccessFile fos = null;
      try {
         fos = new RandomAccessFile(strFileName,"rws");
      } catch( Exception ex ) {
         CDadosCarregados.reportError( getItemErrorState(command), -503, "Error opening file!\r\n" + ex.getMessage(), "1.875", command.position );
         db.close();
         return;
      }
      if( nOutputFormat == 1 ) {
         if( !bFileExists ) {
            try {
               fos.writeChar( CUtil.intToChar(0xFEFF) );
            } catch( Exception ex ) {
               try {
                  fos.close();
               } catch( Exception ex2 ) {
               }
               CDadosCarregados.reportError( getItemErrorState(command), -508, "Error writing unicode marker in file!\r\n" + ex.getMessage(), "1.876", command.position );
               db.close();
               return;
            }
         }
      }
      // Position at the end of the file
      try {
         if( bFileExists && !bReplaceFile ) {
            // Position at the end of the file
            if( fos.length() > 0L )
               fos.seek(fos.length());
         }
      } catch( Exception ex ) {
         try {
            fos.close();
         } catch( Exception ex2 ) {
         }
         CDadosCarregados.reportError( getItemErrorState(command), -508, "Error positioning at the end of the file!\r\n" + ex.getMessage(), "1.1635", command.position );
         db.close();
         return;
      }
      new StringHolder("");

      getItemVars(command).recordCount.value = db.getRowCount();
      // Get Records
      int nColumns;
      for( boolean bNextResult = db.moveFirst();bNextResult;bNextResult = db.moveNext() ) {
         nColumns = -1;
         // Output all columns
         CMyToken columnToken = new CMyToken( strOutputColumns, listSeparator );
         String strTotalOutput = strStart;
         String strOutput = "";
         while( columnToken.HasTokens() ) {
            String tok = columnToken.GetNextToken();
            CMyToken tokens = new CMyToken( tok, itemSeparator );
            nColumns++;
            tokens.GetNextToken();  // Column Name
            // Get output props
            int nColumnDataType = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            int nColumnSize = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            boolean bNegativeNumberAsTrailingChar = ( CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) ) == 1 );
            int nDecimals = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            String strOutputParams = evaluateText( tokens.GetNextToken(), getItemVars(command) );
            // Format field
            strOutput = db.getColumn(nColumns);
            if( nColumnDataType == 3 ) {   // Date
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateByPattern( strOutput, strOutputParams );
            } else if( nColumnDataType == 4 ) {   // DateTime
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateTimeByPattern( strOutput, strOutputParams );
            } else if( nColumnDataType == 5 ) {   // DateTimeUTC
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateTimeUtc( strOutput, strOutputParams );
            }
            if( nColumnDataType != 2 ) {
               if( nColumnSeparatorLength == 0 ) {
                  if( nColumnSize >= 0 ) {
                     strOutput = CUtil.leftSubstring( strOutput, nColumnSize );
                     while( strOutput.length() < nColumnSize )
                        strOutput += " ";
                  }
               } else {
                  if( nColumnSize >= 0 )
                     strOutput = CUtil.leftSubstring( strOutput, nColumnSize );
               }
            } else if( nColumnDataType == 2 ) {
               int nMaxDigits = nColumnSize;
               // Round if necessary
               if( nDecimals >= 0 ) {
                  if( nColumnSize <= 0 )
                     strOutput = CUtil.formatDecimal( CUtil.StringToDouble(strOutput), 20, nDecimals, true );
                  else
                     strOutput = CUtil.formatDecimal( CUtil.StringToDouble(strOutput), nColumnSize, nDecimals, true );
               }
               if( nColumnSeparatorLength <= 0 && nColumnSize >= 0 ) {
                  String strOutput3 = CUtil.rightSubstring( strOutput, nMaxDigits );
                  int nIndex;
                  boolean bHasDecimalPoint = false;
                  for( nIndex=0; nIndex<strOutput3.length(); nIndex++ )
                     if( strOutput3.charAt(nIndex) == '.' ) {
                        bHasDecimalPoint = true;
                        break;
                     }
                  if( bNegativeNumberAsTrailingChar )
                     strOutput = CUtil.padLeft( strOutput3, nColumnSize );
                  else {
                     if( bHasDecimalPoint )
                        nColumnSize++;
                     strOutput = CUtil.padLeft( strOutput3, nColumnSize );
                  }
               }
               if( bNegativeNumberAsTrailingChar ) {
                  // Number with trailing sign
                  if( !strDecimalReplacement.equals("") )
                     strOutput = strOutput.replace(".",strDecimalReplacement);
               } else {
                  // Unsigned number
                  strOutput = strOutput.replace(".","");
               }
            }
            if( nColumnSeparatorLength > 0 ) {
               if( nColumns > 0 )
                  strTotalOutput += strColumnSep;
            }
            strTotalOutput += strOutput;
         }
         if( nRowSeparatorLength > 0 )
            strTotalOutput += strRowSep;
         // Output line
         int nOutputLength = strTotalOutput.length();
         // Format output data
         if( nOutputFormat == 1 ) {   // UTF16
            try {
               fos.writeChars( CUtil.prepareUnicodeText(strTotalOutput) );
            } catch( Exception ex ) {
               CDadosCarregados.reportError( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.877", command.position );
               try {
                  fos.close();
               } catch( Exception ex2 ) {
               }
               db.close();
               return;
            }
         } else {
            if( nOutputFormat == 3 ) {   // UTF8
               try {
                  fos.write( CUtil.toUtf8Bytes(strTotalOutput) );
               } catch( Exception ex ) {
                  CDadosCarregados.reportError( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.1976", command.position );
                  try {
                     fos.close();
                  } catch( Exception ex2 ) {
                  }
                  db.close();
                  return;
               }
            } else {
               try {
                  fos.writeBytes( strTotalOutput );
               } catch( Exception ex ) {
                  CDadosCarregados.reportError( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.878", command.position );
                  try {
                     fos.close();
                  } catch( Exception ex2 ) {
                  }
                  db.close();
                  return;
               }
            }
         }
      }
      // Close database
      db.close();
      // Close file
      try {
         fos.close();
      } catch( Exception ex ) {
      }

      CUtil.notifyFileWritten( form, strFileName );

      CDadosCarregados.reportSuccess( getItemErrorState(command) );
   }
}
