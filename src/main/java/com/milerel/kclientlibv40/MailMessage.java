/*
 * Holds one raw mail message as a single string and pulls fields out of it by text search.
 * readFrom or loadMessageFromFile fill the shared message field, which every other method reads.
 * getHeader and getHeaderParam find a header at or after a given position, and getBody uses the
 * Content-Type header to choose plain or multipart decoding. Multipart decoding walks boundary
 * delimiters, decodes text parts by transfer encoding and charset, recurses into nested
 * multiparts, and writes attachment parts to a folder while collecting their names. Header values
 * pass through decodeWords so encoded words come back as text.
 */
package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;

public class MailMessage
{
	// variables
	String message = "";
	
	// readFrom - read data from a reader source
	public String readFrom(Reader source)
	{		
		// Reset first so a new read replaces earlier content; if read throws, message keeps the
		// text read up to that point.
		message = "";		
		char[] buf = new char[1024];
		int charCount;
		try
		{
			while(true)
			{
				charCount = source.read(buf, 0, 1024);
				// A negative count means end of stream; a zero count just loops for more.
				if (charCount < 0)
					break;
				message = message + String.valueOf(buf, 0, charCount);
			}
			return "";
		}
		catch (Exception e) { return "Error reading data from server!\r\n" + e.getMessage(); }
	}
	
	// getHeader - return a header value
	String getHeader(String header, int minPos)
	{
		int pos = message.indexOf(header, minPos);
		if (pos < 0)
			return "";
		// A match exactly at minPos is accepted as it is; any later match must start a line, so
		// the search is redone for CRLF plus the header and then skips the two break characters.
		if (pos > minPos)
		{
			pos = message.indexOf("\r\n" + header, minPos);
			if (pos < 0)
				return "";
			pos += 2;
		}
		// The value ends at the first carriage return after the header, falling back to a line
		// feed only when no carriage return follows; the leading space after the colon is kept,
		// which is why getFrom and the other callers trim.
		int endPos = message.indexOf('\r', pos);
		if (endPos < 0)
			endPos = message.indexOf('\n', pos);
		if (endPos < 0)
			return "";		
		return decodeWords(CUtil.roundTripUtf8Chars(CUtil.midSubstring(message, pos + header.length(), endPos - (pos + header.length()))));		
	}

	// getHeaderParam - return a header parameter (the header may span multiple lines)
	String getHeaderParam(String header, String param, int minPos)
	{
		int pos = message.indexOf(header, minPos);
		if (pos < 0)
			return "";
		if (pos > minPos)
		{
			pos = message.indexOf("\r\n" + header, minPos);
			if (pos < 0)
				return "";
			pos += 2;
		}
		int searchPos = pos;
		while (true)
		{
			int endPos = message.indexOf('\r', searchPos);
			if (endPos < 0)
				endPos = message.indexOf('\n', searchPos);
			if (endPos < 0)
				return "";
			// A line ending in ';' (right before the break or one character earlier) marks a
			// folded header, so the search moves past the two-character break and the value spans
			// the following line too.
			if (message.charAt(endPos - 1) == ';' || message.charAt(endPos - 2) == ';') // header continues on the next line
			{
				searchPos = endPos + 2;
				continue;
			}
			String value = decodeWords(CUtil.midSubstring(message, pos + header.length(), endPos - (pos + header.length())));
			// Only the first "param=" counts, and the value runs to the next ';' or the end; for "
			// text/plain; charset=\"x\"" and param charset the result is "\"x\"", with quotes left
			// for the caller to strip.
			int ppos = value.indexOf(param + "=");
			if (ppos < 0)
				return "";
			String result = CUtil.substringFrom(value, ppos + param.length() + 1);
			endPos = result.indexOf(';');
			if (endPos >= 0)
				result = CUtil.leftSubstring(result, endPos);
			return result;
		}	
	}
	
	// getFrom - return the FROM field
	String getFrom()
	{
		return getHeader("From:", 0).trim();
	}

	// getDate - return the message date
	String getDate()
	{
		return getHeader("Date:", 0).trim();
	}
	
	// getSubject - return the message subject
	String getSubject()
	{
		return getHeader("Subject:", 0).trim();
	}
	
