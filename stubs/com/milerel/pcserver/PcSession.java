// Stand-in for the PC server's handling of one terminal connection: the framed requests of the program's
// ServerConnection and SyncConnection (0x16, 2-digit code, length in 4 digits or 0x05 + 9 digits, data,
// 0x17), each answered with the reply code those classes wait for, after doing the work on the server's
// folder (see PcServer): files up and down LZMA-compressed in the .lzma "alone" layout of the program's
// LzmaFileCodec, SQL on the data source's SQLite file, print jobs and application requests recorded.
// Plain sessions only: the encrypted mode (SYNENC=1) is refused at identification.
package com.milerel.pcserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.sqlite.JDBC;

class PcSession {
	private static final char SEP = '\b';
	private static final int CHUNK = 1000;
	private final PcServer server;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private String code;
	private byte[] data;
	private String terminal = "?";
	private Connection db;
	private String dbName;
	// the file upload under way ("03", "35", "22" then "04" packets up to "05")
	private String uploadCode;
	private String uploadHeader;
	private ByteArrayOutputStream uploadData;
	private int uploadPackets;
	private PrintJob job;

	PcSession(PcServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		InputStream i = null;
		OutputStream o = null;
		try {
			socket.setSoTimeout(600000);
			i = new BufferedInputStream(socket.getInputStream());
			o = socket.getOutputStream();
		} catch (IOException e) {
		}
		in = i;
		out = o;
	}

