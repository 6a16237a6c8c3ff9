/*
 * Implements script commands that act on a remote file connection and on mail: deleting, renaming
 * and listing remote files through either the sshClient or the sqlConnection held in
 * CDadosCarregados, composing an e-mail through an Android intent, and opening an SMTP session.
 * Each command reads its parameters from the item name, splits them by tokenSeparator and
 * evaluates them against the item's variables. It then records failure through
 * CDadosCarregados.setResult, or clears the error state through clearResult on success. Whenever
 * sshClient is set it takes precedence over sqlConnection. sshState chooses the path separator: 1
 * forces backslashes, 2 forces forward slashes, and any other value leaves paths unchanged.
 */
package com.milerel.kclientlibv40;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import java.io.File;
import java.util.ArrayList;

public class ScriptCommands {

	/**
	 * These alias CDadosCarregados markers so commands split encoded strings the same way:
	 * tokenSeparator splits command parameters, itemSeparator splits recipient and attachment
	 * groups, and pairSeparator splits the fields inside one recipient group.
	 */
	static final String tokenSeparator = CDadosCarregados.startMarker;
	static final String itemSeparator = CDadosCarregados.fieldSeparator;
	static final String pairSeparator = CDadosCarregados.recordSeparator;

	/**
	 * Receives the outputs written by SetTarget and launches the e-mail activity; sendEmail
	 * reaches it from inside the handler callback.
	 */
	CMyFormDlg form;
	boolean busy = false;
	
	ExpressionEvaluator helper;
	/**
	 * The thread that sendEmail posts its intent-building work to, while the calling thread waits
	 * for the result.
	 */
	Handler handler;

	/**
	 * Deletes one remote path. Over sshClient a single DeleteFileDirectory call handles both files
	 * and directories; over sqlConnection a trailing separator selects the directory branch.
	 * Example: with sshState 2 and no sshClient, "logs\old\" becomes "logs/old/" and takes the
	 * directory branch.
	 */
	void deleteFileOrDirectory(ScriptCommand aItem) {
		
		// Fails only when neither connection exists; either one alone is enough to continue.
		if (CDadosCarregados.sqlConnection == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.449", aItem.code);
				return;
			}
		}
		