	// getBody - return the message body text (decoding multiparts)
	String getBody(StringHolder attachmentNames, String attachmentsPath)
	{
		// Uppercased so the MULTIPART test ignores case.
		String contentType = getHeader("Content-Type:", 0).toUpperCase();
		if (contentType.indexOf("MULTIPART") < 0)
			return getPlainBody(); // message is single-part
		else
			return getMultipartBody(attachmentNames, attachmentsPath, 0);
	}

	// getPlainBody - return the message plain body text
	String getPlainBody()
	{
		// get the pos of the first empty line
		int pos = message.indexOf("\r\n\r\n");
		// Without a blank line there is no header/body split, so the body is empty; otherwise it
		// starts four characters after the CRLFCRLF.
		if (pos < 0)
			return "";
		String transferEncoding = getHeader("Content-Transfer-Encoding:", 0).toUpperCase();
		String charset = getHeaderParam("Content-Type:", "charset", 0);
		if (charset.indexOf('\"') >= 0)
			charset = CUtil.fieldAtChar(charset, 1, '\"');
		if (transferEncoding.indexOf("BASE64") >= 0) // entire body encoded as BASE64
			return CUtil.decodeBytesWithCharset(Base64.decode(CUtil.substringFrom(message, pos + 4), Base64.DEFAULT), charset);
		else if (transferEncoding.indexOf("QUOTED-PRINTABLE") >= 0) // entire body encoded as QUOTED-PRINTABLE
			return QuotedPrintable.decode(CUtil.stringToCharBytes(CUtil.substringFrom(message, pos + 4)), charset, false);
		else 
			return CUtil.substringFrom(message, pos + 4);
	}
	
