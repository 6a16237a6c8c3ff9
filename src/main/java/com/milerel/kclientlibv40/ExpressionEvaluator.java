package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Button;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Bundles every evaluation entry point around one form and one handler; nothing else is kept
 * between calls, so per-run state such as temporary variables, error state, export arguments and
 * RVAR values arrives as parameters on each call.
 */
public class ExpressionEvaluator
{
	/**
	 * Form the expressions read from: its labels, enabledFlags, controls2 and findVariableIndex
	 * back LVAR, CTRL and the DYN_ lookups, and it also serves as the Android context for the
	 * folder queries and the YESNO dialog.
	 */
	CMyFormDlg form;
	/**
	 * Handler passed to CUtil.showMessageOnHandler for every error message and to
	 * runOnHandlerAndWait, inside which the YESNO dialog is built and shown.
	 */
	Handler handler;
	
	/**
	 * Single character with code 17 that begins every separator; each method appends a kind digit
	 * and the depth, so at depth 3 arithmetic and concatenation split on this character plus
	 * "103", function arguments on "203", comparisons on "303" and AND/OR on "403".
	 */
	static final String tokenSeparator = String.valueOf((char) 17);

	/* o valor passado em tipo indica qual o tipo de valor esperado, podendo ser um dos seguintes valores:
	 *   1 string
	 *   2 number
	 *   3 boolean
	 * */
	
	public ExpressionEvaluator(CMyFormDlg frm)
	{
		// Stores the form's uiHandler reference as it is at construction; a later reassignment of
		// form.uiHandler is not seen by this evaluator.
		form = frm;
		handler = frm.uiHandler;
	}
	
	/**
	 * Lets the caller choose where messages and the YESNO dialog are posted instead of the form's
	 * uiHandler.
	 */
	public ExpressionEvaluator(CMyFormDlg frm, Handler handler)
	{
		form = frm;
		this.handler = handler;
	}
	
	/**
	 * Evaluates a text expression whose operands are joined by "+" separators at depth
	 * nivelIteracao and returns the joined text. fromClause, haAlias, withNoLock and alias are
	 * passed down so FIELD terms can qualify column names and extend a SQL FROM clause; argValues
	 * and rvarValues feed COL_EXPORT and RVAR terms.
	 */
	String evaluateString(String expressionParm, TempVars tempVars, int nivelIteracao, int tipo, StringHolder fromClause, boolean haAlias, boolean withNoLock, String alias, ArgEntry argValues[], int nrArgValues, String rvarValues[], int nrRvarValues)
	{
		String expression = expressionParm;
		String token;
		String tokenSep;                         
		String novaExpressao = "";
		
		// An empty expression yields empty text without creating a tokenizer.
		if (expression.equals(""))
			return "";
		
		// Without any separator character the whole text is one operand, so it goes straight to
		// evaluateTerm at the same depth.
		if (!expression.contains(tokenSeparator))
		{
			novaExpressao = expression;
			return evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
		}
		else
		{
			// Drops a CRLF that sits between two separator characters, so a line break stored
			// inside the expression text does not end up inside an operand.
			novaExpressao = expression.replace(tokenSeparator + "\r\n" + tokenSeparator, "");
			
			// Builds the operator separator for this depth: depth 2 gives character 17 plus "102"
			// and depth 12 gives character 17 plus "112", so the suffix keeps three digits and
			// text nested at other depths, which carries other suffixes, is not split here.
			if (nivelIteracao < 10)         
				tokenSep = tokenSeparator + "10" + CUtil.intToString(nivelIteracao);
			else
				tokenSep = tokenSeparator + "1" + CUtil.intToString(nivelIteracao);
			
			CMyToken tokens = new CMyToken(novaExpressao, tokenSep);
			
			// The tokens alternate operand, operator, operand; first makes the loop read the
			// leading operand exactly once, and lastToken then carries the running result from
			// pass to pass.
			boolean first = true;
			String lastToken = "";
			
			while (true)
			{
				if (first)
				{
					lastToken = tokens.GetNextToken();
					first = false;
				}
				
				// A lone operand, or the result after the last operator, ends the loop and is
				// resolved by the final evaluateTerm.
				if (!tokens.HasTokens())
					break;
				
				token = tokens.GetNextToken();
				
				// A trailing operator with no right operand is treated as if it were followed by
				// an empty operand.
				if (tokens.HasTokens())
					novaExpressao = tokens.GetNextToken();
				else
					novaExpressao = "";
				
				// Each "+" evaluates both sides and wraps the joined text in double quotes, so on
				// the next pass evaluateTerm sees a quoted literal and returns it as is instead of
				// reading it as a variable or function; for the operand "a" and VAR(2) holding b,
				// lastToken becomes ab inside quotes. Any other operator only shows an error
				// message, leaves lastToken as it was and drops the right operand.
				if (token.equals("+"))
					lastToken = "\"" + evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues) + evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues) + "\"";
				else
					CUtil.showMessageOnHandler("Error", "Invalid string operation detected (" + token + ")!\r\n" + "Please contact your software vendor to solve this problem!", form, handler);
				
			}
			
