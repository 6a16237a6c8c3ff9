/*
 * Turns script command definitions into actions: JSON export, navigation-app commands and speech
 * output. Each public entry point splits the command's definition string on tokenSeparator and
 * evaluates the tokens through helper in a fixed order. It then reports exactly one success or
 * error through CDadosCarregados, except for nested export calls, which only hand their text back.
 * The JSON export recurses through other actions and walks database records held in the args
 * cursor array, one slot per nesting level. The navigation commands share the client stored in
 * CDadosCarregados.tracker, so initTomTom must run before any of them.
 */
package com.milerel.kclientlibv40;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Handler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

// Builds exported JSON structures and handles the TomTom navigation and speech commands.
public class CommandSender {
	/**
	 * Splits a command's definition string into its positional parameters; every method below
	 * reads the tokens strictly in order.
	 */
	static final String tokenSeparator=CDadosCarregados.startMarker;
	
	/**
	 * Android context used to start activities, store results through SetTarget, and create the
	 * navigation client.
	 */
	CMyFormDlg form;
	/**
	 * Handler whose thread runs the navigation requests passed to CUtil.runOnHandlerAndWait.
	 */
	Handler handler;

	boolean busy=false;

	/**
	 * Evaluates expressions in definition tokens against the command's variables and the args
	 * cursor selected by the level passed in.
	 */
	ExpressionEvaluator helper;