	// getMultipartBody - return the message body text (decoding multiparts)
	String getMultipartBody(StringHolder attachmentNames, String attachmentsPath, int minPos)
	{
		// The boundary comes from the Content-Type found at or after minPos, with surrounding
		// quotes removed; with no boundary the whole message falls back to plain-body decoding.
		String boundary = getHeaderParam("Content-Type:", "boundary", minPos).trim();
		if (boundary.startsWith("\""))
			boundary = CUtil.substringFrom(boundary, 1);
		if (boundary.endsWith("\""))
			boundary = CUtil.leftSubstring(boundary, boundary.length() - 1);
		if (boundary.equals(""))
			return getPlainBody();
		if (attachmentNames != null)
			attachmentNames.value = ""; // initialize
		String attachmentsDir = CUtil.toForwardSlashes(CUtil.toPathWithSeparator(attachmentsPath, false));
		// Parts are separated by CRLF, "--" and the boundary; the bare boundary's first match is
		// the header parameter itself, so the first delimiter after it starts the first part, and
		// each loop pass handles text from one delimiter to the next, the closing delimiter
		// included.
		String boundaryCR = "\r\n" + "--" + boundary;
		int partPos = message.indexOf(boundary, minPos);
		if (partPos < 0)
			return "";
		int nextPartPos = message.indexOf(boundaryCR, partPos + boundary.length());
		if (nextPartPos < 0)
			return "";
		partPos = nextPartPos;
		nextPartPos = message.indexOf(boundaryCR, partPos + boundaryCR.length());
		String result = "";
		while (nextPartPos >= 0)
		{
			String contentType = getHeader("Content-Type:", partPos + boundaryCR.length()).toUpperCase();
			// The recursive call starts inside this part, so it finds this part's own Content-Type
			// and boundary rather than the outer ones.
			if (contentType.indexOf("MULTIPART") >= 0) // this part contains multiple parts
			{
				if (!result.equals(""))
					result += "\r\n\r\n";
				result += getMultipartBody(attachmentNames, attachmentsPath, partPos + boundary.length()); // recursive call
			}
			else
			{
				String charset = getHeaderParam("Content-Type:", "charset", partPos + boundary.length());
				if (charset.indexOf('\"') >= 0)
					charset = CUtil.fieldAtChar(charset, 1, '\"');
				String transferEncoding = getHeader("Content-Transfer-Encoding:", partPos + boundary.length()).toUpperCase();
				int bodyPos = message.indexOf("\r\n\r\n", partPos + boundary.length());
				if (bodyPos >= 0)
					bodyPos += 4;
				// A part whose blank line lies past the next delimiter is malformed; the walk
				// stops and returns the text gathered so far.
				if (bodyPos < 0 || bodyPos > nextPartPos)
					return result; // bad format exit
				else
				{
					int fileNamePos = message.indexOf("filename=", partPos + boundary.length());
					// A "filename=" before the next delimiter marks the part as an attachment;
					// other parts are decoded and appended, separated by a blank line.
					if (fileNamePos < 0 || fileNamePos > nextPartPos)
					{
						if (!result.equals(""))
							result += "\r\n\r\n";
						if (transferEncoding.indexOf("BASE64") >= 0) // entire body encoded as BASE64
							result += CUtil.decodeBytesWithCharset(Base64.decode(CUtil.midSubstring(message, bodyPos, nextPartPos - bodyPos), Base64.DEFAULT), charset);
						else if (transferEncoding.indexOf("QUOTED-PRINTABLE") >= 0) // entire body encoded as QUOTED-PRINTABLE
							result += QuotedPrintable.decode(CUtil.stringToCharBytes(CUtil.midSubstring(message, bodyPos, nextPartPos - bodyPos)), charset, false);
						else
						{
							// With no recognised transfer encoding, the characters become bytes
							// that are decoded with the part's charset.
							byte[] bodyInBytes = CUtil.stringToCharBytes(CUtil.midSubstring(message, bodyPos, nextPartPos - bodyPos));
							result += CUtil.decodeBytesWithCharset(bodyInBytes, charset);
						}
					}
					else // contains a filename - the part is an attachment
					{
						// Passing the match position as minPos makes getHeader accept it at once,
						// so the name runs from after "filename=" to the line end, then is cut at
						// ';' and unquoted.
						String filename = getHeader("filename=", fileNamePos);
						filename = CUtil.substringBefore(filename, ";");
						if (filename.indexOf('\"') >= 0)
							filename = CUtil.fieldAtChar(filename, 1, '\"');
						transferEncoding = getHeader("Content-Transfer-Encoding:", partPos).trim().toUpperCase();
						if (!attachmentsPath.equals(""))
						{
							String error;
							String attachmentFile = attachmentsDir + filename;
							// A name such as "../x" resolves outside attachmentsDir and yields an
							// error without writing; non-Base64 attachments are written as the raw
							// text range of the message.
							if (!isInsideFolder(attachmentsDir, attachmentFile))
								error = "Error saving attachment to file \"" + attachmentFile + "\"!\r\nInvalid file name.";
							else if (transferEncoding.indexOf("BASE64") < 0)
								error = saveTextToFile(attachmentFile, bodyPos, nextPartPos - bodyPos);
							else
								error = saveBytesToFile(attachmentFile, Base64.decode(CUtil.midSubstring(message, bodyPos, nextPartPos - bodyPos), Base64.DEFAULT));
							// The first save error ends the walk and is returned in place of body
							// text.
							if (!error.equals(""))
								return error;
						}
						if (attachmentNames != null)
						{
                            // Names of every attachment met are joined with ';', whether or not an
                            // attachments path was given.
                            if (attachmentNames.value.equals(""))
                            	attachmentNames.value = filename;
                            else
                             	attachmentNames.value += ";" + filename;
						}
					}
				}
			}
			partPos = nextPartPos;
			nextPartPos = message.indexOf(boundaryCR, partPos + boundaryCR.length());
		}
		return result;
	}

