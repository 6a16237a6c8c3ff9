// Stand-in for the PC server (the "communicator" program on a PC) that the terminal reaches through
// ServerConnection (remote databases, remote printing, remote applications) and SyncConnection (file and
// data synchronisation). It listens on 127.0.0.1 only and serves one folder:
//   ToPDA/   files held for the terminals, sent down by a synchronisation (then moved to Sent/)
//   ToPC/    files the terminals upload by a synchronisation
//   <name>.db   the SQLite database that a remote profile's data source <name> reaches
//   other files: single-file uploads and downloads, listings (paths relative to the folder)
//   PcServer.log, Applications.txt, Commands.txt, Functions/, Printers/   what was asked, recorded
// Started by hand: java -cp <classes>:<sqlite-jdbc>:<lzma-sdk-4j> com.milerel.pcserver.PcServer <folder> <port> [master password]
package com.milerel.pcserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class PcServer {
	final File folder;
	final String masterPassword;
	/** Applications started and not yet ended: instance id -> command line. */
	final LinkedHashMap<Integer, String> applications = new LinkedHashMap<>();
	int lastInstance = 0;
	int lastJob = 0;
	private ServerSocket listener;
	private Thread acceptThread;
	private final List<Socket> clients = new ArrayList<>();

	/**
	 * A server for the folder; with a master password (SYNMPW) the terminals must send it in their
	 * identification, with null any password is taken.
	 */
	public PcServer(File folder, String masterPassword) {
		this.folder = folder;
		this.masterPassword = masterPassword;
	}

	/** Listens on 127.0.0.1 at the port (0: any free port) and returns the port it got. */
	public synchronized int start(int port) throws IOException {
		folder.mkdirs();
		new File(folder, "ToPDA").mkdirs();
		new File(folder, "ToPC").mkdirs();
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::acceptLoop, "PcServer " + listener.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
		log("Listening on 127.0.0.1:" + listener.getLocalPort() + ", folder " + folder.getPath());
		return listener.getLocalPort();
	}

	/** Stops listening and closes the open connections. */
	public void stop() {
		try {
			if (listener != null)
				listener.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket client : clients) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
		if (acceptThread != null) {
			try {
				acceptThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			Socket client;
			try {
				client = listener.accept();
			} catch (IOException e) {
				break;
			}
			synchronized (clients) {
				clients.add(client);
			}
			Thread session = new Thread(() -> {
				try {
					new PcSession(this, client).run();
				} finally {
					synchronized (clients) {
						clients.remove(client);
					}
				}
			}, "PcSession " + client.getPort());
			session.setDaemon(true);
			session.start();
		}
	}

	/** The file of a name the terminal gave (either slash), or null when it leaves the folder. */
	File resolve(File base, String name) {
		name = name.replace('\\', '/');
		while (name.startsWith("/"))
			name = name.substring(1);
		try {
			File file = new File(base, name).getCanonicalFile();
			String root = base.getCanonicalPath() + File.separator;
			return name.equals("") || !file.getPath().startsWith(root) ? null : file;
		} catch (IOException e) {
			return null;
		}
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Appends a line, stamped with date and time, to a text file of the folder. */
	synchronized void record(String fileName, String line) {
		File file = new File(folder, fileName);
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			out.write(now("yyyy-MM-dd HH:mm:ss") + " " + line + "\r\n");
		} catch (IOException e) {
			System.err.println("PcServer: " + file + ": " + e);
		}
	}

	void log(String line) {
		record("PcServer.log", line);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: PcServer <folder> <port> [master password]");
			System.exit(2);
		}
		PcServer server = new PcServer(new File(args[0]), args.length > 2 ? args[2] : null);
		int port = server.start(Integer.parseInt(args[1]));
		System.out.println("PC server on 127.0.0.1:" + port + " serving " + new File(args[0]).getAbsolutePath() + " (log: PcServer.log)");
		Thread.currentThread().join();
	}
}
