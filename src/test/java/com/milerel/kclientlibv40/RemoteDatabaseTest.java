/*
 * Checks that a table whose database profile points at a remote server runs its SQL on that
 * server's SQLite file. Setup builds a project database from the schema alone, fills the static
 * CDadosCarregados state that DatabaseConnection reads, creates Stock.db with one ART row, and
 * builds a PcServer over that folder. Each test then writes the profile rows with a port obtained
 * from the server and loads a DatabaseConnection by table name. The profile rows must exist before
 * loadConfigByTable, and close() undoes the shared static state after every test.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.JDBC;

import com.milerel.pcserver.PcServer;

/**
 * A remote database profile (MFODB row with ODBNUM > 0): its SQL goes through ConnectionPool and
 * ServerConnection to the PC server at the MFSYN row ODBNUM, here the stand-in on loopback with
 * the data source Stock.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDatabaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SqliteDatabase project;
    private PcServer server;
    private File stock;

    @Before
    public void makeProjectAndServer() throws Exception {
        // no main screen: an earlier test's activity would answer the device id
        CDadosCarregados.m_androidMainActivity = null;
        // The project file gets the schema only; the rows that route ART to the server are added
        // per test by profile().
        File kpr = new File(tmp.getRoot(), "P.KPR");
        SampleProject.runSql(kpr, SampleProject.SCHEMA);
        project = new SqliteDatabase();
        assertTrue(project.openDatabase(kpr.getPath(), "", 1000, false, false));
        // These fields are static and shared across tests, so each one is set again here rather
        // than trusting what an earlier test left.
        CDadosCarregados.mainDb = project;
        CDadosCarregados.tableNames = "";
        CDadosCarregados.terminalNumber = "1";
        CDadosCarregados.terminalId = "TERMINAL_1";
        // A new pool for every test; close() releases its connections.
        CDadosCarregados.kConfigSettings = new ConnectionPool();
        File folder = tmp.newFolder("server");
        stock = new File(folder, "Stock.db");
        // The file name matches the data source Stock that profile() writes into MFODB.
        try (Connection db = JDBC.createConnection("jdbc:sqlite:" + stock.getPath(), new Properties())) {
            db.createStatement().execute("Create Table ART (ARTCOD NVARCHAR(10), ARTQTD INT)");
            db.createStatement().execute("Insert Into ART Values ('A1', 5)");
        }
        // Built here but not listening until start(0) is called in a test.
        server = new PcServer(folder, "");
    }

    @After
    public void close() {
        server.stop();
        CDadosCarregados.kConfigSettings.releaseAll();
        CDadosCarregados.mainDb = null;
        project.close();
    }

    /** Table ART of profile 1: ODBC data source Stock through the server at 127.0.0.1:port. */
    private void profile(int port) {
        SqliteResultSet q = new SqliteResultSet(project);
        // Table ART points to profile 1 (TABIDP); that profile's ODBNUM 1 selects the MFSYN row
        // with SYNNUM 1, which holds the host and port.
        assertTrue(q.lastError, q.executeSql("Insert Into MFTAB (TABIDO, TABTAB, TABIDP) Values (1, 'ART', 1)"));
        assertTrue(q.lastError, q.executeSql("Insert Into MFODB (ODBIDP, ODBTYP, ODBODB, ODBNUM) Values (1, 1, 'Stock', 1)"));
        assertTrue(q.lastError, q.executeSql("Insert Into MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNMPW, SYNENC) "
                + "Values (1, 3, " + port + ", 5, 0, 0, '127.0.0.1', '', 0)"));
        q.freeResults();
    }

    @Test
    public void selectAndInsertRunOnTheServersDatabase() throws Exception {
        // Port 0 lets the system pick a free port; start returns it, and profile() writes it into
        // MFSYN.
        profile(server.start(0));
        DatabaseConnection db = new DatabaseConnection();
        assertTrue(db.errorMessage, db.loadConfigByTable("", "", "ART", true));
        assertTrue(db.errorMessage, db.execute("Insert Into ART (ARTCOD, ARTQTD) Values ('B2', 7)"));
        assertTrue(db.errorMessage, db.execute("Select ARTCOD, ARTQTD From ART Order By ARTCOD"));
        // Two rows: A1 seeded in setup and B2 inserted just above.
        assertEquals(2, db.getRowCount());
        StringBuilder rows = new StringBuilder();
        for (boolean row = db.moveFirst(); row; row = db.moveNext())
            rows.append(db.getColumn(0)).append('=').append(db.getColumn(1)).append(';');
        assertEquals("A1=5;B2=7;", rows.toString());
        db.close();
        // Reading Stock.db directly shows the insert reached the server's file.
        try (Connection check = JDBC.createConnection("jdbc:sqlite:" + stock.getPath(), new Properties());
                ResultSet rs = check.createStatement().executeQuery("Select ARTQTD From ART Where ARTCOD = 'B2'")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }

    @Test
    public void serverDownIsAConnectionError() throws Exception {
        // Starting and then stopping yields a port that nothing listens on.
        int port = server.start(0);
        server.stop();
        profile(port);
        DatabaseConnection db = new DatabaseConnection();
        assertFalse(db.loadConfigByTable("", "", "ART", true));
        // A failed connection fails the load with code -201 and a message that starts with a fixed
        // line ending in CRLF.
        assertEquals(-201, db.errorCode);
        assertTrue(db.errorMessage, db.errorMessage.startsWith("Error connecting to remote database!\r\n"));
    }
}