	// isInsideFolder - check that a file path lies within a folder
	private static boolean isInsideFolder(String folder, String filePath)
	{
		try
		{
			// An empty folder means the current directory; the separator is appended so that a
			// base "/a/b" does not accept "/a/bc/f". Any exception counts as outside.
			String base = new File(folder.equals("") ? "." : folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (Exception e) { return false; }
	}

	// saveTextToFile - save a range of the message text to a file
	String saveTextToFile(String filePath, int dataPos, int dataSize)
	{
		FileWriter destination;
		try
		{
			destination = new FileWriter(filePath, false);
		}
		catch (Exception e) { return "Error saving attachment to file \"" + filePath + "\"!\r\n" + e.getMessage(); }
		try
		{
			// Writes dataSize characters of message starting at dataPos; both save methods return
			// "" on success or an error text, closing the file on failure.
			destination.write(message, dataPos, dataSize);
			destination.close();
			return "";
		}
		catch (Exception e)
		{
			try { destination.close(); } catch (Exception e2) { }
			return "Error saving attachment to file \"" + filePath + "\"!\r\n" + e.getMessage(); 
		}
	}	
	// saveBytesToFile - save raw data to a file
	String saveBytesToFile(String filePath, byte[] rawData)
	{
		FileOutputStream destination;
		try
		{
			destination = new FileOutputStream(filePath, false);
		}
		catch (Exception e) { return "Error saving attachment to file \"" + filePath + "\"!\r\n" + e.getMessage(); }
		try
		{
			destination.write(rawData); // save attachment to file
			destination.close();
			return "";
		}
		catch (Exception e)
		{
			try { destination.close(); } catch (Exception e2) { }
			return "Error saving attachment to file \"" + filePath + "\"!\r\n" + e.getMessage(); 
		}
	}

	// decodeWords - decode words in a string
	String decodeWords(String value)
	{
		// Decodes "=?charset?Q|B?text?=" words; any type other than Q is treated as Base64, and an
		// unknown charset or bad Base64 keeps the raw text.
		int minPos = value.indexOf("=?");
		String result = "";
		while (minPos >= 0)
		{			
			// Each pass appends the text before "=?" and the decoded word, then cuts value down to
			// what follows "?=", so the next search starts on the remainder; "x =?cs?Q?t?= y"
			// becomes "x " plus the decoded t, and " y" is appended at the end.
			int pos = value.indexOf("?=", minPos + 2);
			if (pos < 0)
				break;
			result += CUtil.leftSubstring(value, minPos);
			String encEntry = CUtil.midSubstring(value, minPos + 2, pos - (minPos + 2));
			value = CUtil.substringFrom(value, pos + 2); // prepare for next execution
			String cp = CUtil.fieldAtChar(encEntry, 0, '?');
			String encType = CUtil.fieldAtChar(encEntry, 1, '?');
			String contents = CUtil.fieldAtChar(encEntry, 2, '?');
			// A word with an empty text field is copied back unchanged.
			if (contents.equals(""))
				result += "=?" + encEntry + "?=";
			else
			{
				int len;
				byte[] contentsInBytes;
				try
				{
					if (encType.equalsIgnoreCase("Q"))
					{
						contentsInBytes = CUtil.stringToCharBytes(contents);
						len = QuotedPrintable.decodeInPlace(contentsInBytes, true);
					}
					else
					{
						contentsInBytes = Base64.decode(contents, Base64.DEFAULT);
						len = contentsInBytes.length;
					}
					// Only len bytes are used because Q decoding shrinks the array's contents in
					// place.
					result += new String(contentsInBytes, 0, len, cp);
				}
				catch (Exception e) { result += contents; }
			}
			minPos = value.indexOf("=?"); 
		}
		return result + value;
	}
	
	// saveMessageToFile - save the message to a text file
	String saveMessageToFile(String filePath)
	{
		FileWriter fd;
		try
		{
			// Overwrites any existing file with the whole message.
			fd = new FileWriter(filePath.replace('\\', '/').replace('/', '/'), false);
		}
		catch (Exception e) { return "Error saving message to file \"" + filePath + "\"!\r\n" + e.getMessage(); }
		try
		{
			fd.write(message);
			fd.close();
			return "";
		}
		catch (Exception e)
		{
			try { fd.close(); } catch (Exception e2) { }
			return "Error saving message to file \"" + filePath + "\"!\r\n" + e.getMessage(); 
		}
	}	
	
	// loadMessageFromFile - load the message from a file
	String loadMessageFromFile(String filePath)
	{ 
		FileReader fd;
		try
		{
			fd = new FileReader(filePath.replace('\\', '/').replace('/', '/'));
		}
		catch (Exception e) { return "Error loading message from file \"" + filePath + "\"!\r\n" + e.getMessage(); }
		try
		{
			// Cleared before reading; on a read error message keeps the partial text.
			message = "";
			char[] chunk = new char[1024];
			int charsRead = fd.read(chunk, 0, 1024);
			while (charsRead >= 0)
			{
				message = message + new String(chunk, 0, charsRead);
				charsRead = fd.read(chunk, 0, 1024);
			}
			fd.close();
			return "";
		}
		catch (Exception e)
		{
			try { fd.close(); } catch (Exception e2) { }
			return "Error loading message from file \"" + filePath + "\"!\r\n" + e.getMessage(); 
		}
	}
}
