package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local SQLite databases: the terminal database, a project's tables, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ArrayList<SqliteDatabase> opened = new ArrayList<>();

    @After
    public void closeDatabases() {
        for (SqliteDatabase db : opened)
            db.close();
        CDadosCarregados.mainDb = CDadosCarregados.remoteDb = CDadosCarregados.configDb = null;
    }

    /** Opens a database as KClientDlg opens a project's: the .KPR with the project key in integrity mode. */
    private SqliteDatabase open(String name, boolean project) {
        SqliteDatabase db = new SqliteDatabase();
        assertTrue(db.openDatabase(new File(tmp.getRoot(), name).getPath(), "", 1000, project, project));
        opened.add(db);
        return db;
    }

    private static void exec(SqliteDatabase db, String... statements) {
        SqliteResultSet q = new SqliteResultSet(db);
        for (String sql : statements)
            assertTrue(q.lastError, q.executeSql(sql));
        q.freeResults();
    }

    private static String value(SqliteDatabase db, String sql, int column) {
        SqliteResultSet q = new SqliteResultSet(db);
        assertTrue(q.lastError, q.executeSql(sql));
        q.moveFirst();
        String value = q.getString(column);
        q.freeResults();
        return value;
    }

    @Test
    public void terminalDatabaseIsCreatedInTheFilesFolder() {
        CDadosCarregados.dataFolder = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        assertTrue(CDadosCarregados.openTerminalDatabase());
        opened.add(CDadosCarregados.configDb);
        assertTrue(new File(CDadosCarregados.dataFolder, "Kalipso.KDB").isFile());
        assertTrue(new File(CDadosCarregados.dataFolder, "ToPDA").isDirectory());
        assertEquals("1", CDadosCarregados.terminalNumber);
        assertEquals("0", value(CDadosCarregados.configDb, "Select Count(*) From MFSYN", 0));
    }

    @Test
    public void queryWithParametersReadsTheMatchingRows() {
        SqliteDatabase project = open("P.KPR", true);
        exec(project, "Create Table MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))");
        SqliteResultSet q = new SqliteResultSet(project);
        for (String[] row : new String[][] { { "KVERSION", "4.0.2" }, { "DEF_LANG", "1" }, { "KB_BTN_OK", null } })
            assertTrue(q.lastError, q.executeSql("Insert Into MFTER (TERPAR, TERVAL) Values (?, ?)", row));
        assertTrue(q.lastError, q.executeSql("Select TERPAR, TERVAL From MFTER Where TERPAR In (?, ?) Order By TERPAR", new String[] { "KB_BTN_OK", "KVERSION" }));
        ArrayList<String> rows = new ArrayList<>();
        for (q.moveFirst(); !q.isAtEnd(); q.moveNext())
            rows.add(q.getString(0) + "=" + q.getString(1));
        q.freeResults();
        assertEquals(Arrays.asList("KB_BTN_OK=", "KVERSION=4.0.2"), rows);
    }

    @Test
    public void tableProfileQueryReadsTheMatchingRows() {
        CDadosCarregados.tableNames = "";
        CDadosCarregados.mainDb = open("P.KPR", true);
        exec(CDadosCarregados.mainDb,
            "Create Table MFTAB (TABIDO INT, TABTAB NTEXT, TABIDP INT)",
            "Create Table MFODB (ODBIDP INT, ODBTYP INT, ODBODB NTEXT, ODBDBN NTEXT, ODBOUS NTEXT, ODBOPW NTEXT, ODBOLP INT, ODBPRT INT, "
                + "ODBCST NTEXT, ODBNUM INT, ODBLTM INT, ODBRTM INT, ODBUAQ INT, ODBNLO INT, ODBPRF NTEXT, ODBPTH NTEXT, ODBNOM NTEXT)",
            "Insert Into MFTAB Values (1, 'CLIENTS', 1)",
            "Insert Into MFODB Values (1, 1, '', '', '', '', 0, 0, '', 0, 0, 0, 1, 0, '', '', 'Local')");
        CDadosCarregados.remoteDb = open("P.KDB", false);
        exec(CDadosCarregados.remoteDb,
            "Create Table CLIENTS (CLICOD INT, CLINOM NVARCHAR(40), CLICTY NVARCHAR(40), M_SYN NVARCHAR(1), Primary Key(CLICOD))",
            "Insert Into CLIENTS Values (1, 'Ana', 'Porto', 'N')",
            "Insert Into CLIENTS Values (2, 'Rui', 'Lisboa', 'N')",
            "Insert Into CLIENTS Values (3, 'Eva', 'Porto', 'N')");

        DatabaseConnection db = new DatabaseConnection();
        assertTrue(db.errorMessage, db.loadConfigByTable("", "", "CLIENTS", true));
        assertTrue(db.local && db.useAuthQuery);
        assertTrue(db.errorMessage, db.execute("Select CLICOD, CLINOM From " + db.schemaPrefix + "\"CLIENTS\" Where CLICTY = 'Porto' Order By CLINOM"));
        ArrayList<String> rows = new ArrayList<>();
        for (db.moveFirst(); !db.isEof(); db.moveNext())
            rows.add(db.getColumn(0) + " " + db.getColumn(1));
        db.close();
        assertEquals(Arrays.asList("1 Ana", "3 Eva"), rows);
    }

    @Test
    public void backupAndRestoreRoundTrip() {
        String backup = new File(tmp.getRoot(), "P.BAK").getPath();
        SqliteDatabase data = open("P.KDB", false);
        exec(data, "Create Table T (A INT)", "Insert Into T Values (1)", "Insert Into T Values (2)");
        assertTrue(data.backupDatabase("", backup, true, false, false, ""));
        exec(data, "Delete From T");
        assertTrue(data.backupDatabase("", backup, false, true, false, ""));
        assertEquals("3", value(data, "Select Sum(A) From T", 0));
    }

    @Test
    public void failingQueryGivesTheSqliteErrorToTheCaller() {
        CDadosCarregados.remoteDb = open("P.KDB", false);
        DatabaseConnection db = new DatabaseConnection();
        assertTrue(db.loadConfigByTable("", "", "", true));
        assertFalse(db.execute("Select A From MISSING"));
        assertEquals(-103, db.errorCode);
        assertTrue(db.errorMessage, db.errorMessage.contains("no such table: MISSING"));
    }

    @Test
    public void secondStatementIsRefusedUnlessTheSemicolonIsQuoted() {
        SqliteDatabase data = open("P.KDB", false);
        exec(data, "Create Table T (A NTEXT)");
        SqliteResultSet q = new SqliteResultSet(data);
        assertFalse(q.executeSql("Insert Into T Values ('x'); Drop Table T"));
        assertEquals("Unauthorized SQL Injection detected!", q.lastError);
        assertTrue(q.lastError, q.executeSql("Insert Into T Values ('a;b')"));
        assertEquals("a;b", value(data, "Select A From T", 0));
    }

    @Test
    public void fieldFunctionsSetAndReadOneFieldOfAText() {
        SqliteDatabase data = open("P.KPR", false);
        exec(data, "Create Table MFPRT (PRTNUM INT, PRTACL NTEXT)", "Insert Into MFPRT Values (1, 'a' || char(2) || 'b')",
            "Update MFPRT Set PRTACL=SetString(PRTACL,3,'x',2) Where PRTNUM = 1");
        assertEquals("a\u0002b\u0002\u0002x", value(data, "Select PRTACL From MFPRT", 0));
        assertEquals("b", value(data, "Select ExtractString(PRTACL,1,2) From MFPRT", 0));
        assertEquals("", value(data, "Select ExtractString(PRTACL,7,'" + '\u0002' + "') From MFPRT", 0));
    }
}