		// Trimming trailing spaces matters because the endsWith test below would otherwise miss a
		// separator followed by spaces.
		String aFileName = CUtil.trimTrailingSpaces(this.evaluateText(this.getItemName(aItem), this.getItemVars(aItem)));
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
		}
		
		if (CDadosCarregados.sshClient != null) {
			if (!CDadosCarregados.sshClient.DeleteFileDirectory(aFileName)) {
				String error = CDadosCarregados.sshClient.GetLastErrorMsg();
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, error, "1.2240", aItem.code);
				return;
			}
		} else if (CDadosCarregados.sshState == 2 && aFileName.endsWith("/") || CDadosCarregados.sshState != 2 && aFileName.endsWith("\\")) {
			try {
				if (!CDadosCarregados.sqlConnection.q(aFileName)) {
					// On a false result the detail text comes from sqlConnection; a thrown
					// exception gives the same message prefix with the exception text and a
					// different fourth argument.
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing directory in FTP server!\r\n"+CDadosCarregados.sqlConnection.p(), "1.450", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing directory in FTP server!\r\n"+ex.getMessage(), "1.1674", aItem.code);
				return;
			}
		} else {
			try {
				if (!CDadosCarregados.sqlConnection.p(aFileName)) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing file in FTP server!\r\n"+CDadosCarregados.sqlConnection.p(), "1.451", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing file in FTP server!\r\n"+ex.getMessage(), "1.1675", aItem.code);
				return;
			}
		}
		// Reached only when the chosen branch succeeded, so the error state is cleared only on
		// success.
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
		
	}

	/**
	 * Takes the old and new paths as the first two tokens and evaluates each. Both names are
	 * converted to the same separator style before the rename, so the pair never mixes separators.
	 * The rename then goes through sshClient when present and through sqlConnection otherwise.
	 */
	void renameFile2(ScriptCommand aItem) {
		
		if (CDadosCarregados.sqlConnection == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.452", aItem.code);
				return;
			}
		}
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String aNewFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
			aNewFileName = aNewFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
			aNewFileName = aNewFileName.replace('\\', '/');
		}
		
		if (CDadosCarregados.sshClient != null) {
			if (!CDadosCarregados.sshClient.RenameFile(aFileName, aNewFileName)) {
				String error = CDadosCarregados.sshClient.GetLastErrorMsg();
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, error, "1.2241", aItem.code);
				return;
			}
		} else {
			try {
				if (!CDadosCarregados.sqlConnection.e(aFileName, aNewFileName)) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error renaming file in FTP server!\r\n"+CDadosCarregados.sqlConnection.p(), "1.453", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error renaming file in FTP server!\r\n"+ex.getMessage(), "1.1676", aItem.code);
				return;
			}
		}
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
		
	}

	/**
	 * Parameters, in order: a path or mask, a recurse flag (only the value 1 turns it on), the
	 * target for the name list, the target for the count, and the separator. The two target tokens
	 * stay unevaluated because they name where SetTarget writes. Nothing is written when
	 * collectFiles fails, so the error it recorded stands.
	 */
	void selectFiles(ScriptCommand aItem) {
		
		if (CDadosCarregados.sqlConnection == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.774", aItem.code);
				return;
			}
		}				
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		boolean recurse = (CUtil.StringToLong(this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem))) == 1);
		String targetNames = tok.GetNextToken();
		String targetNum = tok.GetNextToken();
	
		// Escapes in the separator are unescaped first; an empty result falls back to a carriage
		// return, the same '\r' split that sendEmail uses for its address and file lists.
		String sep = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		sep = CUtil.unescapeControlChars(sep);
		if (sep.equals("")) {
			sep = "\r";
		}

		// The holders let every level of the recursive collectFiles share one count and one
		// growing list.
		StringHolder nameList = new StringHolder("");
		IntHolder numSelected = new IntHolder(0);		
		
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
		}
		
		if (!this.collectFiles(numSelected, nameList, aFileName, "", recurse, sep, aItem)) {
			return;
		}
		
		this.form.SetTarget(targetNames, nameList.value, true, true, this.getItemVars(aItem));
		
		this.form.SetTarget(targetNum, CUtil.intToString(numSelected.value), true, false, this.getItemVars(aItem));
		
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
	}

	/**
	 * Appends names to list, each prefixed with prefix and joined by sep, and increments count
	 * once per name. It returns false after recording an error with setResult, and every recursive
	 * call passes that false straight up, so the first error stops the whole walk. The first name
	 * is stored without a leading sep, detected by count reaching 1, so count and list must start
	 * at 0 and "". Example: names a and b with prefix "d/" and sep "\r" give "d/a\rd/b" and count
	 * 2.
	 */
	boolean collectFiles(IntHolder count, StringHolder list, String fileName, String prefix, boolean recurse, String sep, ScriptCommand aItem)	{
		
		if (CDadosCarregados.sshClient != null) {
			
			int x;	
			
			// One-element arrays act as out-parameters: ListFiles fills the '*'-joined name
			// strings and their counts.
			int[] nfiles = new int[1];
			nfiles[0] = 0;
			String[] filelist = new String[1];
			filelist[0] = "";
			
			int[] ndirs = new int[1];
			ndirs[0] = 0;
			String[] dirlist = new String[1];
			dirlist[0] = "";

			if (!CDadosCarregados.sshClient.ListFiles(fileName, dirlist, ndirs, filelist, nfiles, "*")) {
				CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2242", getItemCode(aItem));
				return false;
			}

			// Entries from dirlist are read by position with fieldAtChar on '*' and every one is
			// counted; no mask test is applied on this side.
			for (x=0; x<ndirs[0]; x++) {
				count.value++;
				if (count.value == 1) {
					list.value = prefix+CUtil.fieldAtChar(dirlist[0], x, '*');
				} else {
					list.value = list.value + sep+prefix+CUtil.fieldAtChar(dirlist[0], x, '*');
				}
			}

			if (recurse) {
				String[] subdirlist = new String[1];
				subdirlist[0] = "";
				int[] subndirs = new int[1];
				subndirs[0] = 0;

				if (!CDadosCarregados.sshClient.ListFiles(prefix, filelist, nfiles, subdirlist, subndirs, "*")) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2243", getItemCode(aItem));
					return false;
				}

				for (x=0; x<subndirs[0]; x++) {
					String dirName = CUtil.fieldAtChar(subdirlist[0], x, '*');
					if (dirName != "") {
							int slashChar;
							if (CDadosCarregados.sshState == 2) {
								slashChar = fileName.lastIndexOf('/');
							} else {
								slashChar = fileName.lastIndexOf('\\');
							}
							if (slashChar >= 0) {
								String newFileName;
								String newPrefix;
								if (CDadosCarregados.sshState == 2) {
									newPrefix = prefix+dirName+"/";
									newFileName = CUtil.leftSubstring(fileName, slashChar+1)+dirName+CUtil.substringFrom(fileName, slashChar);
								} else {
									newPrefix = prefix+dirName+"\\";
									newFileName = CUtil.leftSubstring(fileName, slashChar+1)+dirName+CUtil.substringFrom(fileName, slashChar);
								}
								if (!this.collectFiles(count, list, newFileName, newPrefix, recurse, sep, aItem)) {
									return false;
								}
							} else {
								String newFileName;
								String newPrefix;
								if (CDadosCarregados.sshState == 2) {
									newFileName = dirName+"/"+fileName;
									newPrefix = prefix+dirName+"/";
								} else {
									newFileName = dirName+"\\"+fileName;
									newPrefix = prefix+dirName+"\\";
								}
								if (!this.collectFiles(count, list, newFileName, newPrefix, recurse, sep, aItem)) {
									return false;
								}
							}
					}
				}
			}
			
		} else {
			// Lists entries under prefix and keeps those for which c() is true and whose d() name
			// matches the mask. A listing that throws aborts with an error, but a null array is
			// treated as an empty listing.
			org.apache.a.b.a.g[] files = null;
			try {
				files = CDadosCarregados.sqlConnection.s(prefix);
			} catch (Exception ex) {
				CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+ex.getMessage(), "1.772", getItemCode(aItem));
				return false;
			}
			
			// turn the wildcard mask into a regular expression
			String fileMask = fileName.replace("?", ".?");
			// Example: "*.txt" becomes ".*?.txt" and "a?" becomes "a.?"; String.matches needs the
			// whole name to match, so no substring hits are counted.
			fileMask = fileMask.replace("*", ".*?");
			
	        if (files != null) {
				for (int x = 0; x < files.length; x++) {
					if (files[x].c() && !files[x].d().equals(".") && !files[x].d().equals("..")) {
						// Any exception from matching, such as a mask that is not a valid regular
						// expression, is swallowed and that entry is skipped.
						try {
							if (files[x].d().matches(fileMask)) {
								count.value++;
								if (count.value == 1) {
									list.value = prefix+files[x].d();
								} else {
									list.value = list.value + sep+prefix+files[x].d();
								}
							}
						} catch (Exception ex) {						
						}
					}
				}
	        }
	        // Recursion keeps fileName unchanged and only extends prefix with each subdirectory
	        // name from t(prefix). Skipping "." and ".." keeps the walk from re-entering the
	        // current or parent level.
	        if (recurse) {
				org.apache.a.b.a.g[] dirlist = null;
				try {
					dirlist = CDadosCarregados.sqlConnection.t(prefix);
				} catch (Exception ex) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing directories!\r\n"+ex.getMessage(), "1.773", getItemCode(aItem));
					return false;
				}
	        	if (dirlist != null) {
	        		String nextPrefix;
					for (int x = 0; x < dirlist.length; x++) {
						if (dirlist[x].b() && !dirlist[x].d().equals(".") && !dirlist[x].d().equals("..")) {
							if (CDadosCarregados.sshState == 2) {
								nextPrefix = prefix+dirlist[x].d()+"/";
							} else {
								nextPrefix = prefix+dirlist[x].d()+"\\";
							}
							if (!this.collectFiles(count, list, fileName, nextPrefix, recurse, sep, aItem)) {
								return false;
							}
						}
					}
				}
	        }
			
		}
		return true;
	}

	/**
	 * Builds a send intent from recipient groups, attachments, subject and body, runs it on
	 * handler, and blocks until lastErrorCode changes. The third and fourth tokens, the recipient
	 * and attachment groups, are kept raw and evaluated piece by piece inside the callback; the
	 * fifth and sixth are subject and body.
	 */
	void sendEmail(ScriptCommand aItem) {
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String toNames = tok.GetNextToken();
		String attachNames = tok.GetNextToken();
		String aSubject = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String aBody = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		
		// Reset to 0 before posting because the wait loop below spins until it changes; the
		// callback sets -1 on each of its failures, and the loop ends only when something makes
		// the value non-zero.
		CDadosCarregados.lastErrorCode = 0;
		CUtil.runOnHandlerAndWait(true, this.handler, new Refreshable() {

			@Override
			public void refresh() {
				try {
					toNames.replace('\4', ',').replace('\5', ':');
					attachNames.replace('\4', ',');
					
					Intent emailIntent = new Intent();
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aBody);
					
					int nRecipients = 0;

			        ArrayList<String> toRecipients = new ArrayList<String>();
			        ArrayList<String> ccRecipients = new ArrayList<String>();
			        ArrayList<String> bccRecipients = new ArrayList<String>();
		
					CMyToken tok1 = new CMyToken(toNames, itemSeparator);
					String aRecipientInfo;
					String mode;
					String nameList;
					int iMode;
					int addressIndex;
					CMyToken tok2;
					String emailAddress;

					// Each itemSeparator group holds, split by pairSeparator, a mode, a second
					// field and an address list; an empty group ends the scan. Mode 2 adds to Cc,
					// mode 3 adds to Bcc, and any other value adds to To.
					while (tok1.HasTokens()) {
						aRecipientInfo = tok1.GetNextToken();
						if (aRecipientInfo.equals("")) {
							break;
						} else {
							tok2 = new CMyToken(aRecipientInfo, pairSeparator);
							mode = tok2.GetNextToken();
							iMode = CUtil.StringToInt(evaluateSimple(mode, getItemVars(aItem)));
							
							evaluateText(tok2.GetNextToken(), getItemVars(aItem));
							nameList = tok2.GetNextToken();
							nameList = evaluateText(nameList, getItemVars(aItem));
							if (!nameList.equals("")) {
								// addresses are separated by '\r'
								addressIndex = 0;
								// Addresses are read by index and reading stops at the first empty
								// one, so nothing after an empty entry is added.
								while (true) {
									emailAddress = CUtil.fieldAtChar(nameList, addressIndex, '\r');
									if (emailAddress.equals("")) {
										break;
									} else {
										nRecipients++;
										if (iMode == 2) {
									        ccRecipients.add(emailAddress);
										} else if (iMode == 3) {
									        bccRecipients.add(emailAddress);
										} else {
									        toRecipients.add(emailAddress);
										}
									}
									addressIndex++;
								}
							}
						}
					}
					
					// With no address at all the command fails before the intent is sent, and
					// setting lastErrorCode to -1 releases the waiting thread.
					if (nRecipients == 0) {
						CDadosCarregados.setResult(getItemErrorState(aItem), -1404, "No message recipients found!", "1.2333", aItem.code);
						CDadosCarregados.lastErrorCode = -1;
						return;
					}
					
					if (toRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toRecipients.toArray(new String[0]));
					}
					if (ccRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccRecipients.toArray(new String[0]));
					}
					if (bccRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccRecipients.toArray(new String[0]));
					}
					
			        ArrayList<Uri> uris = new ArrayList<Uri>();
			        Uri uri;
					tok2 = new CMyToken(attachNames, itemSeparator);
					String attFileNames;
					int fileIndex;
					String fileName1;
					File fileObj;
					while (tok2.HasTokens()) {
						attFileNames = tok2.GetNextToken();
						attFileNames = evaluateText(attFileNames, getItemVars(aItem));
						if (attFileNames.equals("")) {
							break;
						} else {				
							// file names are separated by '\r'
							fileIndex = 0;
							while (true) {
								// Each attachment name is normalized first. An existing local file
								// gets its Uri from form.getFileUri, falling back to a file Uri
								// when that returns null or throws. A name that is not an existing
								// file is parsed as a Uri exactly as given.
								fileName1 = CUtil.trimSpaces(CUtil.fieldAtChar(attFileNames, fileIndex, '\r'));
								if (fileName1.equals("")) {
									break;
								} else {				
									fileIndex++;
									fileObj = new File(fileName1);
									if (fileObj.exists()) {
										uri = null;
										try {
											uri = ScriptCommands.this.form.getFileUri(fileName1);
											if (uri == null) {
												uri = Uri.fromFile(fileObj);
											}
										} catch (Exception e) {
											uri = Uri.fromFile(fileObj);				
										}
									} else {
										uri = Uri.parse(fileName1);
									}				
									uris.add(uri);
								}				
							}
						}
					}
					
					// Two or more attachments need ACTION_SEND_MULTIPLE with a Uri list, and one
					// needs ACTION_SEND with a single stream. Read permission is granted only when
					// there is a stream to read.
					if (uris.size() > 1) {
						emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					} else if (uris.size() == 1) {
						emailIntent.setAction(Intent.ACTION_SEND);
						emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					} else {
						emailIntent.setAction(Intent.ACTION_SEND);
					}
					
					// Sending itself is left to the app the user picks; the callback sets no
					// success value here.
					ScriptCommands.this.form.startActivityForResult(emailIntent, 16);
					
				} catch (Exception ex) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1404, "Error sending e-mail!\r\n"+CUtil.exceptionText(ex), "1.2335", aItem.code);
					CDadosCarregados.lastErrorCode = -1;
					return;
				}
			}
		});
		// Polls every 250 ms. -1 means the callback already recorded an error; any other non-zero
		// value falls through to clearing the error state.
		while (CDadosCarregados.lastErrorCode == 0) {
			CUtil.sleepMillis(250);
		}
		if (CDadosCarregados.lastErrorCode == -1) {
			return;
		}

		CDadosCarregados.clearResult(this.getItemErrorState(aItem));

	}

	/**
	 * Opens an SMTP session and stores it in CDadosCarregados.ftpConnection, replacing any
	 * previous one. The tokens are server, port, user, password, SSL flag and skipAuth flag; each
	 * flag counts as set only when it evaluates to exactly "1". Plain mode with no credentials
	 * uses c_2; with credentials it uses a_2 with a hello and a LOGIN. In SSL mode skipAuth adds a
	 * u() step.
	 */
	void connectSmtp(ScriptCommand aItem) {
		
		// Any previous session gets r() and b() with their exceptions ignored. The field is then
		// cleared, so a failed connect leaves no stale session behind.
		if (CDadosCarregados.ftpConnection != null) {
			try {
				CDadosCarregados.ftpConnection.r();
			} catch (Exception ex) {
				
			}
			try {
				CDadosCarregados.ftpConnection.b();
			} catch (Exception ex) {
				
			}
			CDadosCarregados.ftpConnection = null;
		}

		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aServer = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		int anInt = CUtil.StringToInt(this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)));
		String user = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		// The password token is decrypted with lastHost as the key before it is evaluated against
		// the item's variables.
		String pwd = this.evaluateText(CUtil.decryptText(tok.GetNextToken(), CDadosCarregados.lastHost, true), this.getItemVars(aItem));
		boolean useSSL = this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)).equals("1");
		boolean skipAuth = this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)).equals("1");
		
		// A port that evaluates to 0 defaults to 25, the standard SMTP port.
		if (anInt == 0) {
			anInt = 25;
		}
		
		org.apache.a.b.d.c_2 smtp = null;

		if (!useSSL) {
			
			try {
				if (user.equals("") && pwd.equals("")) {
					smtp = new org.apache.a.b.d.c_2();
				} else {
					smtp = new org.apache.a.b.d.a_2();
				}
			
				smtp.d(10000);				
				smtp.a(aServer, anInt);

				if (!org.apache.a.b.d.f.a(smtp.j())) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.l(), "1.1686", aItem.code);
					smtp.b();
					return;
				}
				if (user.equals("") && pwd.equals("")) {
					if (!smtp.f("localhost")) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.l(), "1.1687", aItem.code);
						smtp.b();
						return;
					}
				} else {
					// A reply other than 250, the SMTP success code, is treated as a failed hello.
					if (((org.apache.a.b.d.a_2)smtp).a("localhost") != 250) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.l(), "1.1919", aItem.code);
						smtp.b();
						return;
					}
					if (!((org.apache.a.b.d.a_2)smtp).a(org.apache.a.b.d.a_2.a_3.LOGIN, user, pwd)) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nLogin error.\r\n"+smtp.l(), "1.1920", aItem.code);
						smtp.b();
						return;
					}
				}
			} catch (Exception ex1) {
				// Every exception path calls b() on any client already created, ignoring its
				// exceptions, the same cleanup the checked failures perform.
				if (smtp != null) {
					try {
						smtp.b();
					} catch (Exception ex2) {
						
					}
				}
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1688", aItem.code);
				return;
			}

		} else {

			// SSL without credentials uses g; here skipAuth adds the u() step after the hello, and
			// no login follows.
			if (user.equals("") && pwd.equals("")) {
				smtp = new org.apache.a.b.d.g();
				try {
					smtp.d(10000);				
					smtp.a(aServer, anInt);

					if (!org.apache.a.b.d.f.a(smtp.j())) {
						smtp.b();
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.l(), "1.1682", aItem.code);
						return;
					}
					if (!smtp.f("localhost")) {
						smtp.b();
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.l(), "1.1683", aItem.code);
						return;
					}
					if (skipAuth) {
						if (!((org.apache.a.b.d.g)smtp).u()) {
							smtp.b();
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError in TLS.\r\n"+smtp.l(), "1.1684", aItem.code);
							return;
						}
					}
				} catch (Exception ex1) {
					if (smtp != null) {
						try {
							smtp.b();
						} catch (Exception ex2) {

						}
					}
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1685", aItem.code);
					return;
				}
			} else {
				try {
					// With credentials, skipAuth picks the no-argument a_2 constructor, and
					// otherwise the ("TLS", true) form; construction errors are reported before
					// any connect attempt.
					if (skipAuth) {
						smtp = new org.apache.a.b.d.a_2();
					} else {
						smtp = new org.apache.a.b.d.a_2("TLS", true);
					}
				} catch (Exception ex1) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1677", aItem.code);
					return;
				}
				try{
					((org.apache.a.b.d.a_2)smtp).b(15000);
					((org.apache.a.b.d.a_2)smtp).d(15000);
					((org.apache.a.b.d.a_2)smtp).a(aServer, anInt);

					if (!org.apache.a.b.d.f.a(smtp.j())) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.l(), "1.1678", aItem.code);
						smtp.b();
						return;
					}

					if (((org.apache.a.b.d.a_2)smtp).a("localhost") != 250) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.l(), "1.1679", aItem.code);
						smtp.b();
						return;
					}

					if (skipAuth) {
						if (!((org.apache.a.b.d.a_2)smtp).u()) {
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError in TLS.\r\n"+smtp.l(), "1.1681", aItem.code);
							smtp.b();
							return;
						}
						// After u() succeeds the hello is sent again, and the LOGIN below runs on
						// both paths.
						if (((org.apache.a.b.d.a_2)smtp).a("localhost") != 250) {
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.l(), "1.1923", aItem.code);
							smtp.b();
							return;
						}
					}
					
					if (!((org.apache.a.b.d.a_2)smtp).a(org.apache.a.b.d.a_2.a_3.LOGIN, user, pwd)) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nLogin error.\r\n"+smtp.l(), "1.1680", aItem.code);
						smtp.b();
						return;
					}
				} catch (Exception ex1) {
					if (smtp != null) {
						try {
							smtp.b();
						} catch (Exception ex2) {
						}
					}
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.535", aItem.code);
					return;
				}
			}
		}

		// Reached only when every step succeeded, so ftpConnection only ever holds a session that
		// passed all checks; on any failure it stays null from the reset above.
		CDadosCarregados.ftpConnection = smtp;
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));

	}

}
