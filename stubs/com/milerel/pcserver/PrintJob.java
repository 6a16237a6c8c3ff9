// Stand-in for a PC printer behind the PC server: the drawing requests of the program's remote printing
// (ServerConnection "62": connect, font, lines, rectangles, ellipses, text, images, pages, finish) are
// recorded, one line each, to Printers/<printer>-<date>-<n>.txt in the server's folder, images beside it.
// The page is A4 at 300 dots per inch; text is measured with a fixed-pitch font of the chosen size.
package com.milerel.pcserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class PrintJob {
	static final int DPI = 300;
	static final int PAPER_WIDTH = 2480;
	static final int PAPER_HEIGHT = 3508;
	private final File folder;
	private final String name;
	private final StringBuilder lines = new StringBuilder();
	private int pages = 1;
	private int images = 0;
	private double fontSize = 10;
	private boolean bold;
	/** The "62" 12 request whose image is on its way. */
	String[] imageHeader;

	PrintJob(PcServer server, String printer) {
		folder = new File(server.folder, "Printers");
		int job;
		synchronized (server) {
			job = ++server.lastJob;
		}
		name = (printer.equals("") ? "default" : printer.replaceAll("[^A-Za-z0-9._-]", "_")) + "-" + PcServer.now("yyyyMMdd-HHmmss") + "-" + job;
		add("printer " + printer);
		add("page 1");
	}

	void add(String line) {
		lines.append(line).append("\r\n");
	}

	int lineHeight() {
		return (int) Math.round(fontSize * DPI / 72);
	}

	int charWidth() {
		return (int) Math.round(lineHeight() * (bold ? 0.6 : 0.5));
	}

	int textHeight(String text) {
		return lineHeight() * text.split("\r\n|\n", -1).length;
	}

	int textWidth(String text) {
		int longest = 0;
		for (String line : text.split("\r\n|\n", -1))
			longest = Math.max(longest, line.length());
		return longest * charWidth();
	}

	/** One drawing request (fields as sent, sub-code first); null when done, else the error. */
	String draw(String[] fields) {
		try {
			switch (fields[0]) {
			case "4":
				add("page " + (++pages));
				return null;
			case "5":
				fontSize = Double.parseDouble(fields[1].trim());
				bold = fields[2].equals("1");
				add("font " + fields[5] + " " + fields[1].trim() + (bold ? " bold" : "") + (fields[3].equals("1") ? " italic" : "")
						+ (fields[4].equals("1") ? " underline" : ""));
				return null;
			case "6":
				add("color " + fields[1]);
				return null;
			case "7":
				add("rectangle " + box(fields, 1));
				return null;
			case "8":
				add("ellipse " + box(fields, 1));
				return null;
			case "9":
				add("line " + box(fields, 1) + " " + Integer.parseInt(fields[5]));
				return null;
			case "11":
				add("text " + box(fields, 2) + " " + Long.parseLong(fields[6]) + " " + fields[1]);
				return null;
			default:
				return "Unknown print request " + fields[0] + "!";
			}
		} catch (RuntimeException e) {
			return "Invalid print request " + String.join(" ", fields) + "!";
		}
	}

	private static String box(String[] fields, int at) {
		return Integer.parseInt(fields[at]) + "," + Integer.parseInt(fields[at + 1]) + "," + Integer.parseInt(fields[at + 2]) + ","
				+ Integer.parseInt(fields[at + 3]);
	}

	/** "62" 12\b<file>\b<size>\b<top>\b<left>\b<width>\b<height> with its image: saved beside the job. */
	String image(String[] header, byte[] image) {
		try {
			if (header.length < 7 || Long.parseLong(header[2].trim()) != image.length)
				return "Image size does not match!";
			String file = header[1].replace('\\', '/');
			int dot = file.lastIndexOf('.');
			File saved = new File(folder, name + "-" + (++images) + (dot > file.lastIndexOf('/') ? file.substring(dot) : ""));
			folder.mkdirs();
			Files.write(saved.toPath(), image);
			add("image " + saved.getName() + " " + Integer.parseInt(header[4]) + "," + Integer.parseInt(header[3]) + " " + Integer.parseInt(header[5]) + "x"
					+ Integer.parseInt(header[6]));
			return null;
		} catch (IOException | RuntimeException e) {
			return "Error saving image! " + e.getMessage();
		}
	}

	/** Writes the job's file; returns it. */
	File finish() throws IOException {
		folder.mkdirs();
		File file = new File(folder, name + ".txt");
		add("end, " + pages + " page(s)");
		Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