			// The final evaluateTerm strips the quotes added by the loop, or resolves the single
			// operand when no operator followed it.
			return evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
		}
		
	}

    /**
     * Resolves one operand to text by testing its prefix or whole name against each supported form
     * in turn and returning on the first match; text matching none is returned unchanged. Function
     * arguments are split on this depth's argument separator and each argument is evaluated one
     * depth deeper, as text through evaluateString or as a number through evaluateTyped depending
     * on what the function needs. tipo only matters for parenthesised operands.
     */
    String evaluateTerm(String expression, TempVars tempVars, int nivelIteracao, int tipo, StringHolder fromClause, boolean haAlias, boolean withNoLock, String alias, ArgEntry argValues[], int nrArgValues, String rvarValues[], int nrRvarValues) {
        String tokenSep;
        CMyToken tokens;
        String token;
        String token2;

        // A leading double quote marks a literal: the result starts at index 1 and is two
        // characters shorter than the whole, dropping the first and last characters, so quoted
        // text is never scanned for names or functions.
        if (CUtil.startsWithIgnoreCase(expression, "\"")) {
            return CUtil.midSubstring(expression, 1, expression.length() - 2);
        }
        // Text made only of numeric characters is already a value and is returned exactly as
        // written, with no number formatting applied.
        if (CUtil.isNumericChars(expression, expression.length())) {
            return expression;
        }
        // TVAR indexes the temporary variable array by the number between the parentheses; without
        // a TempVars there are no temporaries and the result is empty text.
        if (CUtil.startsWithIgnoreCase(expression, "TVAR(")) {
            if (tempVars == null) {
                return "";
            }
            return tempVars.m_variaveis[CUtil.StringToInt(CUtil.extractBetween("TVAR(", expression, ")"))];
        }
        // CTRL hands the raw text between the parentheses to controls2.getValue without evaluating
        // it.
        if (CUtil.startsWithIgnoreCase(expression, "CTRL(")) {
            return form.controls2.getValue(CUtil.extractBetween("CTRL(", expression, ")"));
        }
        // DYN_CTRL first evaluates its argument as text to get a control name, finds that
        // control's index by tag and reads the value by that index; an unknown name shows an error
        // message and yields empty text.
        if (CUtil.startsWithIgnoreCase(expression, "DYN_CTRL(")) {
            String controlName = evaluateString(CUtil.extractBetween("DYN_CTRL(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int controlIndex = form.controls2.indexOfTag(controlName);
            if (controlIndex < 0) {
                CUtil.showMessageOnHandler("Error", "Trying to dynamically access control with name \"" + controlName + "\", but no control with that name was found!\r\n" + "Please contact your software vendor to solve this problem.", form, handler);
                return "";
            }
            return form.controls2.getValue(CUtil.intToString(controlIndex));
        }
        // VAR reads project variables from TempVars when present and otherwise from the loaded
        // default strings, both indexed by the number in the parentheses.
        if (CUtil.startsWithIgnoreCase(expression, "VAR(")) {
            if (tempVars == null) {
                return CDadosCarregados.defaultVarStrings[CUtil.StringToInt(CUtil.extractBetween("VAR(", expression, ")"))];
            }
            return tempVars.variaveisProject[CUtil.StringToInt(CUtil.extractBetween("VAR(", expression, ")"))];
        }
        // DYN_VAR evaluates its argument to a variable name and resolves it with findVariableIndex
        // in non-local mode, using the TempVars sub-project prefix when available and the form's
        // table prefix otherwise, then reads the same arrays VAR uses.
        if (CUtil.startsWithIgnoreCase(expression, "DYN_VAR(")) {
            String varName = evaluateString(CUtil.extractBetween("DYN_VAR(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int varIndex = form.findVariableIndex(varName, false, tempVars != null ? tempVars.subProjectPrefix : form.tablePrefix);
            if (varIndex < 0) {
                CUtil.showMessageOnHandler("Error", "Trying to dynamically access variable with name \"" + varName + "\", but no variable with that name was found!\r\n" + "Please contact your software vendor to solve this problem.", form, handler);
                return "";
            }
            if (tempVars == null) {
                return CDadosCarregados.defaultVarStrings[varIndex];
            }
            return tempVars.variaveisProject[varIndex];
        }
        // LVAR reads the form's labels array by index; unlike VAR it does not depend on TempVars.
        if (CUtil.startsWithIgnoreCase(expression, "LVAR(")) {
            return form.labels[CUtil.StringToInt(CUtil.extractBetween("LVAR(", expression, ")"))];
        }
        // DYN_LVAR resolves its evaluated name with findVariableIndex in local mode and reads
        // form.labels at the found index, showing an error and returning empty text when the name
        // is unknown.
        if (CUtil.startsWithIgnoreCase(expression, "DYN_LVAR(")) {
            String varName = evaluateString(CUtil.extractBetween("DYN_LVAR(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int varIndex = form.findVariableIndex(varName, true, tempVars != null ? tempVars.subProjectPrefix : form.tablePrefix);
            if (varIndex < 0) {
                CUtil.showMessageOnHandler("Error", "Trying to dynamically access local variable with name \"" + varName + "\", but no local variable with that name was found!\r\n" + "Please contact your software vendor to solve this problem.", form, handler);
                return "";
            }
            return form.labels[varIndex];
        }
        // RVAR only reads within the first nrRvarValues entries; a null array, a negative index or
        // an index at or past that count all yield empty text.
        if (CUtil.startsWithIgnoreCase(expression, "RVAR(")) {
            if (rvarValues != null) {
                int rvarIndex = CUtil.StringToInt(CUtil.extractBetween("RVAR(", expression, ")"));
                if (rvarIndex >= 0 && rvarIndex < nrRvarValues) {
                    return rvarValues[rvarIndex];
                }
            }
            return "";
        }
        // A parenthesised operand is evaluated one depth deeper in the mode the caller asked for:
        // tipo 3 through evaluateLogical, giving "1" or "0", tipo 2 through evaluateTyped, and
        // anything else as text.
        if (CUtil.startsWithIgnoreCase(expression, "(")) {
            if (tipo == 3) {
                return evaluateLogical(CUtil.extractBetween("(", expression, ")"), tempVars, nivelIteracao + 1, argValues, nrArgValues, rvarValues, nrRvarValues) ? "1" : "0";
            }
            if (tipo == 2) {
                return evaluateTyped(CUtil.extractBetween("(", expression, ")"), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            }
            return evaluateString(CUtil.extractBetween("(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
        }
        // Boolean words map to "1" and "0", the same numeric form used for every true or false
        // value in this evaluator.
        if (expression.equalsIgnoreCase("TRUE")) {
            return "1";
        }
        if (expression.equalsIgnoreCase("FALSE")) {
            return "0";
        }
        if (expression.equalsIgnoreCase("YES")) {
            return "1";
        }
        if (expression.equalsIgnoreCase("NO")) {
            return "0";
        }
        if (expression.equals("1")) {
            return "1";
        }
        if (expression.equals("0")) {
            return "0";
        }
        // The error-state names read tempVars.errorState; when there is no TempVars or no error
        // recorded, ERRORCODE and ERRORACTIONID give "0" while ERRORMSG and IERRORCODE give empty
        // text.
        if (expression.equalsIgnoreCase("ERRORCODE")) {
            if (tempVars == null) {
                return "0";
            }
            if (tempVars.errorState == null) {
                return "0";
            }
            return CUtil.intToString(tempVars.errorState.code);
        }
        if (expression.equalsIgnoreCase("ERRORMSG")) {
            if (tempVars == null) {
                return "";
            }
            if (tempVars.errorState == null) {
                return "";
            }
            return tempVars.errorState.text;
        }
        if (expression.equalsIgnoreCase("IERRORCODE")) {
            if (tempVars == null) {
                return "";
            }
            if (tempVars.errorState == null) {
                return "";
            }
            return tempVars.errorState.extra;
        }
        if (expression.equalsIgnoreCase("ERRORACTIONID")) {
            if (tempVars == null) {
                return "0";
            }
            if (tempVars.errorState == null) {
                return "0";
            }
            return CUtil.intToString(tempVars.errorState.index);
        }
        // Character names give single control characters so expressions can build line breaks,
        // tabs and double quotes without writing them literally.
        if (expression.equalsIgnoreCase("ENTER")) {
            return "\r\n";
        }
        // PI is formatted with 20 as the decimals argument of DoubleToString, more than the 10
        // used by the math functions further down.
        if (expression.equalsIgnoreCase("PI")) {
            return CUtil.DoubleToString(CDadosCarregados.PI, 25, 20);
        }
        if (expression.equalsIgnoreCase("CR")) {
            return String.valueOf('\r');
        }
        if (expression.equalsIgnoreCase("LF")) {
            return String.valueOf('\n');
        }
        if (expression.equalsIgnoreCase("TAB")) {
            return String.valueOf('\t');
        }
        if (expression.equalsIgnoreCase("DQUOTE")) {
            return String.valueOf('"');
        }
        // RECORDCOUNT reads tempVars.recordCount and is "0" when there is no TempVars.
        if (expression.equalsIgnoreCase("RECORDCOUNT")) {
            if (tempVars == null) {
                return "0";
            }
            return CUtil.intToString(tempVars.recordCount.value);
        }
        // CURRENTPLANE and LASTPLANE report the form's activeIndex and counter fields as numbers.
        if (expression.equalsIgnoreCase("CURRENTPLANE")) {
            return CUtil.intToString(form.activeIndex);
        }
        if (expression.equalsIgnoreCase("LASTPLANE")) {
            return CUtil.intToString(form.counter);
        }
        // Folder names return absolute paths: KFOLDER and PFOLDER come from loaded settings,
        // SDFOLDER and DFOLDER from Environment's external storage root and public Downloads
        // directory, PSDFOLDER from the app's external files directory and TFOLDER from the app
        // cache directory.
        if (expression.equalsIgnoreCase("KFOLDER")) {
            return CDadosCarregados.dataFolder;
        }
        if (expression.equalsIgnoreCase("PFOLDER")) {
            return CDadosCarregados.serverAddress;
        }
        if (expression.equalsIgnoreCase("SDFOLDER")) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (expression.equalsIgnoreCase("PSDFOLDER")) {
            return form.getExternalFilesDir(null).getAbsolutePath();
        }
        if (expression.equalsIgnoreCase("DFOLDER")) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        if (expression.equalsIgnoreCase("TFOLDER")) {
            return form.getCacheDir().getAbsolutePath();
        }
        // Separator and currency values are read straight from the loaded settings in
        // CDadosCarregados.
        if (expression.equalsIgnoreCase("TSEPARATOR")) {
            return CDadosCarregados.thousandsSeparator;
        }
        if (expression.equalsIgnoreCase("DSEPARATOR")) {
            return CDadosCarregados.decimalSeparator;
        }
        if (expression.equalsIgnoreCase("CCY_DPLACES")) {
            return CUtil.intToString(CDadosCarregados.currencyDecimalPlaces);
        }
        if (expression.equalsIgnoreCase("CCY_SYMBOL")) {
            return CDadosCarregados.currencySymbol;
        }
        // COMMANDLINE, KEYPRESSED and CLICKEDCOLUMN return the CDadosCarregados fields tempPath,
        // errorCount and clickedColumn as they stand.
        if (expression.equalsIgnoreCase("COMMANDLINE")) {
            return CDadosCarregados.tempPath;
        }
        if (expression.equalsIgnoreCase("KEYPRESSED")) {
            return CUtil.intToString(CDadosCarregados.errorCount);
        }
        if (expression.equalsIgnoreCase("CLICKEDCOLUMN")) {
            return CUtil.intToString(CDadosCarregados.clickedColumn);
        }
        // PRJ_VERSION and DB_VERSION each open a query on the main database, read one value from
        // its main table and free the query before returning, so every use of these names costs a
        // database read.
        if (expression.equalsIgnoreCase("PRJ_VERSION")) {
            SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
            String value = CUtil.readMainTableValue(query, "PRJ_VERSION", null);
            query.freeResults();
            return value;
        }
        if (expression.equalsIgnoreCase("PRJ_NAME")) {
            return CDadosCarregados.serverPort;
        }
        if (expression.equalsIgnoreCase("DB_VERSION")) {
            SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
            String value = CUtil.readMainTableValue(query, "DB_VERSION", null);
            query.freeResults();
            return value;
        }
        // K_VERSION and K_SIMULATOR are fixed literals that do not depend on any state.
        if (expression.equalsIgnoreCase("K_VERSION")) {
            return "V4.0.0 2019-07-25";
        }
        if (expression.equalsIgnoreCase("K_SIMULATOR")) {
            return "0";
        }

        // separador dos argumentos das funcoes neste nivel
        if (nivelIteracao < 10) {
            // Argument separators use kind digit 2 at the same depth as the term, for example
            // character 17 plus "205" at depth 5, while each argument is then evaluated at the
            // next depth.
            tokenSep = tokenSeparator + "20" + CUtil.intToString(nivelIteracao);
        } else {
            tokenSep = tokenSeparator + "2" + CUtil.intToString(nivelIteracao);
        }

        // FIELD(table, column) is not evaluated as a value: it returns a qualified column
        // reference for SQL and, when a FROM clause is supplied, adds the table to it. With
        // haAlias, an empty alias and arguments ORD and ID the result is "ORD"."ID" with double
        // quotes around each name; without haAlias it is ORD.ID.
        if (CUtil.startsWithIgnoreCase(expression, "FIELD(")) {
            tokens = new CMyToken(CUtil.extractBetween("FIELD(", expression, ")"), tokenSep);
            String tableName = tokens.GetNextToken();
            String fieldName = tokens.GetNextToken();
            addTableToFrom(fromClause, tableName, haAlias, withNoLock, alias);
            if (haAlias) {
                return alias + "\"" + tableName + "\".\"" + fieldName + "\"";
            }
            return alias + tableName + "." + fieldName;
        } else if (CUtil.startsWithIgnoreCase(expression, "COL_EXPORT(")) {
            // COL_EXPORT(arg, column) uses 1-based numbers for both: argument 2, column 3 reads
            // argValues[1] at cell index 2. No argument array, or an argument number outside 1 to
            // nrArgValues, gives empty text.
            if (argValues == null) {
                return "";
            }
            tokens = new CMyToken(CUtil.extractBetween("COL_EXPORT(", expression, ")"), tokenSep);
            int argIndex = CUtil.StringToInt(tokens.GetNextToken());
            int colIndex = CUtil.StringToInt(tokens.GetNextToken());
            if (argIndex >= 1 && argIndex <= nrArgValues) {
                return CUtil.getCell(argValues[argIndex - 1], colIndex - 1);
            }
            return "";
        } else if (CUtil.startsWithIgnoreCase(expression, "LEFT(")) {
            // LEFT evaluates its first argument as text and its second as a number, and keeps that
            // many leading characters through leftSubstring; RIGHT below does the same with
            // trailing characters.
            tokens = new CMyToken(CUtil.extractBetween("LEFT(", expression, ")"), tokenSep);
            return CUtil.leftSubstring(evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues),
                    CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues)));
        } else if (CUtil.startsWithIgnoreCase(expression, "MID(")) {
            // MID uses a 1-based start: MID of abcdef with start 2 and length 3 calls midSubstring
            // with start 1 and length 3, giving bcd; a negative length returns everything from the
            // start position onward.
            tokens = new CMyToken(CUtil.extractBetween("MID(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int start = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            int length = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            if (length < 0) {
                return CUtil.substringFrom(token, start - 1);
            }
            return CUtil.midSubstring(token, start - 1, length);
        } else if (CUtil.startsWithIgnoreCase(expression, "RIGHT(")) {
            tokens = new CMyToken(CUtil.extractBetween("RIGHT(", expression, ")"), tokenSep);
            return CUtil.rightSubstring(evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues),
                    CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues)));
        } else if (CUtil.startsWithIgnoreCase(expression, "REPLACE(")) {
            // REPLACE returns the text unchanged when the search text is empty, because Java's
            // String.replace with an empty target would insert the replacement between every
            // character. A one-character search uses the char overload when the replacement is
            // also one character and deletes every occurrence when it is empty; longer searches
            // replace every occurrence as text.
            tokens = new CMyToken(CUtil.extractBetween("REPLACE(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String search = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String replacement = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (search.length() == 0) {
                return token;
            }
            if (search.length() == 1) {
                if (replacement.equals("")) {
                    return token.replace(CUtil.leftSubstring(search, 1), "");
                }
                if (replacement.length() == 1) {
                    return token.replace(search.charAt(0), replacement.charAt(0));
                }
                return token.replace(search, replacement);
            }
            return token.replace(search, replacement);
        } else if (CUtil.startsWithIgnoreCase(expression, "UPPERCASE(")) {
            // UPPERCASE and LOWERCASE apply String.toUpperCase and toLowerCase, which follow the
            // device's default locale, to the evaluated argument.
            return evaluateString(CUtil.extractBetween("UPPERCASE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues).toUpperCase();
        } else if (CUtil.startsWithIgnoreCase(expression, "LOWERCASE(")) {
            return evaluateString(CUtil.extractBetween("LOWERCASE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues).toLowerCase();
        } else if (CUtil.startsWithIgnoreCase(expression, "EXTRACTSTRING(")) {
            // EXTRACTSTRING(text, field, separator) takes a 1-based field number, so field 2 of
            // a;b;c with separator ; is passed to fieldAtString as index 1; an empty separator
            // falls back to a single space.
            tokens = new CMyToken(CUtil.extractBetween("EXTRACTSTRING(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int fieldIndex = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            String separator = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (token == null) {
                return "";
            }
            if (separator == null || separator.equals("")) {
                separator = " ";
            }
            return CUtil.fieldAtString(token, fieldIndex - 1, separator);
        } else if (CUtil.startsWithIgnoreCase(expression, "SETSTRING(")) {
            // SETSTRING(text, field, separator, value) hands the text, the 0-based field index,
            // the separator (a space when empty) and the new value to setStringField and returns
            // what it builds.
            tokens = new CMyToken(CUtil.extractBetween("SETSTRING(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int fieldIndex = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            String separator = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String newValue = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (token == null) {
                return "";
            }
            return CUtil.setStringField(token, fieldIndex - 1, separator == null ? " " : separator.equals("") ? " " : separator, newValue);
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGCOUNT(")) {
            // STRINGCOUNT passes its first and second evaluated arguments to countOccurrences and
            // returns the count as text.
            tokens = new CMyToken(CUtil.extractBetween("STRINGCOUNT(", expression, ")"), tokenSep);
            return CUtil.intToString(CUtil.countOccurrences(evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues),
                    evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)));
        } else if (CUtil.startsWithIgnoreCase(expression, "COMPLETE(")) {
            // COMPLETE(text, fill, length, left, right) pads text up to length. When the fourth
            // argument is absent only right padding is done; otherwise the fourth and fifth
            // arguments are numeric flags for padding on the left and on the right.
            tokens = new CMyToken(CUtil.extractBetween("COMPLETE(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String fill = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int length = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            // The raw fourth token is tested before any evaluation, so only an absent argument
            // selects the right-padding default; an argument that evaluates to empty text does
            // not.
            String leftFlag = tokens.GetNextToken();
            int padLeft;
            int padRight;
            if (leftFlag.equals("")) {
                padRight = 1;
                padLeft = 0;
            } else {
                padLeft = CUtil.StringToInt(evaluateTyped(leftFlag, tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
                padRight = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            }
            // An empty fill would never lengthen the text and the padding loops would not end, so
            // it becomes a single space.
            if (fill.length() == 0) {
                fill = " ";
            }
            // Text already at or over the target length is returned as is; COMPLETE never shortens
            // its input.
            if (token.length() >= length) {
                return token;
            }
            // Left padding prepends fill until long enough and keeps the rightmost length
            // characters, so a multi-character fill is cut on its left: text 7 with fill 0 and
            // length 3 becomes 007, and text 7 with fill ab and length 4 grows to ab7, then abab7,
            // and is cut to bab7.
            if (padLeft != 0 && padRight == 0) {
                while (token.length() < length) {
                    token = fill + token;
                }
                return CUtil.rightSubstring(token, length);
            } else if (padLeft == 0 && padRight != 0) {
                // Right padding appends fill, and any overshoot from a multi-character fill is cut
                // by the leftSubstring at the end.
                while (token.length() < length) {
                    token = token + fill;
                }
            } else if (padLeft != 0 && padRight != 0) {
                // With both flags set, fill is added on the left and then the right in turn,
                // checking the length after each step: text x with fill * and length 4 becomes *x,
                // then *x*, then **x*.
                while (token.length() < length) {
                    token = fill + token;
                    if (token.length() >= length) {
                        break;
                    }
                    token = token + fill;
                }
            }
            // Keeps the leftmost length characters; when both flags are 0 no loop ran and the text
            // comes back at its original, shorter length.
            return CUtil.leftSubstring(token, length);
        } else if (CUtil.startsWithIgnoreCase(expression, "TRIM(")) {
            // TRIM(text, left, right) removes leading and trailing spaces separately; each flag
            // counts as set when it is TRUE or YES in any case, or exactly 1.
            tokens = new CMyToken(CUtil.extractBetween("TRIM(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String trimLeft = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String trimRight = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (trimLeft.equalsIgnoreCase("TRUE") || trimLeft.equalsIgnoreCase("YES") || trimLeft.equals("1")) {
                token = CUtil.trimLeadingSpaces(token);
            }
            if (trimRight.equalsIgnoreCase("TRUE") || trimRight.equalsIgnoreCase("YES") || trimRight.equals("1")) {
                return CUtil.trimTrailingSpaces(token);
            }
            return token;
        } else if (CUtil.startsWithIgnoreCase(expression, "YEAR(")) {
            // YEAR(date, digits) takes the last digits characters of the four-character year at
            // the start of the normalized date: digits 2 reads positions 2 and 3, digits 4 reads
            // positions 0 to 3.
            tokens = new CMyToken(CUtil.extractBetween("YEAR(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int digits = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.midSubstring(CUtil.normalizeDateYyyyMmDd(token), 4 - digits, digits);
        } else if (CUtil.startsWithIgnoreCase(expression, "MONTH(")) {
            // MONTH and DAY read positions 4-5 and 6-7 of the normalized date, the two characters
            // after the year and after the month.
            return CUtil.midSubstring(CUtil.normalizeDateYyyyMmDd(evaluateString(CUtil.extractBetween("MONTH(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)), 4, 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "DAY(")) {
            return CUtil.midSubstring(CUtil.normalizeDateYyyyMmDd(evaluateString(CUtil.extractBetween("DAY(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)), 6, 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "WDAY(")) {
            // WDAY, WNUMBER and JULIAN pass the normalized date to dayOfWeek, weekOfYear and
            // dayOfYear and return the number as text.
            return CUtil.intToString(CUtil.dayOfWeek(CUtil.normalizeDateYyyyMmDd(evaluateString(CUtil.extractBetween("WDAY(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues))));
        } else if (CUtil.startsWithIgnoreCase(expression, "WNUMBER(")) {
            return CUtil.intToString(CUtil.weekOfYear(CUtil.normalizeDateYyyyMmDd(evaluateString(CUtil.extractBetween("WNUMBER(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues))));
        } else if (CUtil.startsWithIgnoreCase(expression, "ADDDAYS(")) {
            // ADDDAYS reads the day count as an int and passes it with the normalized date to
            // addDaysToDate.
            tokens = new CMyToken(CUtil.extractBetween("ADDDAYS(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int nrDays = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.addDaysToDate(CUtil.normalizeDateYyyyMmDd(token), nrDays);
        } else if (CUtil.startsWithIgnoreCase(expression, "SUBDAYS(")) {
            // SUBDAYS reuses addDaysToDate with the count negated, so SUBDAYS of a date and 3
            // equals ADDDAYS of that date and -3.
            tokens = new CMyToken(CUtil.extractBetween("SUBDAYS(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int nrDays = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.addDaysToDate(CUtil.normalizeDateYyyyMmDd(token), nrDays * -1);
        } else if (CUtil.startsWithIgnoreCase(expression, "DATEDIFF(")) {
            // DATEDIFF normalizes both dates and returns the text daysBetweenDates produces.
            tokens = new CMyToken(CUtil.extractBetween("DATEDIFF(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            token2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.daysBetweenDates(CUtil.normalizeDateYyyyMmDd(token), CUtil.normalizeDateYyyyMmDd(token2));
        } else if (CUtil.startsWithIgnoreCase(expression, "JULIAN(")) {
            return CUtil.intToString(CUtil.dayOfYear(CUtil.normalizeDateYyyyMmDd(evaluateString(CUtil.extractBetween("JULIAN(", expression, ")"),
                    tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues))));
        } else if (CUtil.startsWithIgnoreCase(expression, "DATESYS()")) {
            // DATESYS fills only the date holder of setCurrentDateAndTime, passing null for the
            // time.
            StringHolder date = new StringHolder("");
            CUtil.setCurrentDateAndTime(date, null);
            return date.value;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETIMEDIFF(")) {
            // DATETIMEDIFF(a, b, unit) treats each value as 8 date characters followed by 6 time
            // characters, builds a Calendar for each and takes the absolute difference in
            // milliseconds, so the order of the two values does not matter.
            tokens = new CMyToken(CUtil.extractBetween("DATETIMEDIFF(", expression, ")"), tokenSep);
            String dateTime1 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String dateTime2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String unit = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String normalized1 = CUtil.normalizeDateYyyyMmDd(CUtil.leftSubstring(dateTime1, 8)) + CUtil.normalizeTimeHhMmSs(CUtil.midSubstring(dateTime1, 8, 6));
            String normalized2 = CUtil.normalizeDateYyyyMmDd(CUtil.leftSubstring(dateTime2, 8)) + CUtil.normalizeTimeHhMmSs(CUtil.midSubstring(dateTime2, 8, 6));
            Calendar calendar1 = Calendar.getInstance();
            // Calendar months are 0-based, hence the month minus 1; year, month, day, hour, minute
            // and second are read from fixed positions of the normalized 14-character text.
            calendar1.set(CUtil.StringToInt(CUtil.leftSubstring(normalized1, 4)), CUtil.StringToInt(CUtil.midSubstring(normalized1, 4, 2)) - 1,
                    CUtil.StringToInt(CUtil.midSubstring(normalized1, 6, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized1, 8, 2)),
                    CUtil.StringToInt(CUtil.midSubstring(normalized1, 10, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized1, 12, 2)));
            // Calendar.getInstance starts at the current instant and set(...) does not touch
            // milliseconds, so they are cleared to keep the difference to whole seconds.
            calendar1.set(Calendar.MILLISECOND, 0);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.set(CUtil.StringToInt(CUtil.leftSubstring(normalized2, 4)), CUtil.StringToInt(CUtil.midSubstring(normalized2, 4, 2)) - 1,
                    CUtil.StringToInt(CUtil.midSubstring(normalized2, 6, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized2, 8, 2)),
                    CUtil.StringToInt(CUtil.midSubstring(normalized2, 10, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized2, 12, 2)));
            calendar2.set(Calendar.MILLISECOND, 0);
            long difference;
            if (calendar1.after(calendar2)) {
                difference = calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
            } else {
                difference = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();
            }
            // Single units divide with integer truncation: 119 seconds with unit M gives 1, and a
            // difference below one unit gives 0.
            if (unit.equalsIgnoreCase("S") || unit.equalsIgnoreCase("SS")) {
                return CUtil.intToString(difference / 1000L);
            }
            if (unit.equalsIgnoreCase("M") || unit.equalsIgnoreCase("MM") || unit.equalsIgnoreCase("MI")) {
                return CUtil.intToString(difference / 60000L);
            }
            if (unit.equalsIgnoreCase("H") || unit.equalsIgnoreCase("HH")) {
                return CUtil.intToString(difference / 3600000L);
            }
            if (unit.equalsIgnoreCase("D") || unit.equalsIgnoreCase("DD")) {
                return CUtil.intToString(difference / 86400000L);
            }
            // Time or HHMMSS splits the whole difference into hours, minutes and seconds with no
            // days part, each padded to two digits.
            if (unit.equalsIgnoreCase("Time") || unit.equalsIgnoreCase("HHMMSS")) {
                long hours = difference / 3600000L;
                long rest = difference - hours * 1000L * 60L * 60L;
                long minutes = rest / 60000L;
                long seconds = (rest - minutes * 1000L * 60L) / 1000L;
                return CUtil.padNumber((int) hours, 2) + CUtil.padNumber((int) minutes, 2) + CUtil.padNumber((int) seconds, 2);
            }
            // Any other unit gives days, hours, minutes and seconds as two-digit groups: 90061000
            // ms is 1 day, 1 hour, 1 minute and 1 second, giving 01010101.
            long days = difference / 86400000L;
            long rest = difference - days * 1000L * 60L * 60L * 24L;
            long hours = rest / 3600000L;
            long rest2 = rest - hours * 1000L * 60L * 60L;
            long minutes = rest2 / 60000L;
            long seconds = (rest2 - minutes * 1000L * 60L) / 1000L;
            return CUtil.padNumber((int) days, 2) + CUtil.padNumber((int) hours, 2) + CUtil.padNumber((int) minutes, 2) + CUtil.padNumber((int) seconds, 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETIMEADD(") || CUtil.startsWithIgnoreCase(expression, "DATETIMESUB(")) {
            // DATETIMEADD and DATETIMESUB share this branch; the first 12 characters, the length
            // of DATETIMEADD(, choose the direction.
            boolean isAdd = CUtil.leftSubstring(expression, 12).equalsIgnoreCase("DATETIMEADD(");
            String arguments = isAdd ? CUtil.extractBetween("DATETIMEADD(", expression, ")") : CUtil.extractBetween("DATETIMESUB(", expression, ")");
            tokens = new CMyToken(arguments, tokenSep);
            String dateTime = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String unit = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String amount = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            // os milissegundos sao mantidos tal como vieram
            String millis = CUtil.padToLength(CUtil.midSubstring(dateTime, 14, 3), 3);
            String normalized = CUtil.normalizeDateYyyyMmDd(CUtil.leftSubstring(dateTime, 8)) + CUtil.normalizeTimeHhMmSs(CUtil.midSubstring(dateTime, 8, 6));
            Calendar calendar = Calendar.getInstance();
            calendar.set(CUtil.StringToInt(CUtil.leftSubstring(normalized, 4)), CUtil.StringToInt(CUtil.midSubstring(normalized, 4, 2)) - 1,
                    CUtil.StringToInt(CUtil.midSubstring(normalized, 6, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized, 8, 2)),
                    CUtil.StringToInt(CUtil.midSubstring(normalized, 10, 2)), CUtil.StringToInt(CUtil.midSubstring(normalized, 12, 2)));
            calendar.set(Calendar.MILLISECOND, 0);
            long offset;
            // Plain units read amount as an int and scale it to milliseconds in long arithmetic;
            // 90 with unit M gives 5400000 ms.
            if (unit.equalsIgnoreCase("S") || unit.equalsIgnoreCase("SS")) {
                offset = CUtil.StringToInt(amount) * 1000L;
            } else if (unit.equalsIgnoreCase("M") || unit.equalsIgnoreCase("MM") || unit.equalsIgnoreCase("MI")) {
                offset = CUtil.StringToInt(amount) * 1000L * 60L;
            } else if (unit.equalsIgnoreCase("H") || unit.equalsIgnoreCase("HH")) {
                offset = CUtil.StringToInt(amount) * 1000L * 60L * 60L;
            } else if (unit.equalsIgnoreCase("D") || unit.equalsIgnoreCase("DD")) {
                offset = CUtil.StringToInt(amount) * 1000L * 60L * 60L * 24L;
            } else if (unit.equalsIgnoreCase("TIME") || unit.equalsIgnoreCase("HHMMSS")) {
                // TIME or HHMMSS reads amount as hhmmss, so 013000 is 1 hour 30 minutes, also
                // 5400000 ms.
                offset = CUtil.StringToLong(CUtil.leftSubstring(amount, 2)) * 60L * 60L * 1000L
                        + CUtil.StringToLong(CUtil.midSubstring(amount, 2, 2)) * 60L * 1000L
                        + CUtil.StringToLong(CUtil.midSubstring(amount, 4, 2)) * 1000L;
            } else {
                // Any other unit reads amount as ddhhmmss: two digits of days followed by the
                // six-character time part, each converted separately.
                String time = CUtil.midSubstring(amount, 2, 6);
                offset = CUtil.StringToLong(CUtil.leftSubstring(amount, 2)) * 24L * 60L * 60L * 1000L
                        + CUtil.StringToLong(CUtil.leftSubstring(time, 2)) * 60L * 60L * 1000L
                        + CUtil.StringToLong(CUtil.midSubstring(time, 2, 2)) * 60L * 1000L
                        + CUtil.StringToLong(CUtil.midSubstring(time, 4, 2)) * 1000L;
            }
            // Subtraction uses the same offset with the opposite sign; Calendar carries any
            // overflow across day, month and year.
            calendar.setTimeInMillis(isAdd ? calendar.getTimeInMillis() + offset : calendar.getTimeInMillis() - offset);
            // The shifted value is rendered by calendarToString with false as its second argument,
            // and the preserved millisecond characters are appended.
            return CUtil.calendarToString(calendar, false) + millis;
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMEDIFF(")) {
            // TIMEDIFF normalizes both times and swaps them so the later one is passed first; the
            // normalized times are read at fixed positions elsewhere, and comparing such
            // equal-width digit strings gives the same order as comparing the times.
            tokens = new CMyToken(CUtil.extractBetween("TIMEDIFF(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            token2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String earlier = CUtil.normalizeTimeHhMmSs(token);
            String later = CUtil.normalizeTimeHhMmSs(token2);
            if (earlier.compareTo(later) >= 0) {
                String swap = earlier;
                earlier = later;
                later = swap;
            }
            return CUtil.timeDifference(later, earlier);
        } else if (CUtil.startsWithIgnoreCase(expression, "HOUR(")) {
            // HOUR, MINUTE and SECOND read positions 0-1, 2-3 and 4-5 of the normalized time.
            return CUtil.leftSubstring(CUtil.normalizeTimeHhMmSs(evaluateString(CUtil.extractBetween("HOUR(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)), 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "MINUTE(")) {
            return CUtil.midSubstring(CUtil.normalizeTimeHhMmSs(evaluateString(CUtil.extractBetween("MINUTE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)), 2, 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "SECOND(")) {
            return CUtil.midSubstring(CUtil.normalizeTimeHhMmSs(evaluateString(CUtil.extractBetween("SECOND(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues)), 4, 2);
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMESYS()")) {
            // TIMESYS fills only the time holder of setCurrentDateAndTimeMillis, passing null for
            // the date.
            StringHolder time = new StringHolder("");
            CUtil.setCurrentDateAndTimeMillis(null, time);
            return time.value;
        } else if (CUtil.startsWithIgnoreCase(expression, "UTCTOLOCALTIME(")) {
            // UTCTOLOCALTIME and LOCALTOUTCTIME convert the first 8 characters as a date and the
            // next 6 as a time, and copy characters 14 to 16 unchanged after the converted value.
            String valor = evaluateString(CUtil.extractBetween("UTCTOLOCALTIME(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            StringHolder localDate = new StringHolder("");
            StringHolder localTime = new StringHolder("");
            CUtil.convertGmtToLocal(CUtil.leftSubstring(valor, 8), CUtil.midSubstring(valor, 8, 6), localDate, localTime);
            return localDate.value + localTime.value + CUtil.midSubstring(valor, 14, 3);
        } else if (CUtil.startsWithIgnoreCase(expression, "LOCALTOUTCTIME(")) {
            String valor = evaluateString(CUtil.extractBetween("LOCALTOUTCTIME(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            StringHolder utcDate = new StringHolder("");
            StringHolder utcTime = new StringHolder("");
            CUtil.convertLocalToGmt(CUtil.leftSubstring(valor, 8), CUtil.midSubstring(valor, 8, 6), utcDate, utcTime);
            return utcDate.value + utcTime.value + CUtil.midSubstring(valor, 14, 3);
        } else if (CUtil.startsWithIgnoreCase(expression, "TICKCOUNT()")) {
            // TICKCOUNT and GETGUID return CUtil.uptimeMillis and a random UUID string, so each
            // evaluation gives a new value.
            return CUtil.intToString(CUtil.uptimeMillis());
        } else if (CUtil.startsWithIgnoreCase(expression, "GETGUID()")) {
            return CUtil.randomUuidString();
        } else if (CUtil.startsWithIgnoreCase(expression, "ROUND(")) {
            // ROUND(value, places) formats with places as the decimals argument of DoubleToString;
            // FLOOR and CEILING apply Math.floor and Math.ceil and format with 0.
            tokens = new CMyToken(CUtil.extractBetween("ROUND(", expression, ")"), tokenSep);
            double d = CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            int length = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.DoubleToString(d, 25, length);
        } else if (CUtil.startsWithIgnoreCase(expression, "FLOOR(")) {
            tokens = new CMyToken(CUtil.extractBetween("FLOOR(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.floor( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 0);
        } else if (CUtil.startsWithIgnoreCase(expression, "CEILING(")) {
            tokens = new CMyToken(CUtil.extractBetween("CEILING(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.ceil( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 0);
        } else if (CUtil.startsWithIgnoreCase(expression, "DECPART(")) {
            // DECPART returns the characters after the first dot of the numeric result as they
            // appear, so if that text is 3.25 the result is 25, not 0.25; no dot, or nothing after
            // it, gives 0.
            tokens = new CMyToken(CUtil.extractBetween("DECPART(", expression, ")"), tokenSep);
            token = evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            int dotIndex = token.indexOf('.');
            if (dotIndex < 0) {
                token2 = "0";
            } else {
                token2 = CUtil.substringFrom(token, dotIndex + 1);
            }

            if (token2.equals("")) {
                return "0";
            }

            return token2;
        } else if (CUtil.startsWithIgnoreCase(expression, "INTPART(")) {
            // INTPART keeps the text before the first dot without rounding, so 3.9 gives 3 and
            // -3.9 gives -3; an empty integer part, as for .5, gives 0.
            tokens = new CMyToken(CUtil.extractBetween("INTPART(", expression, ")"), tokenSep);
            token = evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            int dotIndex = token.indexOf('.');
            if (dotIndex >= 0) {
                token = CUtil.leftSubstring(token, dotIndex);
            }

            if (token.equals("")) {
                return "0";
            }

            return token;
        } else if (CUtil.startsWithIgnoreCase(expression, "POWER(")) {
            // POWER and the math functions after it format their double result with 10 as the
            // decimals argument of DoubleToString.
            tokens = new CMyToken(CUtil.extractBetween("POWER(", expression, ")"), tokenSep);
            double d = Math.pow(CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues)),
                    CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues)));
            return CUtil.DoubleToString(d, 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "NROOT(")) {
            tokens = new CMyToken(CUtil.extractBetween("NROOT(", expression, ")"), tokenSep);
            // NROOT reads the degree as an int and hands value and degree to nthRoot.
            double dParte1Root = CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            int rootDegree = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.DoubleToString(CUtil.nthRoot(dParte1Root, rootDegree), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "EXP(")) {
            tokens = new CMyToken(CUtil.extractBetween("EXP(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.exp( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "LOG(")) {
            tokens = new CMyToken(CUtil.extractBetween("LOG(", expression, ")"), tokenSep);
            // LOG is the natural logarithm from Math.log; LOG10 below is base 10.
            return CUtil.DoubleToString(Math.log( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "LOG10(")) {
            tokens = new CMyToken(CUtil.extractBetween("LOG10(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.log10( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "COS(")) {
            tokens = new CMyToken(CUtil.extractBetween("COS(", expression, ")"), tokenSep);
            // The trigonometric functions take and return radians, as Math does; DEGREETORADIAN
            // and RADIANTODEGREE convert using CDadosCarregados.PI.
            return CUtil.DoubleToString(Math.cos( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "SIN(")) {
            tokens = new CMyToken(CUtil.extractBetween("SIN(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.sin( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "TAN(")) {
            tokens = new CMyToken(CUtil.extractBetween("TAN(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.tan( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "ACOS(")) {
            tokens = new CMyToken(CUtil.extractBetween("ACOS(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.acos( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "ASIN(")) {
            tokens = new CMyToken(CUtil.extractBetween("ASIN(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.asin( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "ATAN(")) {
            tokens = new CMyToken(CUtil.extractBetween("ATAN(", expression, ")"), tokenSep);
            return CUtil.DoubleToString(Math.atan( CUtil.StringToDouble(evaluateTyped( tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues) ) ), 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "ABS(")) {
            // ABS negates negative values itself; a negative zero stays as it is because -0.0 is
            // not less than 0.0.
            tokens = new CMyToken(CUtil.extractBetween("ABS(", expression, ")"), tokenSep);
            double d = CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            if (d < 0.0d)
                d = -1.0d * d;
            return CUtil.DoubleToString(d, 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "DEGREETORADIAN(")) {
            tokens = new CMyToken(CUtil.extractBetween("DEGREETORADIAN(", expression, ")"), tokenSep);
            double d = CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            // Degrees times PI over 180, so 180 gives PI and 90 gives half of it.
            d = d * CDadosCarregados.PI / 180.0d;

            return CUtil.DoubleToString(d, 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "RADIANTODEGREE(")) {
            tokens = new CMyToken(CUtil.extractBetween("RADIANTODEGREE(", expression, ")"), tokenSep);
            double d = CUtil.StringToDouble(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            d = d * 180.0d / CDadosCarregados.PI;
            return CUtil.DoubleToString(d, 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "RANDOM(")) {
            // RANDOM reads both bounds as longs and returns what randomLongInRange picks, as text.
            tokens = new CMyToken(CUtil.extractBetween("RANDOM(", expression, ")"), tokenSep);
            long longParte = CUtil.StringToLong(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            long longParte2 = CUtil.StringToLong(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            return CUtil.intToString(CUtil.randomLongInRange(longParte, longParte2));
        } else if (CUtil.startsWithIgnoreCase(expression, "SUM(")) {
            // SUM(CTRL(name), COL_IND(n)) expects exactly those wrappers: the control name is
            // taken raw from inside CTRL(...), while the text inside COL_IND(...) is evaluated as
            // a number to give the column index handed to sumControlColumn.
            tokens = new CMyToken(CUtil.extractBetween("SUM(", expression, ")"), tokenSep);
            String controlToken = tokens.GetNextToken();
            int index = CUtil.StringToInt(evaluateTyped(CUtil.extractBetween("COL_IND(",
                    tokens.GetNextToken(), ")"), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues,
                    nrRvarValues));
            double d = form.sumControlColumn(CUtil.extractBetween("CTRL(", controlToken, ")"), index);
            return CUtil.DoubleToString(d, 25, 10);
        } else if (CUtil.startsWithIgnoreCase(expression, "LENGTH(")) {
            // LENGTH counts the UTF-16 chars of the evaluated text.
            token = evaluateString(CUtil.extractBetween("LENGTH(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.intToString(token.length());
        } else if (CUtil.startsWithIgnoreCase(expression, "FIND(")) {
            // FIND(text, search, start) uses 1-based positions both ways: searching an in banana
            // from 3 calls indexOf with 2, finds index 3 and returns 4; not found gives -1 plus 1,
            // which is 0.
            tokens = new CMyToken(CUtil.extractBetween("FIND(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            token2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int startPosition = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            // Empty text gives 0 before any search; a search made of one NUL character is looked
            // up with the char overload of indexOf.
            if (token.length() <= 0)
                return "0";
            if ((token2.length() == 1) && (token2.charAt(0) == '\000'))
                return CUtil.intToString(token.indexOf(0, startPosition - 1) + 1);
            // An empty search would match at the start index in Java, so it is answered with 0
            // instead.
            if (token2.equals(""))
                return "0";
            return CUtil.intToString(token.indexOf(token2, startPosition - 1) + 1);
        } else if (CUtil.startsWithIgnoreCase(expression, "CHARACT(")) {
            // CHARACT turns a code from 0 to 255 into that single character; codes outside that
            // range become character 0.
            int charCode = CUtil.StringToInt(evaluateTyped(CUtil.extractBetween("CHARACT(", expression, ")"), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            if ( (charCode < 0) || (charCode > 255) )
                charCode = 0;

            return String.valueOf((char) charCode);
        }
        else if (CUtil.startsWithIgnoreCase(expression, "ASCII(")) {
            // ASCII returns the UTF-16 code of the first character, or 0 for empty text.
            token = evaluateString(CUtil.extractBetween("ASCII(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (token.length() <= 0) {
                return "0";
            }
            return CUtil.intToString((int) token.charAt(0));
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTOSTRING(")) {
            // The conversions between hex, binary, decimal and text are done by CUtil helpers;
            // arguments meant as numbers are evaluated as numbers and the others as text before
            // conversion.
            return CUtil.hexToText(evaluateString(CUtil.extractBetween("HEXTOSTRING(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues), false);
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOHEX(")) {
            return CUtil.textToHex(evaluateString(CUtil.extractBetween("STRINGTOHEX(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues));
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTODECIMAL(")) {
            token = CUtil.extractBetween("HEXTODECIMAL(", expression, ")");
            long longParteA = CUtil.parseHexLong(evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues));
            return CUtil.intToString(longParteA);
        } else if (CUtil.startsWithIgnoreCase(expression, "DECIMALTOHEX(")) {
            // DECIMALTOHEX reads its value as a long; DECIMALTOBIN below reads it through
            // StringToInt and widens it, so it handles int-range values only.
            token = evaluateTyped(CUtil.extractBetween("DECIMALTOHEX(", expression, ")"),
                    tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            long oneLongParte = CUtil.StringToLong(token);
            return CUtil.longToHexString(oneLongParte);
        } else if (CUtil.startsWithIgnoreCase(expression, "BINTODECIMAL(")) {
            token = evaluateString(CUtil.extractBetween("BINTODECIMAL(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            long oneLongParte = CUtil.parseBinaryLong(token);
            return CUtil.intToString(oneLongParte);
        } else if (CUtil.startsWithIgnoreCase(expression, "DECIMALTOBIN(")) {
            token = evaluateTyped(CUtil.extractBetween("DECIMALTOBIN(",
                        expression, ")"), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.toBinaryString((long) CUtil.StringToInt(token));
        } else if (CUtil.startsWithIgnoreCase(expression, "BINTOHEX(")) {
            token = evaluateString(CUtil.extractBetween("BINTOHEX(",
                        expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.binaryToHex(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTOBIN(")) {
            token = evaluateString(CUtil.extractBetween("HEXTOBIN(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.hexToBinaryString(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "BITAND(")) {
            // BITAND, BITOR and BITXOR read both operands as ints and combine them bit by bit: for
            // 12 and 10, BITAND gives 8, BITOR 14 and BITXOR 6.
            tokens = new CMyToken(CUtil.extractBetween("BITAND(", expression, ")"), tokenSep);
            int value1 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            int value2 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            return CUtil.intToString(value2 & value1);
        } else if (CUtil.startsWithIgnoreCase(expression, "BITOR(")) {
            tokens = new CMyToken(CUtil.extractBetween("BITOR(", expression, ")"), tokenSep);
            int value1 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            int value2 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            return CUtil.intToString(value2 | value1);
        } else if (CUtil.startsWithIgnoreCase(expression, "BITXOR(")) {
            tokens = new CMyToken(CUtil.extractBetween("BITXOR(", expression, ")"), tokenSep);
            int value1 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            int value2 = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            return CUtil.intToString(value2 ^ value1);
        } else if (CUtil.startsWithIgnoreCase(expression, "UTF8TOSTRING(")) {
            // The UTF-8, UTF-7 and ANSI functions each pass the evaluated text through one CUtil
            // conversion routine and return its result.
            token = evaluateString(CUtil.extractBetween("UTF8TOSTRING(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.roundTripUtf8Chars(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOUTF8(")) {
            token = evaluateString(CUtil.extractBetween("STRINGTOUTF8(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.utf8ToCharString(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "UTF7TOSTRING(")) {
            token = evaluateString(CUtil.extractBetween("UTF7TOSTRING(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.roundTripUtf7Chars(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOUTF7(")) {
            token = evaluateString(CUtil.extractBetween("STRINGTOUTF7(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.utf7ToCharString(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "ANSITOSTRING(")) {
            token = evaluateString(CUtil.extractBetween("ANSITOSTRING(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.roundTripLatin1Chars(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOANSI(")) {
            token = evaluateString(CUtil.extractBetween("STRINGTOANSI(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.latin1ToCharString(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "ENCODE(")) {
            // ENCODE and FULLENCODE call escapeControlChars with false and true respectively;
            // DECODE calls unescapeControlChars.
            token = evaluateString(CUtil.extractBetween("ENCODE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.escapeControlChars(token, false);
        } else if (CUtil.startsWithIgnoreCase(expression, "FULLENCODE(")) {
            token = evaluateString(CUtil.extractBetween("FULLENCODE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.escapeControlChars(token, true);
        } else if (CUtil.startsWithIgnoreCase(expression, "DECODE(")) {
            token = evaluateString(CUtil.extractBetween("DECODE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.unescapeControlChars(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "BASE64ENCODE(")) {
            // BASE64ENCODE turns the text into bytes with stringToCharBytes and encodes with
            // NO_WRAP, so the output has no line breaks; empty text yields empty text without
            // calling the encoder.
            token = evaluateString(CUtil.extractBetween("BASE64ENCODE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (!token.equals("")) {
                token2 = Base64.encodeToString(CUtil.stringToCharBytes(token), Base64.NO_WRAP);
            } else {
                token2 = "";
            }

            return token2;
        } else if (CUtil.startsWithIgnoreCase(expression, "BASE64DECODE(")) {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // and turned into empty text; decoded bytes are turned back into characters by
            // bytesToCharsPrefix over their full length.
            token = evaluateString(CUtil.extractBetween("BASE64DECODE(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            byte[] bStr2;
            try
            {
                bStr2 = Base64.decode(token, Base64.DEFAULT);
            }
            catch (Exception e)
            {
                return "";
            }

            return CUtil.bytesToCharsPrefix(bStr2, bStr2.length);
        } else if (CUtil.startsWithIgnoreCase(expression, "NUMTOSTRING(")) {
            // NUMTOSTRING evaluates its argument as a number and returns that text, or 0 when it
            // is empty.
            token = evaluateTyped(CUtil.extractBetween("NUMTOSTRING(", expression, ")"),
                    tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (token.equals("")) {
                token = "0";
            }

            return token;
        } else if (CUtil.startsWithIgnoreCase(expression, "MASKNUMBER(")) {
            // MASKNUMBER takes eight arguments in this order: number, sign mode, grouping flag,
            // thousands separator, rounding flag, decimal places, decimal separator and
            // fixed-decimals flag; each flag is read as an int and counts as set when not 0.
            tokens = new CMyToken(CUtil.extractBetween("MASKNUMBER(", expression, ")"), tokenSep);
            token = evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            String signMode = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int useGrouping = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            String thousandsSeparator = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int roundValue = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            int decimalPlaces = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            String decimalSeparator = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            int fixedDecimals = CUtil.StringToInt(evaluateTyped(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues));

            signMode = CUtil.trimSpaces(signMode);
            double doubleParte2;
            // The value is rounded to decimalPlaces only when the rounding flag is set, then
            // formatted by DoubleToString; the steps below look for a dot in that text as the
            // decimal point.
            if (roundValue != 0) {
                doubleParte2 = CUtil.roundToDecimals(CUtil.StringToDouble(token), decimalPlaces);
            } else {
                doubleParte2 = CUtil.StringToDouble(token);
            }

            token = CUtil.DoubleToString(doubleParte2, 30, 10);
            // Sign mode Allways puts + before values above zero, Never strips a leading minus, and
            // any other mode, compared after trimming, leaves the sign as formatted.
            if (signMode.equalsIgnoreCase("Allways")) {
                if (doubleParte2 > 0.0d) {
                    token = "+" + token;
                }
            } else if (signMode.equalsIgnoreCase("Never")) {
                if (CUtil.leftSubstring(token, 1).equals("-")) {
                    token = CUtil.substringFrom(token, 1);
                }
            }

            // Fixed decimals pads the part after the dot with zeros up to decimalPlaces and adds a
            // dot when there was none; it never shortens a longer decimal part.
            if ((fixedDecimals != 0) && (decimalPlaces > 0)) {
                String decimalPart;
                if (token.indexOf('.') < 0) {
                    decimalPart = "";
                } else {
                    decimalPart = CUtil.fieldAtChar(token, 1, '.');
                }

                while (decimalPart.length() < decimalPlaces) {
                    decimalPart = decimalPart + "0";
                }

                if (token.indexOf('.') < 0) {
                    token = token + "." + decimalPart;
                } else {
                    token = CUtil.fieldAtChar(token, 0, '.') + "." + decimalPart;
                }
            }

            // Grouping removes a leading sign, splits at the dot, rebuilds the integer part from
            // the right in groups of three joined by thousandsSeparator, then puts the sign back
            // and joins the decimal part with decimalSeparator. If the formatted text is 1234567.5
            // with fixed decimals 2 and separators , and ., the result is 1,234,567.50.
            if (useGrouping != 0) {
                String sign;
                if ((CUtil.leftSubstring(token, 1).equals("-")) || (CUtil.leftSubstring(token, 1).equals("+"))) {
                    sign = CUtil.leftSubstring(token, 1);
                    token = CUtil.substringFrom(token, 1);
                } else {
                    sign = "";
                }

                String integerPart;
                String decimalPart;
                if (token.indexOf('.') < 0) {
                    integerPart = token;
                    decimalPart = "";
                } else {
                    integerPart = CUtil.fieldAtChar(token, 0, '.');
                    decimalPart = CUtil.fieldAtChar(token, 1, '.');
                }

                String grouped = "";
                // Each pass moves the rightmost three digits in front of the grouped text and
                // shortens the integer part by three: 1234567 gives 567, then 234,567, then
                // 1,234,567.
                while (!integerPart.equals("")) {
                    if (grouped.equals("")) {
                        grouped = CUtil.rightSubstring(integerPart, 3);
                    } else {
                        grouped = CUtil.rightSubstring(integerPart, 3) + thousandsSeparator + grouped;
                    }

                    integerPart = CUtil.leftSubstring(integerPart, integerPart.length() - 3);
                }

                if (decimalPart.equals("")) {
                    token = sign + grouped;
                } else {
                    token = sign + grouped + decimalSeparator + decimalPart;
                }

            } else {
                // Without grouping only the decimal point is swapped for decimalSeparator.
                token = token.replace(".", decimalSeparator);
            }

            return token;
        } else if (CUtil.startsWithIgnoreCase(expression, "VAL(")) {
            // VAL evaluates its argument as text and returns it after normalizeNumber.
            token = evaluateString(CUtil.extractBetween("VAL(", expression, ")"), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            return CUtil.normalizeNumber(token);
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETOSTRING(")) {
            // DATETOSTRING and TIMETOSTRING return the value unchanged when the pattern is empty
            // and otherwise format it with formatDateByPattern or formatDateTimeByPattern.
            tokens = new CMyToken(CUtil.extractBetween("DATETOSTRING(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            token2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);

            if (token2.equals("")) {
                return token;
            }

            return CUtil.formatDateByPattern(token, token2);
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMETOSTRING(")) {
            tokens = new CMyToken(CUtil.extractBetween("TIMETOSTRING(", expression, ")"), tokenSep);
            token = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            token2 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);

            if (token2.equals("")) {
                return token;
            }

            return CUtil.formatDateTimeByPattern(token, token2);
        } else if (CUtil.startsWithIgnoreCase(expression, "MLTEXT(")) {
            // MLTEXT evaluates its key as a number, using 0 when empty, so the key placed in the
            // SQL text is the numeric result rather than raw expression text.
            token = evaluateTyped(CUtil.extractBetween("MLTEXT(", expression, ")"),
                    tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
            if (token.equals("")) {
                token = "0";
            }

            return getMultiLanguageText(token, (tempVars == null ? form.tablePrefix : tempVars.subProjectPrefix));
        } else if (CUtil.startsWithIgnoreCase(expression, "LOOKUP(")) {
            // LOOKUP(TBL(table), COL(c), op, value, ...) needs the table followed by whole groups
            // of column, operator and value; one condition means 4 tokens and two mean 7. Fewer
            // than 4 tokens, or a count that is not one plus a multiple of three, gives empty text
            // without querying.
            token = CUtil.extractBetween("LOOKUP(", expression, ")");
            // Tokens are counted from separator occurrences plus one before splitting, so the
            // arrays below can be sized up front.
            int nrTokens = CUtil.countOccurrences(token, tokenSep) + 1;

            if (nrTokens < 4) {
                return "";
            }

            // TBL seguido de grupos de tres argumentos (coluna, operador, valor)
            int nrConditionTokens = nrTokens - 1;

            if ((nrConditionTokens % 3) != 0) {
                return "";
            }

            int nrCols = nrConditionTokens / 3;
            String[] colNames = new String[nrCols];
            String[] colOperators = new String[nrCols];
            boolean[] colNumeric = new boolean[nrCols];
            String[] colValues = new String[nrCols];

            tokens = new CMyToken(token, tokenSep);
            String tableName = CUtil.extractBetween("TBL(", tokens.GetNextToken(), ")");
            for (int indexCols = 0; indexCols < nrCols; indexCols++) {
                colNames[indexCols] = CUtil.extractBetween("COL(", tokens.GetNextToken(), ")");
                colOperators[indexCols] = tokens.GetNextToken();
                String valueExpression = tokens.GetNextToken();
                // Each value's type is decided by isNumeric on its expression and it is evaluated
                // as a number or as text to match, so lookupMultiService receives a type flag and
                // value for every column.
                colNumeric[indexCols] = isNumeric(valueExpression, tempVars, nivelIteracao + 1);
                if (colNumeric[indexCols]) {
                    colValues[indexCols] = evaluateTyped(valueExpression, tempVars, nivelIteracao + 1, 2, argValues, nrArgValues, rvarValues, nrRvarValues);
                } else {
                    colValues[indexCols] = evaluateString(valueExpression, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
                }
            }

            // Returns 1 when lookupMultiService returns true and 0 otherwise, querying with the
            // TempVars sub-project prefix or, without TempVars, the form's table prefix.
            return (form.lookupMultiService(tableName, nrCols, colNames, colOperators, colNumeric, colValues, (tempVars == null ? form.tablePrefix : tempVars.subProjectPrefix)) ? "1" : "0");
        } else if (CUtil.startsWithIgnoreCase(expression, "YESNO(")) {
            // YESNO(defaultYes, title, message) shows a yes/no dialog and returns 1 for yes and 0
            // for no. The builder is prepared on the calling thread, while buttons, key handling
            // and showing run inside the code handed to the handler.
            tokens = new CMyToken(CUtil.extractBetween("YESNO(", expression, ")"), tokenSep);
            String defaultYes = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String title = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String message = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);

            final AlertDialog.Builder b = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
            b.setIcon(android.R.drawable.ic_menu_help);

            if (title.equals(""))
                b.setTitle(" ");
            else
                b.setTitle(title);
            b.setMessage(message);
            // Not cancelable, so back presses and outside touches cannot close the dialog, and the
            // wait loop below ends only after a button sets a result.
            b.setCancelable(false);

            // defaultYes decides which button the Enter key clicks: TRUE, YES or 1 in any case
            // picks the positive button, anything else the negative one.
            final boolean uitEhSim = defaultYes.equalsIgnoreCase("TRUE") || defaultYes.equalsIgnoreCase("YES") || defaultYes.equalsIgnoreCase("1");
            // result starts at -1 and is set to 1 or 0 by the button listeners; the calling thread
            // reads it while polling.
            final IntHolder result = new IntHolder(-1);

            // The dialog is created and shown inside refresh, which runOnHandlerAndWait runs on
            // the handler.
            CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
                @Override
                public void refresh() {
                    // Button labels come from the localMessages table; each listener only records
                    // its answer, and the dialog is dismissed by the standard button behaviour.
                    b.setPositiveButton(CDadosCarregados.localMessages[54], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            result.value = 1;
                        }
                    });
                    b.setNegativeButton(CDadosCarregados.localMessages[52], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            result.value = 0;
                        }
                    });

                    final AlertDialog dialog = b.create();
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                            // Enter is acted on only on key release, so one press clicks the
                            // default button once; returning false leaves the event to the
                            // dialog's normal handling.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    Button button;

                                    if (uitEhSim)
                                        button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    else
                                        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                                    // getButton can return null when the dialog has no such
                                    // button, hence the check.
                                    if (button != null) {
                                        button.callOnClick();
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    dialog.show();
                }
            });
            // espera pela resposta do utilizador
            while (result.value < 0)
            {
                // Polls every 100 ms, blocking the calling thread until a listener sets result; if
                // the caller were the handler's own thread the click could never be processed, so
                // YESNO needs to be evaluated on another thread.
                CUtil.sleepMillis(100);
            }

            return CUtil.intToString(result.value);
        } else if (expression.equalsIgnoreCase("POPUP")) {
            // POPUP reads tempVars.popup, or gives 0 without a TempVars.
            if (tempVars == null) {
                return "0";
            } else {
                return CUtil.intToString(tempVars.popup.value);
            }

        } else if (CUtil.startsWithIgnoreCase(expression, "FILEEXTRACTPART(")) {
            // FILEEXTRACTPART(path, part) converts the path with toForwardSlashes, then splits on
            // / when present, on a backslash only when the text has one and no /, and on /
            // otherwise.
            tokens = new CMyToken(CUtil.extractBetween("FILEEXTRACTPART(", expression, ")"), tokenSep);
            String string4 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1,
                    fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);
            String string5 = evaluateString(tokens.GetNextToken(), tempVars, nivelIteracao + 1, 1,
                    fromClause, haAlias, withNoLock, alias, argValues, nrArgValues, rvarValues, nrRvarValues);

            string4 = CUtil.toForwardSlashes(string4);
            string5 = CUtil.trimSpaces(string5);

            int folderSeparatorChar;

            if (string4.indexOf('/') >= 0)
            {
                folderSeparatorChar = '/';
            }
            else if (string4.indexOf('\\') >= 0)
            {
                folderSeparatorChar = '\\';
            }
            else
                folderSeparatorChar = '/';

            // PARENT_FOLDER returns everything before the last separator, or empty text when the
            // path names no folder: for a/b/c.txt it gives a/b.
            if (string5.equalsIgnoreCase("PARENT_FOLDER"))
            {
                //Verificar se não ha pastas (em caso negativo devera ser devolvido vazio)
                int indSubPasta = string4.lastIndexOf(folderSeparatorChar);
                if (indSubPasta < 0)
                    return "";
                return CUtil.leftSubstring(string4, indSubPasta);
            }

            // All other parts work on the name after the last separator.
            int indSubPasta = string4.lastIndexOf(folderSeparatorChar);
            if (indSubPasta >= 0)
                string4 = CUtil.substringFrom(string4, indSubPasta + 1);

            if (string5.equalsIgnoreCase("FILE_FULL_NAME"))
                return string4;


            // The extension starts at the last dot of the name, so for c.tar.gz FILE_NAME gives
            // c.tar and FILE_EXTENSION gives gz without the dot; a name with no dot has an empty
            // extension.
            int extensionIndex = string4.lastIndexOf('.');


            if (string5.equalsIgnoreCase("FILE_NAME"))
            {
                if (extensionIndex < 0)
                    return string4;
                return CUtil.leftSubstring(string4, extensionIndex);
            }


            if (string5.equalsIgnoreCase("FILE_EXTENSION"))
            {
                if (extensionIndex < 0)
                    return "";
                return CUtil.substringFrom(string4, extensionIndex + 1);
            }


            // An unrecognized part name returns the file name with its extension.
            return string4;
        } else if (CUtil.startsWithIgnoreCase(expression, "URLENCODE(")) {
            // URLENCODE encodes as UTF-8 form data, then turns %2F back into / so path separators
            // survive and + into %20 so spaces are percent-encoded; a literal plus was already
            // encoded as %2B, so only spaces are affected.
            token = CUtil.extractBetween("URLENCODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);

            // If encoding throws, the exception is ignored and the evaluated text is returned
            // unencoded.
            try
            {
                token2 = URLEncoder.encode(token2, "UTF-8").replace("%2F", "/").replace("+", "%20");
            }
            catch (Exception e)
            {
            }

            return token2;
        } else if (CUtil.startsWithIgnoreCase(expression, "URLDECODE(")) {
            token = CUtil.extractBetween("URLDECODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);

            // URLDecoder also turns + into a space; malformed escapes throw, and then the text is
            // returned undecoded.
            try
            {
                token2 = URLDecoder.decode(token2, "UTF-8");
            }
            catch (Exception e)
            {
            }

            return token2;
        } else if (CUtil.startsWithIgnoreCase(expression, "XMLENCODE(")) {
            token = CUtil.extractBetween("XMLENCODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);

            // XML escaping and unescaping use Apache Commons Lang StringEscapeUtils on the
            // evaluated text.
            return org.apache.commons.lang.StringEscapeUtils.escapeXml(token2);

        } else if (CUtil.startsWithIgnoreCase(expression, "XMLDECODE(")) {
            token = CUtil.extractBetween("XMLDECODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);
            return org.apache.commons.lang.StringEscapeUtils.unescapeXml(token2);
        }
        else if (CUtil.startsWithIgnoreCase(expression, "JSONENCODE("))
        {
            // JSONENCODE and JSONDECODE pass the evaluated text to escapeJson and jsonUnquote.
            token = CUtil.extractBetween("JSONENCODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);

            return CUtil.escapeJson(token2);
        }
        else if (CUtil.startsWithIgnoreCase(expression, "JSONDECODE("))
        {
            token = CUtil.extractBetween("JSONDECODE(", expression, ")");
            token2 = evaluateString(token, tempVars, nivelIteracao + 1, 1, fromClause, haAlias, withNoLock, alias,
                    argValues, nrArgValues, rvarValues, nrRvarValues);

            return CUtil.jsonUnquote(token2);
        }

        // An operand matching none of the forms above is returned as written, so unknown names and
        // plain words pass through as literal text.
        return expression;
    }

    /**
     * Evaluates AND/OR chains to a boolean. Operands are split on this depth's kind-4 separator,
     * each is evaluated through evaluateComparison, and it counts as true when its result reads as
     * a non-zero int.
     */
    boolean evaluateLogical(String expressionParm, TempVars tempVars, int nivelIteracao, ArgEntry argValues[], int nrArgValues, String rvarValues[], int nrRvarValues) {
        String expression = expressionParm;
        String token;
        String tokenSep;
        String novaExpressao;
        String lastToken;
        boolean first;
        boolean b;
        boolean b2;
        boolean boolTotal;
        CMyToken tokens;

        // An empty condition is false.
        if (expression.equals(""))
            return false;

        // Removes separator-wrapped CRLF before splitting, as evaluateString does.
        novaExpressao = expression.replace(tokenSeparator + "\r\n" + tokenSeparator, "");

        // At depth 1 the logical separator is character 17 plus "401".
        if (nivelIteracao < 10)
            tokenSep = tokenSeparator + "40" + CUtil.intToString(nivelIteracao);
        else
            tokenSep = tokenSeparator + "4" + CUtil.intToString(nivelIteracao);

        tokens = new CMyToken(novaExpressao, tokenSep);

        first = true;
        lastToken = "";

        // Operators apply strictly left to right with no precedence: A OR B AND C is evaluated as
        // (A OR B) AND C.
        while (true) {
            if (first) {
                lastToken = tokens.GetNextToken();
                first = false;
            }

            if (!tokens.HasTokens())
                break;

            token = tokens.GetNextToken();

            if (tokens.HasTokens())
                novaExpressao = tokens.GetNextToken();
            else
                novaExpressao = "";

            // Both sides are evaluated before the operator is checked, so there is no
            // short-circuit: a YESNO or LOOKUP on the right runs even when the left side already
            // decides the result.
            b = (CUtil.StringToInt(evaluateComparison(lastToken, tempVars, nivelIteracao, argValues, nrArgValues, rvarValues, nrRvarValues)) != 0);
            b2 = (CUtil.StringToInt(evaluateComparison(novaExpressao, tempVars, nivelIteracao, argValues, nrArgValues, rvarValues, nrRvarValues)) != 0);

            // An unknown operator skips the pair: the right operand is dropped and lastToken keeps
            // the left one.
            if (token.equalsIgnoreCase("AND"))
                boolTotal = b && b2;
            else if (token.equalsIgnoreCase("OR"))
                boolTotal = b || b2;
            else
                continue;

            // The running result is stored as "1" or "0", which evaluateComparison reads back as a
            // number on the next pass.
            if (boolTotal)
                lastToken = "1";
            else
                lastToken = "0";
        }

        // The last token, either the folded result or the single operand, is evaluated once more
        // to give the final value.
        return CUtil.StringToInt(evaluateComparison(lastToken, tempVars, nivelIteracao, argValues, nrArgValues, rvarValues, nrRvarValues)) != 0;
    }

    /**
     * Evaluates an arithmetic expression to numeric text. Operands are split on this depth's
     * kind-1 separator and folded left to right with +, -, *, / and %; each operand is resolved by
     * evaluateTerm with no FROM clause, haAlias true and an empty alias, so FIELD terms here only
     * produce quoted column names.
     */
    String evaluateTyped(String expressionParm, TempVars tempVars, int nivelIteracao, int tipo, ArgEntry argValues[], int nrArgValues, String rvarValues[], int nrRvarValues) {
        String expression = expressionParm;
        String token;
        String tokenSep;
        String novaExpressao;
        String lastToken;
        boolean first;
        String simpleStr2, simpleStr22;
        double dParte2;
        int nrValue;
        CMyToken tokens;
        novaExpressao = "";
        lastToken = "";

        // Empty text counts as 0, and the literals 0, 1 and 2 return at once without any term
        // lookup.
        if (expression.equals(""))
            return "0";

        if (expression.equals("0"))
            return "0";

        if (expression.equals("1"))
            return "1";

        if (expression.equals("2"))
            return "2";

        if (!expression.contains(tokenSeparator)) {
            // Only the outermost call, at depth 1, normalizes the result: empty becomes 0, and
            // text that is not numeric characters only, or that starts or ends with a dot, goes
            // through StringToDouble and DoubleToString with 10 decimals. Deeper calls return the
            // term's text as is.
            if (nivelIteracao == 1) {
                novaExpressao = evaluateTerm(expression, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                if (novaExpressao.equals(""))
                    return "0";

                // valores como .11 ou 11. sao normalizados por DoubleToString
                if (!CUtil.isNumericChars(novaExpressao, novaExpressao.length()) ||
                        CUtil.leftSubstring(novaExpressao, 1).equals(".") ||
                        CUtil.rightSubstring(novaExpressao, 1).equals("."))
                    return CUtil.DoubleToString(CUtil.StringToDouble(novaExpressao), 30, 10);
                else
                    return novaExpressao;
            } else
                return evaluateTerm(expression, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
        } else {
            novaExpressao = expression.replace(tokenSeparator + "\r\n" + tokenSeparator, "");

            if (nivelIteracao < 10)
                tokenSep = tokenSeparator + "10" + CUtil.intToString(nivelIteracao);
            else
                tokenSep = tokenSeparator + "1" + CUtil.intToString(nivelIteracao);

            tokens = new CMyToken(novaExpressao, tokenSep);

            first = true;
            lastToken = "";
            // Operators are applied left to right with no precedence, so 2 + 3 * 4 gives 20.
            while (true) {
                if (first) {
                    lastToken = tokens.GetNextToken();
                    first = false;
                }
                if (!tokens.HasTokens())
                    break;

                // token is the operator; an unrecognized one only shows a message, keeping
                // lastToken and dropping the right operand.
                token = tokens.GetNextToken();

                if (tokens.HasTokens())
                    novaExpressao = tokens.GetNextToken();
                else
                    novaExpressao = "";

                // Addition, subtraction and multiplication use int arithmetic only when neither
                // operand contains ., e or E and both are shorter than 5 characters; otherwise
                // they use doubles formatted with 10 decimals. That limit keeps int results in
                // range, since the largest allowed product, 9999 * 9999 = 99980001, fits an int.
                // So 12 + 30 gives 42, while 12345 + 1 goes through doubles.
                if (token.equals("+")) {
                    simpleStr2 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    simpleStr22 = evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    if ((simpleStr2.indexOf('.') >= 0) || (simpleStr2.indexOf('e') >= 0) || (simpleStr2.indexOf('E') >= 0) || (simpleStr22.indexOf('.') >= 0) || (simpleStr22.indexOf('e') >= 0) || (simpleStr22.indexOf('E') >= 0) || (simpleStr2.length() >= 5) ||
                            (simpleStr22.length() >= 5)) {
                        lastToken = CUtil.DoubleToString(CUtil.StringToDouble(simpleStr2) + CUtil.StringToDouble(simpleStr22), 30, 10);
                    } else {
                        lastToken = CUtil.intToString(CUtil.StringToInt(simpleStr2) + CUtil.StringToInt(simpleStr22));
                    }
                } else if (token.equals("-")) {
                    simpleStr2 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    simpleStr22 = evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    // The subtraction and multiplication tests are the same notation and length
                    // checks written in negated form.
                    if (((simpleStr2.indexOf('.') < 0) && (simpleStr2.indexOf('e') < 0) && (simpleStr2.indexOf('E') < 0) && (simpleStr22.indexOf('.') < 0) && (simpleStr22.indexOf('e') < 0) && (simpleStr22.indexOf('E') < 0) && (simpleStr2.length() < 5) &&
                            (simpleStr22.length() < 5)) ) {
                        lastToken = CUtil.intToString(CUtil.StringToInt(simpleStr2) - CUtil.StringToInt(simpleStr22));
                    } else {
                        lastToken = CUtil.DoubleToString(CUtil.StringToDouble(simpleStr2) - CUtil.StringToDouble(simpleStr22), 30, 10);
                    }

                } else if (token.equals("*")) {
                    simpleStr2 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    simpleStr22 = evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                    if ((simpleStr2.indexOf('.') < 0) && (simpleStr2.indexOf('e') < 0) && (simpleStr2.indexOf('E') < 0) && (simpleStr22.indexOf('.') < 0) && (simpleStr22.indexOf('e') < 0) && (simpleStr22.indexOf('E') < 0) && (simpleStr2.length() < 5) &&
                            (simpleStr22.length() < 5) ) {
                        lastToken = CUtil.intToString(CUtil.StringToInt(simpleStr2) * CUtil.StringToInt(simpleStr22));
                    } else {
                        lastToken = CUtil.DoubleToString(CUtil.StringToDouble(simpleStr2) * CUtil.StringToDouble(simpleStr22), 30, 10);
                    }

                } else if (token.equals("/")) {
                    // Division always uses doubles, so 7 / 2 gives 3.5; the divisor is evaluated
                    // first so a zero divisor stops before the dividend is evaluated.
                    dParte2 = CUtil.StringToDouble(evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues));

                    // A zero divisor shows a message, records error -1 with that message through
                    // setResult on tempVars.errorState (null without TempVars), and returns the
                    // #K_DIVISON_BY_ZERO_K# marker at once, abandoning any operators still to the
                    // right.
                    if (dParte2 == 0) {
                        String mensagem = "Division By Zero Detected!\r\n" + "Please contact your software vendor to solve this problem!";
                        CUtil.showMessageOnHandler("Error", mensagem, form, handler);
                        CDadosCarregados.setResult(tempVars == null ? null : tempVars.errorState, -1, mensagem, "", 0);
                        return "#K_DIVISON_BY_ZERO_K#";
                    }

                    simpleStr22 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);

                    lastToken = CUtil.DoubleToString(CUtil.StringToDouble(simpleStr22) / dParte2, 30, 10);
                } else if (token.equals("%")) {
                    // Modulo reads both sides with StringToInt and uses Java's %, whose result
                    // takes the sign of the dividend, so -7 % 3 gives -1; a zero divisor is
                    // handled like division by zero.
                    nrValue = CUtil.StringToInt(evaluateTerm(novaExpressao, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues));

                    if (nrValue == 0) {
                        String mensagem = "Division By Zero Detected!\r\n" + "Please contact your software vendor to solve this problem!";
                        CUtil.showMessageOnHandler("Error", mensagem, form, handler);
                        CDadosCarregados.setResult(tempVars == null ? null : tempVars.errorState, -1, mensagem, "", 0);
                        return "#K_DIVISON_BY_ZERO_K#";
                    }

                    simpleStr22 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);

                    lastToken = CUtil.intToString(CUtil.StringToInt(simpleStr22) % nrValue);
                } else
                    CUtil.showMessageOnHandler("Error", "Invalid numeric operation detected (" + token + ")!\r\n" + "Please contact your software vendor to solve this problem!", form, handler);
            }

            // After folding, the depth-1 call normalizes the result the same way as the
            // single-operand path.
            if (nivelIteracao == 1) {
                simpleStr22 = evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
                if (simpleStr22.equals(""))
                    return "0";

                // valores como .11 ou 11. sao normalizados por DoubleToString
                if (!CUtil.isNumericChars(simpleStr22, simpleStr22.length()) ||
                        CUtil.leftSubstring(simpleStr22, 1).equals(".") ||
                        CUtil.rightSubstring(simpleStr22, 1).equals("."))
                    return CUtil.DoubleToString(CUtil.StringToDouble(simpleStr22), 30, 10);
                else
                    return simpleStr22;
            } else
                return evaluateTerm(lastToken, tempVars, nivelIteracao, tipo, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
        }
    }

    /**
     * Evaluates a chain of relational operators split on this depth's kind-3 separator, returning
     * "1" or "0", or, for a single operand, that operand's own value evaluated with tipo 3.
     */
    String evaluateComparison(String expressionParm, TempVars tempVars, int nivelIteracao, ArgEntry argValues[], int nrArgValues, String rvarValues[], int nrRvarValues) {
        String expression = expressionParm;
        String token;
        String tokenSep;
        boolean filtroIsNumber;
        String novaExpressao;
        String lastToken;
        double dParte1, dParte2;
        String valor1, valor2;
        boolean first;
        CMyToken tokens;

        // An empty comparison yields empty text.
        if (expression.equals(""))
            return "";

        if (nivelIteracao < 10)
            tokenSep = tokenSeparator + "30" + CUtil.intToString(nivelIteracao);
        else
            tokenSep = tokenSeparator + "3" + CUtil.intToString(nivelIteracao);

        tokens = new CMyToken(expression, tokenSep);

        first = true;
        lastToken = "";
        valor1 = "";
        valor2 = "";
        dParte1 = 0;
        dParte2 = 0;
        filtroIsNumber = false;


        while (true) {
            if (first) {
                lastToken = tokens.GetNextToken();
                first = false;
            }

            // The numeric-or-text choice is made from the left operand only; it is computed before
            // the loop test so it also holds for the final token, which decides how that token is
            // returned.
            filtroIsNumber = isNumeric(lastToken, tempVars, nivelIteracao);
            if (!tokens.HasTokens())
                break;
            // token is the relational operator; an unrecognized one only shows a message and
            // leaves lastToken as it was, dropping the right operand.
            token = tokens.GetNextToken();

            if (tokens.HasTokens())
                novaExpressao = tokens.GetNextToken();
            else
                novaExpressao = "";

            // Numeric comparisons parse both sides as doubles; text comparisons use
            // String.compareTo, which orders by UTF-16 code and is case-sensitive, so B < a is
            // true.
            if (filtroIsNumber) {
                dParte1 = CUtil.StringToDouble(evaluateTyped(lastToken, tempVars, nivelIteracao, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
                dParte2 = CUtil.StringToDouble(evaluateTyped(novaExpressao, tempVars, nivelIteracao, 2, argValues, nrArgValues, rvarValues, nrRvarValues));
            } else {
                valor1 = evaluateString(lastToken, tempVars, nivelIteracao, 1, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);

                valor2 = evaluateString(novaExpressao, tempVars, nivelIteracao, 1, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
            }

            // Chained operators fold left to right: in 1 < 2 = 1 the first step gives "1", which
            // is numeric, is then compared with 1 as a number and gives "1".
            if (token.equals(">")) {
                lastToken = filtroIsNumber ? (dParte1 > dParte2 ? "1" : "0") : valor1.compareTo(valor2) > 0 ? "1" : "0";
            } else if (token.equals("<")) {
                lastToken = filtroIsNumber ? (dParte1 < dParte2 ? "1" : "0") : valor1.compareTo(valor2) < 0 ? "1" : "0";
            } else if (token.equals(">=")) {
                lastToken = filtroIsNumber ? (dParte1 >= dParte2 ? "1" : "0") : valor1.compareTo(valor2) >= 0 ? "1" : "0";
            } else if (token.equals("<=")) {
                lastToken = filtroIsNumber ? (dParte1 <= dParte2 ? "1" : "0") : valor1.compareTo(valor2) <= 0 ? "1" : "0";
            } else if (token.equals("=")) {
                lastToken = filtroIsNumber ? (dParte1 == dParte2 ? "1" : "0") : valor1.compareTo(valor2) == 0 ? "1" : "0";
            } else if (token.equals("<>")) {
                lastToken = filtroIsNumber ? (dParte1 != dParte2 ? "1" : "0") : valor1.compareTo(valor2) != 0 ? "1" : "0";
            } else
                CUtil.showMessageOnHandler("Error", "Invalid boolean operation detected (" + token + ")!\r\n" + "Please contact your software vendor to solve this problem!", form, handler);
        }
        // After any comparison lastToken is "1" or "0" and counts as numeric, so the result goes
        // through evaluateTyped; a lone text operand goes through evaluateString instead.
        if (filtroIsNumber)
            return evaluateTyped(lastToken, tempVars, nivelIteracao, 3, argValues, nrArgValues, rvarValues, nrRvarValues);
        else
            return evaluateString(lastToken, tempVars, nivelIteracao, 3, null, true, false, "", argValues, nrArgValues, rvarValues, nrRvarValues);
    }

    /**
     * Predicts, without computing the value apart from the names inside DYN_ forms, whether an
     * operand yields a number, so callers can choose numeric or text evaluation. Variables use
     * their stored type flags, controls their data type, and each built-in name or function has a
     * fixed answer; anything not listed counts as numeric.
     */
    boolean isNumeric(String expressionParm, TempVars tempVars, int nivelIteracao) {
        String expression = expressionParm;
        int numVars;

        // A leading parenthesis is skipped and the rest tested one depth deeper, so a
        // parenthesised group's type is decided by how its text begins.
        if (CUtil.startsWithIgnoreCase(expression, "("))
            return isNumeric(CUtil.substringFrom(expression, 1), tempVars, nivelIteracao + 1);

        // Quoted literals are text even when they hold digits.
        if (CUtil.startsWithIgnoreCase(expression, "\""))
            return false;

        if (CUtil.isNumericChars(expression, expression.length()))
            return true;

        // TVAR is numeric when its flag in m_variaveisString is false; without a TempVars it
        // counts as text.
        if (CUtil.startsWithIgnoreCase(expression, "TVAR(")) {
            if (tempVars == null)
                return false;
            else
                return !tempVars.m_variaveisString[CUtil.StringToInt(CUtil.extractBetween("TVAR(", expression, ")", false))];
        } else if (CUtil.startsWithIgnoreCase(expression, "CTRL(")) {
            // CTRL asks controls2 for the data type of the raw name and counts only data type 2 as
            // numeric.
            String var = CUtil.extractBetween("CTRL(", expression, ")", false);

            return form.controls2.getDataType(var) == 2;
        } else if (CUtil.startsWithIgnoreCase(expression, "DYN_CTRL(")) {
            // DYN_CTRL cuts the expression before the first operator separator of this depth,
            // character 17 plus "1" and the two-digit depth, which matches the separator
            // evaluateTyped builds, then evaluates the name with no argument or RVAR values; an
            // unknown control counts as text.
            String expression2 = CUtil.extractBetween("DYN_CTRL(", CUtil.substringBefore(expression, tokenSeparator + "1" + CUtil.padNumber(nivelIteracao, 2)), ")", true);

            String stringControl = evaluateString(expression2, tempVars, nivelIteracao + 1, 1, null, true, false, "", null, 0, null, 0);

            int controlIndex = form.controls2.indexOfTag(stringControl);
            if (controlIndex < 0)
                return false;

            return form.controls2.getDataType(CUtil.intToString(controlIndex)) == 2;
        } else if (CUtil.startsWithIgnoreCase(expression, "VAR(")) {
            // VAR uses the default flags when there is no TempVars and the project string flags
            // otherwise; a false flag means numeric.
            if (tempVars == null)
                return (!CDadosCarregados.defaultVarFlags[CUtil.StringToInt(CUtil.extractBetween("VAR(", expression, ")", false))]);
            else
                return !tempVars.variaveisStringProject[CUtil.StringToInt(CUtil.extractBetween("VAR(", expression, ")", false))];
        } else if (CUtil.startsWithIgnoreCase(expression, "DYN_VAR(")) {
            // DYN_VAR and DYN_LVAR resolve their names as evaluateTerm does and count an unknown
            // name as text.
            String expression2 = CUtil.extractBetween("DYN_VAR(", CUtil.substringBefore(expression, tokenSeparator + "1" + CUtil.padNumber(nivelIteracao, 2)), ")", true);
            String nName = evaluateString(expression2, tempVars, nivelIteracao + 1, 1, null, true, false, "", null, 0, null, 0);

            numVars = form.findVariableIndex(nName, false, tempVars != null ? tempVars.subProjectPrefix : form.tablePrefix);

            if (numVars < 0)
                return false;

            if (tempVars == null)
                return (!CDadosCarregados.defaultVarFlags[numVars]);
            else
                return !tempVars.variaveisStringProject[numVars];
        } else if (CUtil.startsWithIgnoreCase(expression, "LVAR(")) {
            // LVAR's type comes from form.enabledFlags at the variable's index, numeric when the
            // flag is false.
            return !form.enabledFlags[CUtil.StringToInt(CUtil.extractBetween("LVAR(", expression, ")", false))];
        } else if (CUtil.startsWithIgnoreCase(expression, "DYN_LVAR(")) {
            String expression2 = CUtil.extractBetween("DYN_LVAR(", CUtil.substringBefore(expression, tokenSeparator + "1" + CUtil.padNumber(nivelIteracao, 2)), ")", true);
            String nName = evaluateString(expression2, tempVars, nivelIteracao + 1, 1, null, true, false, "", null, 0, null, 0);

            numVars = form.findVariableIndex(nName, true, tempVars != null ? tempVars.subProjectPrefix : form.tablePrefix);
            if (numVars < 0)
                return false;

            return !form.enabledFlags[numVars];
        } else if (CUtil.startsWithIgnoreCase(expression, "RVAR(")) {
            // RVAR values always count as text.
            return false;
        } else if (expression.equalsIgnoreCase("TRUE")) {
            return true;
        } else if (expression.equalsIgnoreCase("FALSE")) {
            // FALSE and NO count as numeric like TRUE and YES, because evaluateTerm turns all four
            // into 1 or 0.
            return true;
        } else if (expression.equalsIgnoreCase("YES")) {
            return true;
        } else if (expression.equalsIgnoreCase("NO")) {
            return true;
        } else if (expression.equals("1")) {
            return true;
        } else if (expression.equals("0")) {
            return true;
        } else if (expression.equalsIgnoreCase("ERRORCODE")) {
            return true;
        } else if (expression.equalsIgnoreCase("ERRORMSG")) {
            return false;
        } else if (expression.equalsIgnoreCase("IERRORCODE")) {
            return false;
        } else if (expression.equalsIgnoreCase("ERRORACTIONID")) {
            return true;
        } else if (expression.equalsIgnoreCase("ENTER")) {
            return false;
        } else if (expression.equalsIgnoreCase("PI")) {
            return true;
        } else if (expression.equalsIgnoreCase("CR")) {
            return false;
        } else if (expression.equalsIgnoreCase("LF")) {
            return false;
        } else if (expression.equalsIgnoreCase("TAB")) {
            return false;
        } else if (expression.equalsIgnoreCase("DQUOTE")) {
            return false;
        } else if (expression.equalsIgnoreCase("RECCONFIDENCE")) {
            return true;
        } else if (expression.equalsIgnoreCase("RECACCURACY")) {
            return true;
        } else if (expression.equalsIgnoreCase("RECORDCOUNT")) {
            return true;
        } else if (expression.equalsIgnoreCase("CURRENTPLANE")) {
            return true;
        } else if (expression.equalsIgnoreCase("LASTPLANE")) {
            return true;
        } else if (expression.equalsIgnoreCase("KFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("PFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("SDFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("PSDFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("DFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("TFOLDER")) {
            return false;
        } else if (expression.equalsIgnoreCase("KEYPRESSED")) {
            return true;
        } else if (expression.equalsIgnoreCase("CLICKEDCOLUMN")) {
            return true;
        } else if (expression.equalsIgnoreCase("PRJ_VERSION")) {
            return false;
        } else if (expression.equalsIgnoreCase("PRJ_NAME")) {
            return false;
        } else if (expression.equalsIgnoreCase("DB_VERSION")) {
            return false;
        } else if (expression.equalsIgnoreCase("K_VERSION")) {
            return false;
        } else if (expression.equalsIgnoreCase("K_SIMULATOR")) {
            return true;
        } else if (expression.equalsIgnoreCase("POPUP")) {
            return true;
        } else if (expression.equalsIgnoreCase("TSEPARATOR")) {
            return false;
        } else if (expression.equalsIgnoreCase("DSEPARATOR")) {
            return false;
        } else if (expression.equalsIgnoreCase("CCY_DPLACES")) {
            return true;
        } else if (expression.equalsIgnoreCase("CCY_SYMBOL")) {
            return false;
        } else if (expression.equalsIgnoreCase("COMMANDLINE")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "FIELD(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "COL_EXPORT(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "LEFT(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "MID(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "RIGHT(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "REPLACE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "UPPERCASE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "LOWERCASE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "EXTRACTSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "SETSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGCOUNT(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "COMPLETE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "TRIM(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "YEAR(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "MONTH(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DAY(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "WDAY(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "WNUMBER(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "ADDDAYS(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "SUBDAYS(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATEDIFF(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATESYS()")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETIMEDIFF(")) {
            // DATETIMEDIFF counts as text even when a single unit makes it return a plain number,
            // so its results are compared as strings.
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETIMEADD(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETIMESUB(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMEDIFF(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "HOUR(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "MINUTE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "SECOND(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMESYS()")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "UTCTOLOCALTIME(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "LOCALTOUTCTIME(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "TICKCOUNT()")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "GETGUID()")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "ROUND(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "FLOOR(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "CEILING(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DECPART(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "INTPART(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "POWER(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "NROOT(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "EXP(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "LOG(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "LOG10(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "COS(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "SIN(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "TAN(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "ACOS(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "ASIN(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "ATAN(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "ABS(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DEGREETORADIAN(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "RADIANTODEGREE(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "RANDOM(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "SUM(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "LENGTH(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "FIND(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "CHARACT(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "ASCII(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOHEX(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTODECIMAL(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DECIMALTOHEX(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "BINTODECIMAL(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DECIMALTOBIN(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "BINTOHEX(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "HEXTOBIN(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "BITAND(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "BITOR(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "BITXOR(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "UTF8TOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOUTF8(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "UTF7TOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOUTF7(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "ANSITOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "STRINGTOANSI(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "ENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "FULLENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "DECODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "BASE64ENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "BASE64DECODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "NUMTOSTRING(")) {
            // NUMTOSTRING and MASKNUMBER count as text, so their results are compared as strings.
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "MASKNUMBER(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "VAL(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "DATETOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "TIMETOSTRING(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "MLTEXT(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "LOOKUP(")) {
            // LOOKUP and YESNO return 1 or 0 and so count as numeric.
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "YESNO(")) {
            return true;
        } else if (CUtil.startsWithIgnoreCase(expression, "FILEEXTRACTPART(")) {
            return  false;
        } else if (CUtil.startsWithIgnoreCase(expression, "URLENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "URLDECODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "XMLENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "XMLDECODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "JSONENCODE(")) {
            return false;
        } else if (CUtil.startsWithIgnoreCase(expression, "JSONDECODE(")) {
            // The final else treats anything not listed, including bare words that evaluateTerm
            // returns unchanged, as numeric.
            return false;
        } else
            return true;
    }


    /**
     * Appends a table to the FROM clause text in from unless it is already named there. Only the
     * text after the last " FROM " is searched, in upper case, so a table named in an earlier FROM
     * does not count.
     */
    void addTableToFrom(StringHolder from, String table, boolean haAlias, boolean withNoLock, String alias) {
        // A null holder means the caller builds no FROM clause, as when evaluateTyped passes null.
        if (from == null)
            return;

        String s1 = from.value.toUpperCase();
        String tn = table.toUpperCase();

        int j = s1.indexOf(" FROM ");
        int i2 = 0;

        // Leaves i2 at the start of the last " FROM "; with none, i2 stays 0 and the search covers
        // the text from index 1.
        while (j >= 0) {
            i2 = j;
            j = s1.indexOf(" FROM ", i2 + 1);
        }

        // With aliases, presence means finding the quoted upper-case name, so for table ord the
        // search is for ORD inside double quotes; when missing, a comma, the alias and the quoted
        // original-case name are appended, followed by (nolock) when withNoLock is set.
        if (haAlias) {
            String stg = "\"" + tn + "\"";
            if (s1.indexOf(stg, i2 + 1) < 0) {
                if (withNoLock)
                    from.value = from.value + ", " + alias + "\"" + table + "\"(nolock)";
                else
                    from.value = from.value + ", " + alias + "\"" + table + "\"";
            }
        } else {
            // Without aliases the name counts as present when preceded by a space, comma or dot;
            // for SELECT A FROM ORD and table cli none of " CLI", ",CLI" or ".CLI" is found, so
            // with an empty alias the text becomes SELECT A FROM ORD, cli.
            String stg2 = " " + tn;
            if ((s1.indexOf(stg2, i2 + 1) < 0) &&
                    (s1.indexOf("," + tn, i2 + 1) < 0) &&
                    (s1.indexOf("." + tn, i2 + 1) < 0)) {
                if (withNoLock)
                    from.value = from.value + ", " + alias + table + "(nolock)";
                else
                    from.value = from.value + ", " + alias + table;
            }
        }

    }

    /**
     * Rewrites SQL text that embeds FIELD, VAR, LVAR, TVAR and CTRL references into plain SQL,
     * adding each FIELD table to from through qualifyField.
     */
    String translateSql(String s, StringHolder from, boolean haAlias, boolean withNoLock, String alias, TempVars tempVars) {
        String result;
        String part;
        DelimitedTokenizer dt;

        // Surrounding spaces are trimmed first, so blank input returns empty text.
        s = CUtil.trimSpaces(s);

        if (s.equals(""))
            return "";

        result = "";
        // Every character with code 5 becomes a single quote before any parsing.
        s = s.replace((char) 5, '\'');

		/*
		 * se a expressao SQL nao tiver espacos e for apenas VAR(xx), LVAR(xx)
		 * ou TVAR(xx), devolve diretamente o conteudo da variavel
		 */
        if (s.indexOf(' ') < 0) {
            // VAR(n) on its own: the index runs from position 4 up to the closing parenthesis, so
            // VAR(12) reads index 12 from TempVars or, without one, the default strings.
            if (CUtil.startsWithIgnoreCase(s, "VAR")) {
                // Applies only when the first ) is the last character; otherwise the text falls
                // through to the tokenizer below.
                if (s.indexOf(")") == (s.length() - 1)) {
                    String val = CUtil.midSubstring(s, 4, s.indexOf(")") - 4);
                    return (tempVars == null ? CDadosCarregados.defaultVarStrings[CUtil.StringToInt(val)] : tempVars.variaveisProject[CUtil.StringToInt(val)]);
                }
            } else if (CUtil.startsWithIgnoreCase(s, "LVAR")) {
                // LVAR(n) and TVAR(n) on their own start the index at position 5 for their longer
                // prefix; TVAR without a TempVars gives empty text.
                if (s.indexOf(")") == (s.length() - 1)) {
                    String val = CUtil.midSubstring(s, 5, s.indexOf(")") - 5);
                    return form.labels[CUtil.StringToInt(val)];
                }
            } else if (CUtil.startsWithIgnoreCase(s, "TVAR")) {
                if (s.indexOf(")") == (s.length() - 1)) {
                    String val = CUtil.midSubstring(s, 5, s.indexOf(")") - 5);
                    return ( (tempVars == null) ? "" : tempVars.m_variaveis[CUtil.StringToInt(val)]);
                }
            }
        }

        // Splits on spaces, with FIELD( and ) set as the tokenizer's block start and end.
        dt = new DelimitedTokenizer(s);

        dt.setDelimiter(" ");
        dt.blockStart = "FIELD(";
        dt.blockEnd = ")";

        // Each part is appended in order: substituted FIELD, variable and control values without
        // padding, any other part with a space on each side, so FIELD(ORD,ID) = VAR(3) becomes
        // ORD.ID, then " = ", then the variable's value.
        while (dt.hasMoreTokens()) {
            part = dt.nextToken();

            if (part.equals(""))
                continue;

            // FIELD(table,column) is split at the comma: for FIELD(ORD,ID) the table is the text
            // from position 6 up to the comma, ORD, and the column runs from after the comma to
            // the ), ID.
            if (CUtil.startsWithIgnoreCase(part, "FIELD")) {
                String tableName = CUtil.midSubstring(part, 6, part.indexOf(",") - 6);
                String fieldName = CUtil.midSubstring(part, part.indexOf(",") + 1, part.indexOf(")") - part.indexOf(",") - 1);

                result = result + qualifyField(tableName, fieldName, from, haAlias, withNoLock, alias);
            } else if (CUtil.startsWithIgnoreCase(part, "VAR")) {
                // Variable references pass the raw text inside the parentheses to
                // getVariableValue, whose two flags select local (LVAR) or temporary (TVAR)
                // lookup; unlike the whole-text shortcut above, that text is not turned into an
                // int here.
                String varName = CUtil.midSubstring(part, 4, part.indexOf(")") - 4);
                result = result + form.getVariableValue(varName, false, false, tempVars);
            } else if (CUtil.startsWithIgnoreCase(part, "LVAR")) {
                String varName = CUtil.midSubstring(part, 5, part.indexOf(")") - 5);
                result = result + form.getVariableValue(varName, true, false, tempVars);
            } else if (CUtil.startsWithIgnoreCase(part, "TVAR")) {
                String varName = CUtil.midSubstring(part, 5, part.indexOf(")") - 5);
                result = result + form.getVariableValue(varName, false, true, tempVars);
            } else if (CUtil.startsWithIgnoreCase(part, "CTRL")) {
                // CTRL references use controls2.getSqlValue rather than the getValue used by CTRL
                // terms in expressions.
                String ctrlName = CUtil.midSubstring(part, 5, part.indexOf(")") - 5);
                result = result + form.controls2.getSqlValue(ctrlName);
            } else
                result = result + " " + part + " ";

        }

        return result;
    }

    /**
     * Builds the same qualified column text as the FIELD term, quoted when haAlias, and registers
     * the table in from when one is given.
     */
    String qualifyField(String tableName, String fieldName, StringHolder from, boolean haAlias, boolean withNoLock, String alias) {
        String result = "";

        if (haAlias)
            result = alias + "\"" + tableName + "\".\"" + fieldName + "\"";
        else
            result = alias + tableName + "." + fieldName;

        if (from != null)
            addTableToFrom(from, tableName, haAlias, withNoLock, alias);

        return result;
    }

    /**
     * Reads a label text from the main database table named by prefix plus MFLBL, selecting the
     * row whose LBLIDL equals CDadosCarregados.gpsStatus and whose LBLIDR equals key. The key is
     * placed into the SQL text as written, so it has to be a valid SQL value such as the number
     * MLTEXT passes.
     */
    String getMultiLanguageText(String key, String prefix) {
        String string;
        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        // A failed query gives a visible #MultiLanguageText(key)# marker instead of text.
        if (!query.executeSql("Select LBLVAL From " + prefix + "MFLBL Where LBLIDL=" + CDadosCarregados.gpsStatus + " And LBLIDR=" + key)) {
            query.freeResults();
            return "#MultiLanguageText(" + key + ")#";
        }

        query.moveFirst();
        // No matching row gives empty text; otherwise the first column of the first row is
        // returned, and the result set is freed on every path.
        if (query.isAtEnd()) {
            query.freeResults();
            return "";
        }

        string = query.getString(0);
        query.freeResults();
        return string;
    }

}