	/**
	 * Renders one export action as JSON text. argIndex is the nesting level and selects the args
	 * cursor for this level's query. A non-null output receives the text and nothing is written or
	 * reported; with null output the text goes to a file or a form target, and success is
	 * reported. Returns false after reporting an error.
	 */
	boolean exportJsonStructure(ScriptCommand[] actions, int actIndex, int numActions, ArgEntry[] args, int argIndex, StringHolder output) {
		CMyToken c, items, parts;
		int outputMode, fileFormat, jsonMode;
		String target, query, dbProfile, header, arrayName, footer, itemsDef, project, prefix;
		String result, itemSeparator, fieldSeparator, pending, records, body, fields;
		String item, name, value, format;
		int type, index, valueType, decimals, dataType;
		String outbuffer, datastring;
		StringHolder childOutput;

		// Definition tokens in order: output mode, file format, target, query, database profile,
		// header, array name, JSON mode, footer, item definitions, project.
		c=new CMyToken(getItemName(actions[actIndex]), tokenSeparator);

		outputMode=CUtil.StringToInt(helper.evaluateNumber(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		fileFormat=CUtil.StringToInt(helper.evaluateNumber(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		target=c.GetNextToken();
		query=helper.evaluate(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		dbProfile=CUtil.extractBetween("DBPRF(", c.GetNextToken(), ")");
		header=helper.evaluate(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		arrayName=helper.evaluate(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		jsonMode=CUtil.StringToInt(helper.evaluateNumber(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		footer=helper.evaluate(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		itemsDef=c.GetNextToken();
		project=CUtil.extractBetween("PRJ(", c.GetNextToken(), ")");
		// A project equal to CDadosCarregados.serverPort gets no prefix, any other project "P"
		// gives "P.", and with no project the action's own prefix is used.
		if(!project.equals("")) {
			if(project.equals(CDadosCarregados.serverPort)) {
				prefix="";
			}
			else {
				prefix=project + ".";
			}
		}
		else {
			prefix=getItemPrefix(actions[actIndex]);
		}
		// File formats: 1 is UTF-16 with a byte order mark, 3 uses CUtil.toEncodedBytes, and every
		// other value becomes 2, written with CUtil.toAnsiBytes.
		if((fileFormat!=1) && (fileFormat!=3)) {
			fileFormat=2;
		}

		// Each nested level uses argIndex+1, so this caps nesting at levels 0 to 9 and stops
		// runaway recursion between actions that reference each other.
		if(argIndex>=10) {
			CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-1,"Too many sublevels in export structure!","1.2146",actions[actIndex].code);
			return false;
		}

		if(!query.equals("")) {
			// A non-empty return string is the error text. On success the records sit in
			// args[argIndex], and moveFirst positions the cursor on the first one.
			result=CUtil.executeQuery(args[argIndex],CUtil.StringToInt(dbProfile),query,prefix);
			if(!result.equals("")) {
				CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-1,"Error executing sql query!\r\n" + result,"1.2147",actions[actIndex].code);
				return false;
			}

			CUtil.moveFirst(args[argIndex]);
		}
		else {
			result="";
		}

		// Token separators...
		itemSeparator=String.valueOf((char) 4);
		// Control characters 4 and 5 split the item list and the fields inside each item, so they
		// cannot appear inside item text.
		fieldSeparator=String.valueOf((char) 5);
		// pending holds the rendered pair of the latest item, not yet joined to fields. records
		// collects the rendered bodies of every record.
		pending="";
		records="";
		// One pass per record when a query is given, a single pass otherwise
		while(true) {
			// With a query, the loop ends once the cursor's enabled flag is set by moveFirst or
			// moveNext, and it is checked before each record is rendered. An empty result set
			// therefore yields an empty body.
			if(args[argIndex].enabled && (!query.equals(""))) {
				body=records;
				break;
			}

			// Item fields in order: type, name, value type, value, decimals, format, data type.
			// Names and values are evaluated with level argIndex+1.
			items=new CMyToken(itemsDef, itemSeparator);
			fields="";
			while(items.HasTokens()) {
				item=items.GetNextToken();
				if(item.equals("")) {
					continue;
				}

				parts=new CMyToken(item, fieldSeparator);

				type=CUtil.StringToInt(parts.GetNextToken());
				name=helper.evaluate(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
				valueType=CUtil.StringToInt(parts.GetNextToken());
				value=parts.GetNextToken();
				decimals=CUtil.StringToInt(helper.evaluateNumber(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex+1, null, 0));
				format=helper.evaluate(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
				dataType=CUtil.StringToInt(parts.GetNextToken());

				// Each rendered pair is joined to fields only when the next item starts, and the
				// last one is joined after the loop. Example: items a=1 and b=2 leave fields
				// "\"a\":1" and pending "\"b\":2", which become the body "\"a\":1,\"b\":2".
				if(!pending.equals("")) {
					if(!fields.equals("")) {
						pending=fields + "," + pending;
					}
					fields=pending;
				}

				if(type==1) {	// Value
					// Value type 2 is evaluated as a number and all others as text. Types 3, 4 and
					// 5 are then reformatted when a format is given, and decimals >= 0 are applied
					// to every type except 2.
					if(!value.equals("")) {
						if(valueType==2) {
							value=helper.evaluateNumber(value, getItemVars(actions[actIndex]), 1, 2, args, argIndex+1, null, 0);
						}
						else {
							value=helper.evaluate(value, getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
						}
						// Apply format...
						if(valueType==3) {	// DATE
							if(!format.equals("")) {
								value=CUtil.formatDateByPattern(value,format);
							}
						}
						else if(valueType==4) {	// TIME
							if(!format.equals("")) {
								value=CUtil.formatDateTimeByPattern(value,format);
							}
						}
						else if(valueType==5) {	// TIMESTAMP
							if(!format.equals("")) {
								value=CUtil.formatDateTimeByPattern(value,format);
							}
						}

						// Decimals
						if((valueType!=2) && (decimals>=0)) {
							value=CUtil.setDecimals(value, decimals);
						}
					}
					else {
						// An empty value is forced to data type 6 and is therefore rendered as the
						// JSON literal null.
						dataType=6;
					}

					// Data type: 2 is written as is
					if(dataType!=2) {
						if(dataType==5) {	// BOOLEAN
							// Example: "Yes" and "1" give true, "no" gives false, and "7" falls
							// through to StringToInt, which is non-zero, so it gives true.
							if(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("1")) {
								value="true";
							}
							else if(value.equalsIgnoreCase("FALSE") || value.equalsIgnoreCase("NO") || value.equalsIgnoreCase("0")) {
								value="false";
							}
							else {
								if(CUtil.StringToInt(value)!=0) {
									value="true";
								}
								else {
									value="false";
								}
							}
						}
						else if(dataType==6) {	// NULL
							value="null";
						}
						else {	// STRING
							value="\"" + CUtil.escapeJson(value) + "\"";
						}
					}
				}
				else if(type==3) {	// Nested structure from another action, one level down
					// The value is a 1-based action number, so "3" selects actions[2]. On a bad
					// index this level's cursor payload is dropped, and query results are freed
					// only when the cursor is not visible.
					index=CUtil.StringToInt(value)-1;	// 1..num actions
					if((index<0) || (index>numActions)) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-1,"Error parsing action!\r\nAction index " + value + " out of bounds." + result,"1.2148",actions[actIndex].code);
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((DbQuery) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					childOutput=new StringHolder(value);
					// Runs the child one level down so its own query uses the next cursor and
					// leaves the current record in place. The non-null holder makes the child
					// return its text instead of writing it.
					if(!exportJsonStructure(actions, index, numActions, args, argIndex+1, childOutput)) {
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((DbQuery) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					value=childOutput.value;
				}
				else if(type==4) {	// Nested structure from another action, same level
					index=CUtil.StringToInt(value)-1;	// 1..num actions
					if((index<0) || (index>numActions)) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-1,"Error parsing action!\r\nAction index " + value + " out of bounds." + result,"1.2149",actions[actIndex].code);
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((DbQuery) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					childOutput=new StringHolder(value);
					// The child reuses the same cursor slot, args[argIndex], as this action.
					if(!exportJsonStructure(actions, index, numActions, args, argIndex, childOutput)) {
						if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
							((DbQuery) args[argIndex].payload).freeResults();
						}
						args[argIndex].payload=null;
						return false;
					}
					value=childOutput.value;
				}

				// name => value
				if(jsonMode==2) {	// values only
					pending=value;
				}
				else {
					pending="\"" + CUtil.escapeJson(name) + "\":" + value;
				}
			}

			// Closes one record by joining fields with the last pending pair. pending is reset so
			// the next record starts empty.
			body=pending;
			if(!body.equals("")) {
				if(!fields.equals("")) {
					body=fields + "," + body;
				}
				pending="";
			}
			else {
				pending=body;
				body=fields;
			}

			// Mode 1 wraps each record in braces, and mode 2 joins the bare value lists. Any other
			// mode stops after the first record and emits a single object.
			if(jsonMode==1) {	// ARRAY of objects
				if(records.equals("")) {
					records="{" + body + "}";
				}
				else {
					records=records + ",{" + body + "}";
				}
			}
			else {
				if(jsonMode!=2) {	// single object
					break;
				}
				if(records.equals("")) {
					records=body;
				}
				else {
					records=records + "," + body;
				}
			}

			// Without a query the items are rendered once, against the current context.
			if(query.equals("")) {
				body=records;
				break;
			}
			// Read next record...
			CUtil.moveNext(args[argIndex]);
		}

		// Modes 1 and 2 yield an array, with "[]" when empty, and other modes yield an object or
		// null. Example: mode 1 with records a=1 and a=2 gives [{"a":1},{"a":2}].
		if(jsonMode==1) {
			if(body.equals("")) {
				outbuffer="[]";
			}
			else {
				outbuffer="[" + body + "]";
			}
		}
		else if(jsonMode==2) {
			if(body.equals("")) {
				outbuffer="[]";
			}
			else {
				outbuffer="[" + body + "]";
			}
		}
		else {
			if(body.equals("")) {
				outbuffer="null";
			}
			else {
				outbuffer="{" + body + "}";
			}
		}

		// A non-empty array name turns the result into a "name":value member, ready to sit inside
		// a parent object.
		if(!arrayName.equals("")) {
			outbuffer="\"" + CUtil.escapeJson(arrayName) + "\":" + outbuffer;
		}

		// Releases this level's result set once all records have been read, so a nested level does
		// not keep its query open.
		if((!query.equals("")) && (args[argIndex].payload!=null)) {
			if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
				((DbQuery) args[argIndex].payload).freeResults();
			}
			args[argIndex].payload=null;
		}

		// Header and footer
		datastring=header + outbuffer + footer;

		if(output!=null) {
			output.value=datastring;
		}
		else {
			if(outputMode==1) {	// FILE
				// The target is evaluated as a path only in file mode; form mode passes the raw
				// target token to SetTarget.
				result=CUtil.resolvePath(helper.evaluate(target, getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0));

				try {
					// Deleting first matters because RandomAccessFile does not truncate an
					// existing file, so a shorter export would leave old bytes at the end.
					// Failures are ignored here and surface when the file is opened.
					new File(result).delete();
				}
				catch(Exception e) {
				}

				if(fileFormat==1) {
					// Unicode file
					RandomAccessFile randFile;

					// Create file...
					try {
						randFile=new RandomAccessFile(result,"rws");
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2150",actions[actIndex].code);
						return false;
					}

					try {
						// writeChar and writeChars write each char as two big-endian bytes, so the
						// file starts with the FE FF byte order mark.
						randFile.writeChar(CUtil.toChar(0xFEFF));	// Add Byte Order Mark
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-508,"Error writing unicode marker in file!\r\n" + e.getMessage(),"1.2151",actions[actIndex].code);
						return false;
					}

					try {
						randFile.writeChars(CUtil.toUnicodeText(datastring));
						randFile.close();
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2152",actions[actIndex].code);
						try {
							randFile.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}
				else if(fileFormat==3) {
					RandomAccessFile randFile;

					// Create file...
					try {
						randFile=new RandomAccessFile(result,"rws");
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2153",actions[actIndex].code);
						return false;
					}

					try {
						randFile.write(CUtil.toEncodedBytes(datastring));
						randFile.close();
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2155",actions[actIndex].code);
						try {
							randFile.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}
				else {	// ANSI
					FileOutputStream osw;

					// Create file...
					try {
						// With append false the stream truncates any existing file.
						osw=new FileOutputStream(result,false);	// overwrite
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2156",actions[actIndex].code);
						return false;
					}

					try {
						osw.write(CUtil.toAnsiBytes(datastring));
						osw.close();
					}
					catch(Exception e) {
						CDadosCarregados.reportError(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2157",actions[actIndex].code);
						try {
							osw.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}

				// Passes the written file to CUtil.scanMediaFile with the form.
				CUtil.scanMediaFile(form, result);
			}
			else {
				// Without file output, the JSON text is stored into the form target named by the
				// target token.
				form.SetTarget(target, datastring, true, true, getItemVars(actions[actIndex]));
			}

			CDadosCarregados.reportSuccess(getItemErrorState(actions[actIndex]));
		}
		
		return true;
	}
	
	// *** NAVIGATION

	public void initTomTom(ScriptCommand cmd) {
		try {
			com.d.a.e tracker;
			tracker=com.d.a.e.a_2.a(form, new com.d.a.b_2() {});
			if(tracker==null) {
				throw new Exception("Error initializing TomTom API!\r\nNull Nav App Client handler was returned!");
			}
			CDadosCarregados.tracker=tracker;
		}
		catch(Exception e) {
			CDadosCarregados.reportError(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.549",getItemCode(cmd));
			return;
		}

		CDadosCarregados.reportSuccess(getItemErrorState(cmd));
	}

	/**
	 * The first token selects the destination kind: 2 is an address given as country, city, road
	 * and number; 3 is number, city and country; anything else is coordinates plus a name. The
	 * destination is handed to the client, and then the navigation app is launched.
	 */
	public void navigateToDestination(ScriptCommand cmd) {
		CMyToken c;
		int type;
		String address, road, civic, city, country;
		double latitude, longitude;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		try {
			com.d.a.f destination;

			if(CDadosCarregados.tracker==null) {
				throw new Exception("TomTom not initialized!");
			}

			if(type==2) {
				// Address
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				road=evaluateText(c.GetNextToken(), getItemVars(cmd));
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				// Builds "road city number, country". Example: "High St", "Leeds", "5", "UK" gives
				// "High St Leeds 5, UK".
				if(road.length()!=0) {
					address=road + " ";
				}
				if(city.length()!=0) {
					address=address + city;
				}
				if(civic.length()!=0) {
					address=address + " " + civic;
				}
				if(country.length()!=0) {
					address=address + ", " + country;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				// The search request runs on the handler's thread. This thread then polls
				// result.value every 100 ms, up to 300 times, about 30 seconds.
				CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
					@Override
					public void refresh() {
						CDadosCarregados.tracker.c().a(searchText,1,new com.d.a.f.a_2() {});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				// A null location at this point is reported as "destination not found".
				destination=(com.d.a.f)located.value;

			}
			else if(type==3) {
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				// Builds "country  city, number", with two spaces when both country and city are
				// set. Example: "PT", "Porto", "10" gives "PT  Porto, 10".
				if(country.length()!=0) {
					address=country + " ";
				}
				if(city.length()!=0) {
					address=address + " " + city;
				}
				if(civic.length()!=0) {
					address=address + ", " + civic;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
					@Override
					public void refresh() {
						CDadosCarregados.tracker.c().a(
								searchText,
								1,
								new com.d.a.f.a_2() {});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.a.f)located.value;

			}
			else {
				// Coordinates
				latitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				longitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				// Destination name
				address=evaluateText(c.GetNextToken(), getItemVars(cmd));

				destination=CDadosCarregados.tracker.a(longitude, latitude);
			}

			if(destination==null) {
				throw new Exception("Specified destination not found!");
			}

			CDadosCarregados.tracker.a().a(
					destination,
					new com.d.a.g.a_2() {}
			);

			  // launch TomTom Nav App...
			  Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			  if (intent == null) {
				  throw new Exception("No intent found to start navapp!");
			  }

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.reportError(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.441",cmd.code);
			return;
		}

		CDadosCarregados.reportSuccess(getItemErrorState(cmd));
	}

	/**
	 * Follows the same token layout and destination lookup as navigateToDestination, except that
	 * coordinate mode reads no name token. The destination is then passed through tracker.b() with
	 * an empty string before the app is launched.
	 */
	public void planRouteToDestination(ScriptCommand cmd) {
		CMyToken c;
		int type;
		String address, road, civic, city, country;
		double latitude, longitude;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		try {
			com.d.a.f destination;

			if(CDadosCarregados.tracker==null) {
				throw new Exception("TomTom not initialized!");
			}

			if(type==2) {
				// Address
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				road=evaluateText(c.GetNextToken(), getItemVars(cmd));
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				if(road.length()!=0) {
					address=road + " ";
				}
				if(city.length()!=0) {
					address=address + city;
				}
				if(civic.length()!=0) {
					address=address + " " + civic;
				}
				if(country.length()!=0) {
					address=address + ", " + country;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
					@Override
					public void refresh() {
						CDadosCarregados.tracker.c().a(searchText,1,new com.d.a.f.a_2() {});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.a.f)located.value;

			}
			else if(type==3) {
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				if(country.length()!=0) {
					address=country + " ";
				}
				if(city.length()!=0) {
					address=address + " " + city;
				}
				if(civic.length()!=0) {
					address=address + ", " + civic;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
					@Override
					public void refresh() {
						CDadosCarregados.tracker.c().a(
								searchText,
								1,
								new com.d.a.f.a_2() {});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.a.f)located.value;

			}
			else {
				// Coordinates
				latitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				longitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;

				destination=CDadosCarregados.tracker.a(longitude, latitude);
			}

			if(destination==null) {
				throw new Exception("Specified destination not found!");
			}

			CDadosCarregados.tracker.b().a(destination,"",new com.d.a.d.a_2() {});

			// launch TomTom Nav App...
			Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			if (intent == null) {
				throw new Exception("No intent found to start navapp!");
			}

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.reportError(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.442",cmd.code);
			return;
		}

		CDadosCarregados.reportSuccess(getItemErrorState(cmd));
	}

	/**
	 * Requires an initialized client even though only the app is started.
	 */
	public void launchNavApp(ScriptCommand cmd) {
		try {
			if(CDadosCarregados.tracker==null) {
				throw new Exception("TomTom not initialized!");
			}

			// launch TomTom Nav App...
			Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			if (intent == null) {
				throw new Exception("No intent found to start navapp!");
			}

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.reportError(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.551",cmd.code);
			return;
		}

		CDadosCarregados.reportSuccess(getItemErrorState(cmd));
	}

	/**
	 * Tokens in order: latitude target, longitude target, and a third expression. The position is
	 * requested on the handler thread and polled for up to about 30 seconds.
	 */
	public void getCurrentLocation(ScriptCommand cmd) {
		CMyToken c;
		String latfield, lonfield;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		latfield=c.GetNextToken();
		lonfield=c.GetNextToken();
		evaluateSimple(c.GetNextToken(), getItemVars(cmd));

		try {
			com.d.a.f point;

			if(CDadosCarregados.tracker==null) {
				throw new Exception("TomTom not initialized!");
			}

			timeout=0;
			final IntHolder result=new IntHolder(0);
			final ObjectHolder located;
			located=new ObjectHolder(null);
			CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
				@Override
				public void refresh() {
					CDadosCarregados.tracker.b().a(
							new com.d.a.f.b_2() {}
					);
				}
			});

			while((timeout<300) && (result.value==0)) {	// 30 seconds...
				CUtil.sleepMillis(100);
				timeout++;
			}

			point=(com.d.a.f)located.value;

			if(point==null) {
				throw new Exception("Unable to determine current location!");
			}

			// Multiplying by CDadosCarregados.gpsDistance converts back to the scale the
			// navigation commands divide out. b() feeds the latitude target and a() the longitude
			// target.
			String latitude=CUtil.DoubleToString(point.b()*CDadosCarregados.gpsDistance, 15, 8);
			String longitude=CUtil.DoubleToString(point.a()*CDadosCarregados.gpsDistance, 15, 8);

			form.SetTarget(latfield, latitude, true, false, getItemVars(cmd));
			form.SetTarget(lonfield, longitude, true, false, getItemVars(cmd));

			CDadosCarregados.reportSuccess(getItemErrorState(cmd));

		}
		catch(Exception e) {
			CDadosCarregados.reportError(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.551",cmd.code);
			return;
		}

	}

	// *** SOUNDS

	public void saveDataWithTone(ScriptCommand cmd) {
		CMyToken c;
		String errorMsg;
		boolean beep, playTone, toneRequested;
		String message;
		int mode, beeptone;
		String destination;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		message=evaluateText(c.GetNextToken(), getItemVars(cmd));	// Message to be played/saved
		// Mode: 2 saves to a file
		mode=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		beeptone=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		playTone=false;
		if(beeptone==1) {
			beep=true;
		}
		else {
			beep=false;
		}
		toneRequested=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;
		// destination filename/path
		destination=CUtil.resolvePath(evaluateText(c.GetNextToken(), getItemVars(cmd)));

		// The tone is only played when the first option is set too
		if(beep) {
			// The tone applies only when the beep flag is 1 as well; a tone flag alone is ignored.
			playTone=toneRequested;
		}

		errorMsg=SpeechSynthesizer.initialize(form, CDadosCarregados.secondFormDialog);
		if(!errorMsg.equals("")) {
			CDadosCarregados.reportError(getItemErrorState(cmd),-1,errorMsg,"1.2158",cmd.code);
			return;
		}

		// Mode 2 writes the spoken message to the destination file with no beep or tone. Every
		// other mode speaks it aloud.
		if(mode==2) {	// file... no beep!
			errorMsg=CDadosCarregados.syncTask.saveToFile(message, destination);
			if(!errorMsg.equals("")) {
				CDadosCarregados.reportError(getItemErrorState(cmd),-1,errorMsg,"1.2245",cmd.code);
				return;
			}
		}
		else {	// play message...
			errorMsg=CDadosCarregados.syncTask.speak(message, beep, playTone);
			if(!errorMsg.equals("")) {
				CDadosCarregados.reportError(getItemErrorState(cmd),-1,errorMsg,"1.2159",cmd.code);
				return;
			}
			if (playTone) {
				// The tone starts after speak returns. The ToneGenerator constructor takes a
				// stream type and a volume.
				ToneGenerator toneG = new ToneGenerator(1, 100);
				toneG.startTone(24);
			}
		}

		CDadosCarregados.reportSuccess(getItemErrorState(cmd));
	}

}
