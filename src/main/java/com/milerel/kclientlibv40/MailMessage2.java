/*
 * Builds an email message as MIME text. The setters collect the sender, recipients, subject, body
 * and attachment paths as strings, and writeTo writes the headers, the body as base64 and each
 * attachment file as a base64 part to the given Writer. The multipart boundary is written only
 * when at least one attachment was added. writeTo returns an empty string on success and otherwise
 * an error text.
 */
package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MailMessage2
{
	// crude message builder

	String from;
	String to;
	String cc;
	String subject;
	String body;

	int attachmentCount;
	String attachmentPaths;

	public MailMessage2()
	{
		this.from = "";
		this.to = "";
		this.cc = "";
		this.subject = "";
		this.body = "";
		this.attachmentCount = 0;
		this.attachmentPaths = "";
	}

	public void setFrom(String displayName, String address)
	{
		this.from = "";
		if (!displayName.equals(""))
			this.from += "\"" + displayName + "\" ";
		this.from += "<" + address + ">";
	}

	/**
	 * A second address is joined with a comma and a folded line, giving <first>,\r\n\t"Name"
	 * <second>; an empty display name omits the quoted part.
	 */
	public void addTo(String displayName, String address)
	{
		if (!this.to.equals(""))
			this.to += ",\r\n\t";

		if (!displayName.equals(""))
			this.to += "\"" + displayName + "\" ";

		this.to += "<" + address + ">";
	}

	public void addCc(String displayName, String address)
	{
		if (!this.cc.equals(""))
			this.cc += ",\r\n\t";

		if (!displayName.equals(""))
			this.cc += "\"" + displayName + "\" ";

		this.cc += "<" + address + ">";
	}

	public void setSubject(String s)
	{
		this.subject = s;
	}

	public void setBody(String s)
	{
		this.body = s;
	}

	/**
	 * Paths are joined with '\r' and split again in writeTo by position, so the count must match
	 * the number of joined fields; empty paths are skipped to keep that true.
	 */
	public void addAttachment(String path)
	{
		if (path.equals(""))
			return;

		if (this.attachmentCount == 0)
			this.attachmentPaths = path;
		else
			this.attachmentPaths += '\r' + path;

		this.attachmentCount++;
	}

	public String writeTo(Writer w)
	{
		File f;
		FileInputStream fs;
		String path, boundary, rawData, contentType, data;
		int i;
		int rawLength;
		byte[] rawBytes;

		try
		{
			// The UTF-8 bytes are turned into ISO-8859-1 characters, so each byte becomes one
			// character from 0 to 255 for the Writer.
			w.write("From: " + new String(CUtil.toUtf8Bytes(this.from), Charset.forName("ISO-8859-1")) + "\r\n");
			w.write("To: " + new String(CUtil.toUtf8Bytes(this.to), Charset.forName("ISO-8859-1")) + "\r\n");
			w.write("Cc: " + new String(CUtil.toUtf8Bytes(this.cc), Charset.forName("ISO-8859-1")) + "\r\n");
			w.write("Subject: " + new String(CUtil.toUtf8Bytes(this.subject), Charset.forName("ISO-8859-1")) + "\r\n");

			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			String dateString = dateFormat.format(new Date());
			w.write("Date: " + dateString + "\r\n");

			w.write("Importance: Normal\r\n");
			w.write("X-Mailer: Kalipso E-Mail\r\n");
			w.write("X-MSMail-Priority: Normal\r\n");
			w.write("X-Priority: 3 (Normal)\r\n");
			w.write("MIME-Version: 1.0\r\n");

			boundary = "";
			if (this.attachmentCount > 0)
			{
				// The uptime in hex makes the boundary differ between messages.
				boundary = "CSmtpMsgPart123X456_000_" + Long.toHexString(CUtil.uptimeMillis());
				w.write("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"\r\n");
				w.write("\r\nThis is a multipart message in MIME format\r\n");
			}

			if (boundary.length() > 0)
			{
				w.write("\r\n--");
				w.write(boundary);
				w.write("\r\n");
			}

			contentType = "text/plain";
			// The body is sent as HTML only when it begins with "<html>" in any letter case.
			if (CUtil.startsWithIgnoreCase(this.body, "<html>"))
				contentType = "text/html";

			w.write("Content-Type: ");
			w.write(contentType);
			w.write(";\r\n\tcharset=\"" + "UTF-8" + "\"");
			w.write("\r\n");

			rawData = Base64.encodeToString(CUtil.toUtf8Bytes(this.body), Base64.DEFAULT);
			data = rawData.replace("\r\n.", "\r\n..");

			w.write("Content-Transfer-Encoding: base64");
			w.write("\r\n\r\n");
			w.write(data);

			for (i=0; i < this.attachmentCount; i++)
			{
				path = CUtil.fieldAtChar(this.attachmentPaths, i, '\r');
				f = new File(path.replace('\\', '/'));

				// This and the other early returns leave the output already written in the Writer,
				// so callers must discard it whenever the result is not empty.
				if (!f.exists())
					return "File \"" + path + "\" not found!";

				// Each file is read whole into memory before encoding, and a short read counts as
				// an error.
				rawLength = (int) f.length();
				rawBytes = new byte[rawLength];

				try
				{
					fs = new FileInputStream(f);
				}
				catch (Exception e)
				{
					return "Error opening file \"" + path + "\"";
				}

				try
				{
					if (fs.read(rawBytes, 0, rawLength) != rawLength)
						return "Error reading data from file \"" + path + "\"\r\n" + "Didn't read entire file contents";

					fs.close();
				}
				catch (Exception e)
				{
					return "Error reading data from file \"" + path + "\"\r\n" + e.getMessage();
				}
				finally
				{
					try { fs.close(); } catch (IOException e) { }
				}

				if (boundary.length() > 0)
				{
					w.write("\r\n--" + boundary + "\r\n");
				}

				w.write("Content-Type: " + "application/octet-stream");
				w.write(";\r\n\tname=\"" + f.getName() + "\"\r\n");

				w.write("Content-Transfer-Encoding: base64\r\n");
				w.write("Content-Disposition: attachment;\r\n\tfilename=\"" + f.getName() + "\"\r\n\r\n");

				rawData = Base64.encodeToString(rawBytes, Base64.DEFAULT);
				data = rawData.replace("\r\n.", "\r\n..");
				w.write(data);
			}

			// The closing delimiter with two trailing dashes ends the multipart body.
			if (boundary.length() > 0)
			{
				w.write("\r\n--" + boundary + "--\r\n");
			}
		}
		catch (IOException e)
		{
			return "Writer Error: " + e.getMessage();
		}
		return "";
	}
}
