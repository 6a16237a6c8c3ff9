package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.milerel.pcserver.PcServer;
import pt.soldenix.SmartScan.R;

/**
 * The Sync dialog's Synchronize button with the PC server of Kalipso.KDB's MFSYN row 1 (the stand-in
 * on loopback): the terminal's ToPC files go up, the server's project comes down and is imported.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcServer server;
    private File serverFolder;
    /** The messages the dialog showed (each answered OK). */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void terminalAndServer() throws Exception {
        // no main screen: an earlier test's activity would answer the device id
        CDadosCarregados.m_androidMainActivity = null;
        CDadosCarregados.dataFolder = tmp.newFolder("data").getPath();
        CDadosCarregados.terminalId = "TERMINAL 1";
        assertTrue(CDadosCarregados.openTerminalDatabase());
        CDadosCarregados.fillLocalMessages();
        serverFolder = tmp.newFolder("server");
        server = new PcServer(serverFolder, "");
    }

    @After
    public void stop() {
        server.stop();
        CDadosCarregados.configDb.close();
        CDadosCarregados.configDb = null;
    }

    /** MFSYN row 1 as the dialog's Server button saves it: TCP (3), host, port, 5 s, no retries, no encryption. */
    private void serverSettings(int port) {
        SqliteResultSet q = new SqliteResultSet(CDadosCarregados.configDb);
        assertTrue(q.lastError, q.executeSql("Delete From MFSYN Where SYNNUM=1"));
        assertTrue(q.lastError, q.executeSql("Insert Into MFSYN(SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNSRV, SYNMPW, SYNENC, SYNACL) "
                + "Values(1, 3, " + port + ", 5, 0, '127.0.0.1', '', 0, '0')"));
        q.freeResults();
    }

    /** Opens the dialog as KClientDlg's Synchronize button does, presses Synchronize and waits for the end. */
    private CSincronizarDlg synchronize() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CSincronizarDlg.class);
        intent.putExtra("m_importAuto", 0);
        intent.putExtra("m_importDataAuto", false);
        intent.putExtra("m_createDataBase", true);
        CSincronizarDlg dialog = Robolectric.buildActivity(CSincronizarDlg.class, intent).setup().get();
        dialog.findViewById(R.id.CSincronizarDlg_ButtonSync).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (!dialog.logLines.contains("Synchronization finished!")) {
            assertTrue("timed out: " + dialog.logLines, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
            if (box != null && box.isShowing()) {
                messages.add(shadowOf(box).getMessage().toString());
                box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void synchronizeUploadsToPcAndImportsTheServersProject() throws Exception {
        serverSettings(server.start(0));
        new File(serverFolder, "ToPDA").mkdirs();
        SampleProject.buildKzp("SAMPLE", new File(serverFolder, "ToPDA/SAMPLE.KZP"));
        byte[] changes = "\u0002A\bITEMS\b1\u0003\r\n".getBytes(StandardCharsets.UTF_8);
        File toPc = new File(CDadosCarregados.dataFolder, "ToPC/SAMPLE.KDF");
        Files.write(toPc.toPath(), changes);

        CSincronizarDlg dialog = synchronize();

        assertEquals("[]", messages.toString());
        assertFalse(dialog.logLines.toString(), dialog.hadError);
        assertArrayEquals(changes, Files.readAllBytes(new File(serverFolder, "ToPC/SAMPLE.KDF").toPath()));
        assertFalse(toPc.exists());
        assertTrue(new File(serverFolder, "ToPC/project.sinc").exists());
        assertTrue(dialog.logLines.contains("Project SAMPLE created!"));
        assertTrue(new File(CDadosCarregados.dataFolder, "SAMPLE/SAMPLE.KPR").exists());
        assertTrue(new File(CDadosCarregados.dataFolder, "SAMPLE/SAMPLE.KDB").exists());
    }

    @Test
    public void serverDownShowsTheSynchronizationError() throws Exception {
        int port = server.start(0);
        server.stop();
        serverSettings(port);

        synchronize();

        assertEquals("[Error synchronizing with server!]", messages.toString());
        // nothing went: the file for the PC waits for the next synchronisation
        assertTrue(new File(CDadosCarregados.dataFolder, "ToPC/project.sinc").exists());
    }
}
