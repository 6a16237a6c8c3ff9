/*
 * Shows and edits the connection settings kept in row 1 of the MFSYN table, plus the terminal code
 * kept in MFTER, in the configuration database. onCreate wires the two buttons and fills the
 * fields through loadServerSettings, using defaults when no row exists. Save calls
 * saveServerSettings, which replaces both rows, commits, and then opens a new exclusive
 * transaction. The activity closes only when every step succeeds.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import pt.soldenix.SmartScan.R;

public class CSincronizarServerDlg extends Activity {

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.csincronizarserverdlg);
		findViewById(R.id.CSincronizarServerDlg_ButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        setResult(RESULT_CANCELED);
		        finish();
			}
		});
		findViewById(R.id.CSincronizarServerDlg_ButtonSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // A failed save leaves the dialog open; its error message has already been shown.
		        if (saveServerSettings(1)) {
			        setResult(RESULT_FIRST_USER);
				    finish();
		        }
			}
		});
		loadServerSettings(1);
	}
	
	void loadServerSettings(int settingsNumber) {
		((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setHint("MISCommunicator Address");
		((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setHint("MISCommunicator Port");
		// The column order fixes the indexes read below, counted from zero: 1 is SYNPRT, 7 is
		// SYNTMO, 8 is SYNTNT, 13 is SYNSRV, 17 is SYNMPW and 19 is SYNENC.
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT, SYNNOM, SYNSRV, " +
			         "SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC From MFSYN Where SYNNUM=" + CUtil.intToString(settingsNumber);
		SqliteResultSet rs = new SqliteResultSet(CDadosCarregados.configDb);
		if (!rs.executeSql(sql)) {
			CUtil.showSimpleMessage("Error reading table MFSYN!\r\n" + rs.lastError, this);
			rs.freeResults();
			return;
		}
		rs.moveFirst();
		// With no stored row the fields get defaults: empty server, port 9000, timeout 10, tries
		// 3, empty password, encryption off.
		if (rs.isAtEnd()) {
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setText("");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setText("9000");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).setText("10");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).setText("3");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).setText("");
			((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).setChecked(false);
		} else {
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setText(rs.getString(13));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setText(rs.getString(1));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).setText(rs.getString(7));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).setText(rs.getString(8));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).setText(CUtil.decryptText(rs.getString(17), CDadosCarregados.lastHost, true));
			((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).setChecked((CUtil.StringToInt(rs.getString(19)) == 1));
		}
		// The same result set is reused for the terminal code. When MFTER has no 'COD' row, the
		// terminal shows "1".
		if (!rs.executeSql("Select TERVAL From MFTER Where TERPAR='COD'")) {
			CUtil.showSimpleMessage("Error reading table MFTER!\r\n" + rs.lastError, this);
			rs.freeResults();
			return;
		}
		rs.moveFirst();
		if (rs.isAtEnd())
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).setText("1");
		else
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).setText(rs.getString(0));
		rs.freeResults();
	}
	
	boolean saveServerSettings(int settingsNumber) {
		// The password is stored encrypted with CDadosCarregados.lastHost as the key, the same key
		// loadServerSettings uses to decrypt it.
		String	server = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).getText()),
		        port = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).getText()),
				timeout = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).getText()),
				tries = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).getText()),
				password = CUtil.encryptText(String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).getText()), CDadosCarregados.lastHost, true),
				encrypt = (((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).isChecked() ? "1" : "0");
		// Port, timeout and tries go into the SQL without quotes, so an empty field becomes "0" to
		// keep the statement valid.
		if (port.equals(""))
			port = "0";
		if (timeout.equals(""))
			timeout = "0";
		if (tries.equals(""))
			tries = "0";
		SqliteResultSet rs = new SqliteResultSet(CDadosCarregados.configDb);
		// The old row is deleted and a new one inserted, so the settings are replaced rather than
		// merged. Columns not in the insert do not keep their earlier values.
		if (!rs.executeSql("Delete From MFSYN Where SYNNUM=" + CUtil.intToString(settingsNumber))) {
			CUtil.showSimpleMessage("Error updating table MFSYN!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		// quotes inside text values are doubled for the SQL literal
		if (!rs.executeSql("Insert Into MFSYN(SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNSRV, SYNMPW, SYNENC, SYNACL) " +
				           "Values(" +  CUtil.intToString(settingsNumber) + ", 3, " + port + ", " + timeout + ", " + tries + ", '" +
				           server.replace("'", "''") + "', '" + password.replace("'", "''") + "', " + (encrypt == "0" ? "0" : "1") + ", '" + encrypt + "')")) {
			CUtil.showSimpleMessage("Error updating table MFSYN!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		if (!rs.executeSql("Delete From MFTER Where TERPAR='COD'")) {
			CUtil.showSimpleMessage("Error updating table MFTER!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		// The terminal text has its quotes doubled, the same way the server and password are
		// handled.
		if (!rs.executeSql("Insert Or Replace Into MFTER(TERPAR, TERVAL) Values('COD', '" + String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).getText()).replace("'", "''") + "')")) {
			CUtil.showSimpleMessage("Error updating table MFTER!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		// The writes above become permanent only here. If any earlier step fails, the method
		// returns before this commit.
		if (!rs.commitTransaction()) {
			CUtil.showSimpleMessage("Error updating table MFSYN!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		// The shared terminal number changes only after the commit succeeds.
		CDadosCarregados.terminalNumber = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).getText());
		// A new exclusive transaction is opened once the commit is done.
		if (!rs.beginExclusiveTransaction()) {
			CUtil.showSimpleMessage("Error updating table MFSYN!\r\n" + rs.lastError, this);
			rs.freeResults();
			return false;
		}
		rs.freeResults();
		return true;
	}
}