	void run() {
		try {
			while (in != null && readPacket()) {
				if (!handle())
					break;
			}
		} catch (IOException e) {
			server.log(terminal + ": connection lost: " + e.getMessage());
		} finally {
			closeDatabase();
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers one request; false ends the session. */
	private boolean handle() throws IOException {
		String text = text();
		switch (code) {
		case "01":
			identify(text);
			break;
		case "97":
			server.log(terminal + ": client error: " + text);
			uploadCode = null;
			uploadData = null;
			if (job != null)
				job.imageHeader = null;
			break;
		case "03":
		case "35":
		case "22":
			uploadCode = code;
			uploadHeader = text;
			uploadData = new ByteArrayOutputStream();
			uploadPackets = 0;
			break;
		case "04":
			if (uploadData != null) {
				uploadData.write(data);
				uploadPackets++;
			}
			break;
		case "05":
			finishUpload(parseInt(text));
			break;
		case "07":
			server.log(terminal + ": files sent (last sync " + text + "), sending ToPDA");
			sendPendingFiles();
			break;
		case "98":
			send("98", "");
			break;
		case "36":
			download(text);
			break;
		case "38":
			listFiles(text);
			break;
		case "30":
			if (text.equals("PING"))
				send("31", "PING REPLY");
			else if (text.equals("GET SERVER INFO"))
				send("31", "PC server stand-in" + SEP + "0" + SEP + "1.0" + SEP + server.folder.getAbsolutePath());
			else
				send("37", "Unknown request: " + text);
			break;
		case "32":
			send("33", PcServer.now("yyyyMMddHHmmss"));
			break;
		case "19":
			openDatabase(text);
			break;
		case "13":
			executeSql(text);
			break;
		case "16":
			closeDatabase();
			break;
		case "90":
			return false;
		case "20":
			startApplication(text);
			break;
		case "24":
			endApplication(text);
			break;
		case "26":
			listApplications(text);
			break;
		case "28":
			server.record("Commands.txt", terminal + " " + text.replace(SEP, '|'));
			send("29", "OK");
			break;
		case "62":
			print(text);
			break;
		case "60":
			send("61", "NOTOK Remote record requests are not supported by this server!");
			break;
		case "51":
			send("52", "NOTOK-1" + SEP + "HTTP requests through the server are not supported by this server!");
			break;
		case "53":
			break;
		case "54":
			send("52", "NOTOK-1" + SEP + "HTTP requests through the server are not supported by this server!");
			break;
		default:
			server.log(terminal + ": unknown request " + code);
			send("37", "Unknown request " + code + "!");
		}
		return true;
	}

	// ---- identification ----------------------------------------------------------------------

	/**
	 * "01": \b2\b product/edition \b terminal number \b ... \b terminal id \b masked master password \b2\b
	 * timeout \b retries \b ...; with "3" in place of the first "2" the rest is encrypted.
	 */
	private void identify(String text) throws IOException {
		String[] fields = text.split(String.valueOf(SEP), -1);
		if (fields.length > 1 && fields[1].equals("3")) {
			server.log("Encrypted identification refused");
			send("02", "NOTOKEncrypted sessions are not supported by this server!");
			return;
		}
		if (fields.length < 7) {
			send("02", "NOTOKInvalid identification!");
			return;
		}
		terminal = fields[5] + " (" + fields[2] + " " + fields[3] + ")";
		if (server.masterPassword != null && !keyMatches(fields[6], server.masterPassword)) {
			server.log(terminal + ": wrong master password");
			send("02", "NOTOKInvalid master password!");
			return;
		}
		server.log(terminal + ": identified");
		send("02", "OK");
	}

	/** The key is six digits followed by each password char times the digit char at its place (mod 6). */
	static boolean keyMatches(String key, String password) {
		if (key.length() < 6)
			return false;
		StringBuilder expected = new StringBuilder(key.substring(0, 6));
		for (int i = 0; i < password.length(); i++)
			expected.append(password.charAt(i) * key.charAt(i % 6));
		return expected.toString().equals(key);
	}

	// ---- files ----------------------------------------------------------------------------------

	private void finishUpload(int packets) throws IOException {
		if (uploadCode == null) {
			if (job != null && job.imageHeader != null) {
				finishImage(packets);
				return;
			}
			send("37", "No file transfer under way!");
			return;
		}
		String upload = uploadCode;
		String header = uploadHeader;
		byte[] packed = uploadData.toByteArray();
		boolean complete = packets == uploadPackets;
		uploadCode = null;
		uploadData = null;
		if (!complete) {
			send("37", "Did not receive correct number of data packets!");
			return;
		}
		byte[] content;
		try {
			content = decompress(packed);
		} catch (IOException e) {
			send("37", "Error uncompressing file! " + e.getMessage());
			return;
		}
		if (upload.equals("22")) {
			// <packets 10><size 10><command>: a file for a remote function
			String command = header.length() > 20 ? header.substring(20) : "";
			File file;
			synchronized (server) {
				file = new File(server.folder, "Functions/" + PcServer.now("yyyyMMddHHmmss") + "-" + (++server.lastJob) + ".dat");
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
			send("06", "OK");
			server.record("Functions.txt", terminal + " " + command + " " + file.getName());
			send("23", "1");
			return;
		}
		// <A|R|C><size 10><name>.LZM into ToPC ("03"), <R|A|C><size 10><target>.ZIP into the folder ("35")
		String action = header.substring(0, Math.min(1, header.length()));
		String name = header.length() > 11 ? header.substring(11) : "";
		String suffix = upload.equals("03") ? ".LZM" : ".ZIP";
		if (name.toUpperCase().endsWith(suffix))
			name = name.substring(0, name.length() - 4);
		File target = server.resolve(upload.equals("03") ? new File(server.folder, "ToPC") : server.folder, name);
		if (target == null) {
			send("37", "Invalid file name: " + name);
			return;
		}
		try {
			target = store(target, content, action);
		} catch (IOException e) {
			send("37", "Error writing file " + name + "! " + e.getMessage());
			return;
		}
		server.log(terminal + ": received " + target.getPath() + " (" + action + ", " + content.length + " bytes)");
		send("06", "OK");
	}

	/** Writes content: R replaces, A appends (a UTF-16 mark at its start dropped), C picks a new name. */
	static File store(File target, byte[] content, String action) throws IOException {
		target.getParentFile().mkdirs();
		if (action.equals("A") && target.exists()) {
			int skip = content.length >= 2 && content[0] == (byte) 0xFF && content[1] == (byte) 0xFE ? 2 : 0;
			try (FileOutputStream out = new FileOutputStream(target, true)) {
				out.write(content, skip, content.length - skip);
			}
			return target;
		}
		if (action.equals("C")) {
			String name = target.getName();
			int dot = name.lastIndexOf('.');
			String base = dot < 0 ? name : name.substring(0, dot);
			String ext = dot < 0 ? "" : name.substring(dot);
			for (int n = 1; target.exists(); n++)
				target = new File(target.getParentFile(), base + "_" + n + ext);
		}
		Files.write(target.toPath(), content);
		return target;
	}

	/** After the terminal's "07": every file of ToPDA goes down, then "07"; a delivered file moves to Sent. */
	private void sendPendingFiles() throws IOException {
		File[] files = new File(server.folder, "ToPDA").listFiles(File::isFile);
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (File file : files) {
			if (!sendFile(file))
				return;
			File sent = new File(server.folder, "Sent");
			sent.mkdirs();
			Files.move(file.toPath(), new File(sent, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			server.log(terminal + ": sent " + file.getName());
		}
		send("07", "");
	}

	/**
	 * "03" R<size 10><name>.LZM, the LZMA data in "04" packets of 1000 bytes, "05" count; the terminal
	 * answers "06" OK or NOTOK\b<error> (then the file is sent again, three times at most).
	 */
	private boolean sendFile(File file) throws IOException {
		byte[] packed = compress(Files.readAllBytes(file.toPath()));
		for (int attempt = 0; attempt < 3; attempt++) {
			send("03", "R" + pad(packed.length, 10) + file.getName() + ".LZM");
			int packets = 0;
			for (int at = 0; at < packed.length; at += CHUNK, packets++)
				send("04", Arrays.copyOfRange(packed, at, Math.min(packed.length, at + CHUNK)));
			send("05", String.valueOf(packets));
			if (!readPacket())
				return false;
			String reply = text();
			if (code.equals("06") && reply.equals("OK"))
				return true;
			server.log(terminal + ": " + file.getName() + " not taken: " + code + " " + reply.replace(SEP, ' '));
			if (!code.equals("06"))
				return false;
		}
		return false;
	}

	/** "36" <N|D><name>: one file of the folder down; D deletes it once the terminal has it. */
	private void download(String text) throws IOException {
		String name = text.length() > 1 ? text.substring(1) : "";
		File file = server.resolve(server.folder, name);
		if (file == null || !file.isFile()) {
			send("37", "File not found: " + name);
			return;
		}
		if (sendFile(file)) {
			server.log(terminal + ": downloaded " + file.getPath());
			if (text.startsWith("D"))
				file.delete();
		}
	}

	/** "38" <N|S><pattern>: the names of the files matching the pattern ('*' between them); S also searches sub-folders. */
	private void listFiles(String text) throws IOException {
		String pattern = (text.length() > 1 ? text.substring(1) : "").replace('\\', '/');
		int slash = pattern.lastIndexOf('/');
		File dir = slash <= 0 ? server.folder : server.resolve(server.folder, pattern.substring(0, slash));
		String mask = pattern.substring(slash + 1);
		if (dir == null) {
			send("37", "Invalid folder: " + pattern);
			return;
		}
		if (mask.equals("*.*") || mask.equals(""))
			mask = "*";
		StringBuilder regex = new StringBuilder();
		for (char c : mask.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		List<String> names = new ArrayList<>();
		collect(dir, "", Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE), text.startsWith("S"), names);
		send("39", String.join("*", names));
	}

	private static void collect(File dir, String prefix, Pattern mask, boolean deep, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile() && mask.matcher(file.getName()).matches())
				names.add(prefix + file.getName());
			else if (deep && file.isDirectory())
				collect(file, prefix + file.getName() + "\\", mask, true, names);
		}
	}

	// ---- SQL --------------------------------------------------------------------------------------

	/**
	 * "19" 1\b<dsn>\b<database>\b<user>\b<password>\b.. (ODBC) or 2\b<provider>\b<data source>\b<port>\b
	 * <database>\b<user>\b.. (OLEDB): the data source (ODBC) or database (OLEDB) names the file <name>.db.
	 */
	private void openDatabase(String text) throws IOException {
		String[] fields = text.split(String.valueOf(SEP), -1);
		String name = "";
		if (fields[0].equals("2") && fields.length > 4)
			name = fields[4].equals("") ? fields[2] : fields[4];
		else if (fields.length > 2)
			name = fields[1].equals("") ? fields[2] : fields[1];
		File file = name.equals("") || name.contains("/") || name.contains("\\") ? null : server.resolve(server.folder, name + ".db");
		if (file == null || !file.isFile()) {
			send("12", "NOTOKData source not found: " + name);
			return;
		}
		closeDatabase();
		try {
			db = JDBC.createConnection("jdbc:sqlite:" + file.getPath(), new Properties());
		} catch (SQLException e) {
			send("12", "NOTOK" + e.getMessage());
			return;
		}
		dbName = name;
		server.log(terminal + ": connected to " + file.getName());
		send("12", "OK");
	}

	/** "13" <sql>: "15" OK<rows> then "14" column names, "14" per row (fields split by 0x05), "17"; or "15" NOTOK<error>. */
	private void executeSql(String sql) throws IOException {
		if (db == null) {
			send("15", "NOTOKNo database connection!");
			return;
		}
		List<String> lines = new ArrayList<>();
		try (Statement statement = db.createStatement()) {
			if (statement.execute(sql)) {
				try (ResultSet rows = statement.getResultSet()) {
					ResultSetMetaData meta = rows.getMetaData();
					String[] values = new String[meta.getColumnCount()];
					for (int i = 0; i < values.length; i++)
						values[i] = meta.getColumnName(i + 1);
					lines.add(String.join("\u0005", values));
					while (rows.next()) {
						for (int i = 0; i < values.length; i++) {
							String value = rows.getString(i + 1);
							values[i] = value == null ? "" : value;
						}
						lines.add(String.join("\u0005", values));
					}
				}
			}
		} catch (SQLException e) {
			server.log(terminal + ": " + dbName + ": " + sql + " -> " + e.getMessage());
			send("15", "NOTOK" + e.getMessage());
			return;
		}
		server.log(terminal + ": " + dbName + ": " + sql);
		send("15", "OK" + Math.max(0, lines.size() - 1));
		for (String line : lines)
			send("14", line);
		send("17", "");
	}

	private void closeDatabase() {
		if (db != null) {
			try {
				db.close();
			} catch (SQLException e) {
			}
			db = null;
		}
	}

	// ---- applications ---------------------------------------------------------------------------

	/** "20" <wait 0|1><timeout 10><command line>: recorded; one not waited for stays running until "24". */
	private void startApplication(String text) throws IOException {
		boolean wait = text.startsWith("1");
		String command = text.length() > 11 ? text.substring(11).trim() : "";
		if (command.equals("")) {
			send("21", "0No application given!");
			return;
		}
		int id;
		synchronized (server) {
			id = ++server.lastInstance;
			if (!wait)
				server.applications.put(id, command);
		}
		server.record("Applications.txt", terminal + " start " + id + (wait ? " (waited for)" : "") + ": " + command);
		send("21", "1" + id);
	}

	/** "24" <instance>: ends a running application. */
	private void endApplication(String text) throws IOException {
		String command;
		synchronized (server) {
			command = server.applications.remove(parseInt(text.trim()));
		}
		if (command == null) {
			send("25", "0Application instance not found: " + text);
			return;
		}
		server.record("Applications.txt", terminal + " end " + text.trim() + ": " + command);
		send("25", "1");
	}

	/** "26" <filter>: the running applications whose command line holds the filter, one "id command" a line. */
	private void listApplications(String filter) throws IOException {
		StringBuilder list = new StringBuilder();
		synchronized (server) {
			for (Map.Entry<Integer, String> entry : server.applications.entrySet()) {
				if (entry.getValue().toLowerCase().contains(filter.trim().toLowerCase()))
					list.append(list.length() == 0 ? "" : "\r\n").append(entry.getKey()).append(' ').append(entry.getValue());
			}
		}
		send("27", "1" + list);
	}

	// ---- printing ---------------------------------------------------------------------------------

	/** "62" <sub>\b<arguments>: one drawing call on the print job, answered "63" OK[\b..] or x\b<error>. */
	private void print(String text) throws IOException {
		String[] fields = text.split(String.valueOf(SEP), -1);
		String sub = fields[0];
		if (sub.equals("0")) {
			job = null;
			return;
		}
		if (sub.equals("1")) {
			job = new PrintJob(server, fields.length > 1 ? fields[1] : "");
			send("63", "OK");
			return;
		}
		if (job == null) {
			send("63", "x" + SEP + "No print job started!");
			return;
		}
		switch (sub) {
		case "2":
			File file = job.finish();
			server.log(terminal + ": printed " + file.getName());
			job = null;
			send("63", "OK");
			break;
		case "3":
			send("63", "OK" + SEP + PrintJob.PAPER_WIDTH + SEP + PrintJob.DPI + SEP + 0 + SEP + 0);
			break;
		case "10":
		case "13":
			String measured = fields.length > 1 ? fields[1] : "";
			job.add((sub.equals("10") ? "height " : "width ") + measured);
			send("63", "OK" + SEP + (sub.equals("10") ? job.textHeight(measured) : job.textWidth(measured)));
			break;
		case "12":
			job.imageHeader = fields;
			uploadData = new ByteArrayOutputStream();
			uploadPackets = 0;
			break;
		default:
			String error = job.draw(fields);
			send("63", error == null ? "OK" : "x" + SEP + error);
		}
	}

	/** The image of "62" 12 has come in "04" packets; "05" count: saved beside the job, "06" then "63". */
	private void finishImage(int packets) throws IOException {
		String[] header = job.imageHeader;
		job.imageHeader = null;
		byte[] packed = uploadData.toByteArray();
		boolean complete = packets == uploadPackets;
		uploadData = null;
		byte[] image;
		try {
			if (!complete)
				throw new IOException("Did not receive correct number of data packets!");
			image = decompress(packed);
		} catch (IOException e) {
			send("37", e.getMessage());
			return;
		}
		send("06", "OK");
		String error = job.image(header, image);
		send("63", error == null ? "OK" : "x" + SEP + error);
	}

	// ---- framing ----------------------------------------------------------------------------------

	/** Reads the next packet into code and data, skipping keep-alives ("96"); false at the end of the stream. */
	private boolean readPacket() throws IOException {
		while (true) {
			int b;
			do {
				b = in.read();
				if (b < 0)
					return false;
			} while (b != 0x16);
			byte[] head = readBytes(3);
			code = new String(head, 0, 2, StandardCharsets.ISO_8859_1);
			String length;
			if (head[2] == 5)
				length = new String(readBytes(9), StandardCharsets.ISO_8859_1);
			else
				length = (char) head[2] + new String(readBytes(3), StandardCharsets.ISO_8859_1);
			data = readBytes(parseInt(length));
			do {
				b = in.read();
				if (b < 0)
					return false;
			} while (b != 0x17);
			if (!code.equals("96"))
				return true;
		}
	}

	private byte[] readBytes(int count) throws IOException {
		byte[] bytes = new byte[count];
		int at = 0;
		while (at < count) {
			int n = in.read(bytes, at, count - at);
			if (n < 0)
				throw new EOFException("Connection closed in a packet");
			at += n;
		}
		return bytes;
	}

	private String text() {
		return new String(data, StandardCharsets.UTF_8);
	}

	private void send(String code, String text) throws IOException {
		send(code, text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(String code, byte[] bytes) throws IOException {
		String length = bytes.length < 10000 ? pad(bytes.length, 4) : "\u0005" + pad(bytes.length, 9);
		ByteArrayOutputStream packet = new ByteArrayOutputStream(bytes.length + 14);
		packet.write(0x16);
		packet.write((code + length).getBytes(StandardCharsets.ISO_8859_1));
		packet.write(bytes);
		packet.write(0x17);
		out.write(packet.toByteArray());
		out.flush();
	}

	static String pad(long value, int width) {
		String s = String.valueOf(value);
		while (s.length() < width)
			s = "0" + s;
		return s;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ---- LZMA, as the program's LzmaFileCodec at level 2 -----------------------------------------

	/** 5 property bytes, the size as 8 bytes little-endian, the data (no end marker). */
	static byte[] compress(byte[] content) throws IOException {
		SevenZip.Compression.LZMA.Encoder encoder = new SevenZip.Compression.LZMA.Encoder();
		encoder.SetAlgorithm(0);
		encoder.SetDictionarySize(1 << 18);
		encoder.SetNumFastBytes(32);
		encoder.SetLcLpPb(3, 0, 2);
		encoder.SetEndMarkerMode(false);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		encoder.WriteCoderProperties(packed);
		for (int i = 0; i < 8; i++)
			packed.write((int) ((long) content.length >>> (8 * i)) & 0xFF);
		encoder.Code(new ByteArrayInputStream(content), packed, -1L, -1L, null);
		return packed.toByteArray();
	}

	static byte[] decompress(byte[] packed) throws IOException {
		if (packed.length < 13)
			throw new IOException("Compressed data too short");
		SevenZip.Compression.LZMA.Decoder decoder = new SevenZip.Compression.LZMA.Decoder();
		if (!decoder.SetDecoderProperties(Arrays.copyOf(packed, 5)))
			throw new IOException("Incorrect stream properties");
		long size = 0;
		for (int i = 0; i < 8; i++)
			size |= ((long) (packed[5 + i] & 0xFF)) << (8 * i);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (!decoder.Code(new ByteArrayInputStream(packed, 13, packed.length - 13), content, size))
			throw new IOException("Error in data stream");
		return content.toByteArray();
	}
}
