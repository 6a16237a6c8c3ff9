package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.JDBC;

import com.milerel.pcserver.PcServer;

/**
 * The PC server stand-in answers the framed requests as SyncConnection and ServerConnection send them
 * (their classes are not in the build yet): a synchronisation up and down, SQL on a data source.
 */
@RunWith(RobolectricTestRunner.class)
public class PcServerFramingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcServer server;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    @After
    public void stop() throws IOException {
        if (socket != null)
            socket.close();
        server.stop();
    }

    private void connect(File folder) throws IOException {
        server = new PcServer(folder, "");
        socket = new Socket("127.0.0.1", server.start(0));
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        // the identification as SyncConnection.connect sends it, an empty master password masked by 6 digits
        send("01", "\b2\bKC40\b1\b20260101\bTERMINAL_1\b123456\b2\b30\b0\b");
        assertEquals("02 OK", receive());
    }

    private void send(String code, byte[] data) throws IOException {
        out.write(0x16);
        out.write((code + String.format("%04d", data.length)).getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(0x17);
    }

    private void send(String code, String text) throws IOException {
        send(code, text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] data;

    /** The next packet as "code text" (payloads below 10000 bytes). */
    private String receive() throws IOException {
        assertEquals(0x16, in.read());
        byte[] head = new byte[6];
        in.readFully(head);
        data = new byte[Integer.parseInt(new String(head, 2, 4, StandardCharsets.ISO_8859_1))];
        in.readFully(data);
        assertEquals(0x17, in.read());
        return new String(head, 0, 2, StandardCharsets.ISO_8859_1) + " " + new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void synchronisationUploadsToPcAndDownloadsToPda() throws Exception {
        File folder = tmp.newFolder("server");
        byte[] project = new byte[5000];
        for (int i = 0; i < project.length; i++)
            project[i] = (byte) (i * 7 % 251);
        new File(folder, "ToPDA").mkdirs();
        Files.write(new File(folder, "ToPDA/P.KZP").toPath(), project);
        connect(folder);

        // up: a .KDF LZMA-compressed by the program's codec, sent as SyncConnection.uploadFileData does
        File kdf = tmp.newFile("P.KDF"), lzm = tmp.newFile("P.KDF.LZM");
        Files.write(kdf.toPath(), "\u0002A\bT\b1\u0003\r\n".getBytes(StandardCharsets.UTF_8));
        LzmaFileCodec.compressFile(kdf.getPath(), lzm.getPath(), 2);
        byte[] packed = Files.readAllBytes(lzm.toPath());
        send("03", "A" + String.format("%010d", packed.length) + "P.KDF.LZM");
        send("04", packed);
        send("05", "1");
        assertEquals("06 OK", receive());
        assertArrayEquals(Files.readAllBytes(kdf.toPath()), Files.readAllBytes(new File(folder, "ToPC/P.KDF").toPath()));

        // down: the server's file in 1000-byte packets, as SyncConnection.receiveFile takes it
        send("07", "0");
        String header = receive();
        assertEquals("03 R", header.substring(0, 4));
        assertEquals("P.KZP.LZM", header.substring(14));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int packets = 0;
        for (String packet = receive(); packet.startsWith("04"); packet = receive(), packets++)
            received.write(data);
        assertEquals(String.valueOf(packets), new String(data, StandardCharsets.UTF_8));
        File down = tmp.newFile("P.KZP.LZM"), unpacked = new File(tmp.getRoot(), "P.KZP");
        Files.write(down.toPath(), received.toByteArray());
        LzmaFileCodec.decompressFile(down.getPath(), unpacked.getPath());
        assertArrayEquals(project, Files.readAllBytes(unpacked.toPath()));
        send("06", "OK");
        assertEquals("07 ", receive());
        send("98", "");
        assertEquals("98 ", receive());
        assertEquals(0, new File(folder, "ToPDA").list().length);
    }

    @Test
    public void sqlRunsOnTheDataSourceDatabase() throws Exception {
        File folder = tmp.newFolder("server");
        try (Connection db = JDBC.createConnection("jdbc:sqlite:" + new File(folder, "Stock.db").getPath(), new Properties())) {
            db.createStatement().execute("Create Table ART (ARTCOD NVARCHAR(10), ARTQTD INT)");
            db.createStatement().execute("Insert Into ART Values ('A1', 5)");
        }
        connect(folder);
        // ServerConnection.sendOdbcConnection: ODBC (1), data source, database, user, password, flags
        send("19", "1\bNoSuchSource\b\bu\bp\b0\b0");
        assertEquals("12 NOTOKData source not found: NoSuchSource", receive());
        send("19", "1\bStock\b\bu\bp\b0\b0");
        assertEquals("12 OK", receive());
        send("13", "Insert Into ART Values ('B2', 7)");
        assertEquals("15 OK0", receive());
        assertEquals("17 ", receive());
        send("13", "Select ARTCOD, ARTQTD From ART Order By ARTCOD");
        assertEquals("15 OK2", receive());
        assertEquals("14 ARTCOD\u0005ARTQTD", receive());
        assertEquals("14 A1\u00055", receive());
        assertEquals("14 B2\u00057", receive());
        assertEquals("17 ", receive());
        send("13", "Select NOPE From ART");
        assertEquals("15 NOTOK", receive().substring(0, 8));
    }
}
