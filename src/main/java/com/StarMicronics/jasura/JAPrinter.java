package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.util.Arrays;

import static com.StarMicronics.jasura.SpiJni.*;

/**
 * Sends raster commands to the printer port. Unless claim was called first, each public call opens
 * the port and closes it again.
 */
public class JAPrinter {
	private boolean claimed = false;
	private boolean autoClaimed = false;
	private int greyLevel = 1;
	private DitheringMode ditheringMode = DitheringMode.JAPRINT_DITHERING_NONE;
	private int[] errorRow = null;
	private int[] nextErrorRow = null;
	
	public enum DitheringMode {
		JAPRINT_DITHERING_NONE,
		JAPRINT_DITHERING_ERROR_DIFFUSION
	}
	
	/**
	 * Opens the printer port. This method is by default called with the
	 * other methods internally, so calling claim before calling the other methods is not required.
	 * 
	 * @throws JasuraException if port is already claimed
	 */
	public void claim() throws JasuraException {
		if (claimed) throw new JasuraException("port is already claimed");
		try {
			// A negative result is reported as a failure, and the port is not marked as claimed.
			if (OpenPort() < 0) {
				throw new JasuraException("Failed to open port");
			}
		} catch (Exception e) {
			// a failed open is reported to the caller
			throw new JasuraException("Failed to open port");
		}
		
		claimed = true;
	}
	
	/**
	 * Close the printer port.
	 * 
	 * @throws JasuraException if printer port was not open or failed to close port.
	 */
	public void release() throws JasuraException{
		if (!claimed) throw new JasuraException("Printer is not claimed");
		
		if (ClosePort() < 0) {
			throw new JasuraException("Failed to close port");
		}
		claimed = false;
	}
	
	/**
	 * Prints the graphic data of a bitmap, as in this example :
	 * printer.printGraphic(BitmapFactory.decodeFile("/sdcard/barcode.jpg"));
	 * 
	 * @param bitmap contains the graphic data
	 * @throws JasuraException if failed to send data to printer
	 */
	public void printGraphic(Bitmap bitmap) throws JasuraException{
		int colorsPerByte = 0;
		int cmdMode = 0;
		int bitsPerColor = 0;
		// The grey level selects the raster format. For example, 16..31 levels pack 2 pixels per
		// byte at 4 bits each with mode 5, and 1..7 levels pack 8 one-bit pixels per byte with
		// mode 1.
		if (greyLevel >= 32) {
			colorsPerByte = 1;
			bitsPerColor = 5;
			cmdMode = 6;
		} else if (greyLevel >= 16) {
			colorsPerByte = 2;
			bitsPerColor = 4;
			cmdMode = 5;
		} else if (greyLevel >= 8) {
			colorsPerByte = 2;
			bitsPerColor = 3;
			cmdMode = 4;
		} else if (greyLevel >= 1) {
			colorsPerByte = 8;
			bitsPerColor = 1;
			cmdMode = 1;
		}
		// The row width is rounded up to whole bytes. For example, a width of 100 at 8 pixels per
		// byte gives 13 columns, so 104 pixels are sent per row.
		int columns = bitmap.getWidth()/colorsPerByte;
		if (bitmap.getWidth()%colorsPerByte != 0) {
			columns++;
		}
		int bitsWidth = columns * colorsPerByte;
		// 9 header bytes are followed by one byte per column for each row; the width and height
		// are written low byte first.
		int dataLength = (columns * bitmap.getHeight())+9;
		byte[] imageData = new byte[dataLength];
		int written = 9;
		imageData[0] = 0x1b;
		imageData[1] = 0x1d;
		imageData[2] = 0x53; // S 
		imageData[3] = (byte)cmdMode;
		imageData[4] = (byte)(columns%256); // width
		imageData[5] = (byte)(columns/256); // width
		imageData[6] = (byte)(bitmap.getHeight()%256); 
		imageData[7] = (byte)(bitmap.getHeight()/256);
		imageData[8] = 0;
		// How far each pixel is shifted within its byte. For example, 8/2 = 4 places at 2 pixels
		// per byte.
		int shiftBits = 8 / colorsPerByte;
		
		if (ditheringMode == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION) {
			// The diffusion buffers hold the error carried into the current row and into the next
			// row; both start at zero for each image.
			errorRow = new int[bitmap.getWidth()];
			Arrays.fill(errorRow, 0);
			nextErrorRow = new int[bitmap.getWidth()];
			Arrays.fill(nextErrorRow, 0);
		}
		
		for (int y=0; y < bitmap.getHeight(); y++) {
			byte value = 0;
			int colors = 0;
			for (int x=0; x < bitsWidth; x++) {
				// up to 8 bits in grey value
				value <<= shiftBits;
				int color;
				
				try {
					color = bitmap.getPixel(x, y);
				} catch (IllegalArgumentException e) {
					// if an attempted pixel is outside of the bitmap's range
					color = 0xffffffff;
				}
				if (ditheringMode == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION && x < bitmap.getWidth()) {
					value |= ditherPixel(color, bitsPerColor, x, bitmap.getWidth());
				} else {
					value |= packPixel(color, bitsPerColor);
				}
				colors++;
				if (colors >= colorsPerByte) {
					imageData[written] = value;
					written++;
					colors = 0;
					value = 0;
				}
			}
			if (ditheringMode == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION) {
				// After each row, the error gathered for the next row becomes the current row's
				// error.
				errorRow = nextErrorRow;
				nextErrorRow = new int[bitmap.getWidth()];
				Arrays.fill(nextErrorRow, 0);
			}
		}
		
		int totalWritten = 0;
		
		
		ensureClaimed();
		long startTime = System.currentTimeMillis();
		// The 60 s limit is measured from the last successful write, so a slow but progressing
		// port does not time out.
		while (System.currentTimeMillis() - startTime < 60000 && totalWritten < imageData.length) {
			int written2 = WritePort(imageData, totalWritten, imageData.length - totalWritten);
			if (written2 < 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Ignore
				}
			} else if (written2 > 0) {
				totalWritten += written2;
				startTime = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
		releaseIfAutoClaimed();
		// The port is released before failing, so an auto-claimed port is closed on timeout as
		// well.
		if (totalWritten < imageData.length) throw new JasuraException("Failed to send graphic command");
	}
	
	/**
	 * This command is used to cut paper. The printer cuts the paper when receiving the command.
	 * 
	 * @param pretrack if true then paper is fed before it is cut.
	 * @throws JasuraException if failed to send command to printer.
	 */
	public void cutPaper(boolean pretrack) throws JasuraException{
		// With pretrack, 104 blank raster lines are fed before the cut.
		if (pretrack) feedPaper(104);
		ensureClaimed();
		// cut command (ESC d 49)
		byte[] cmd = new byte[3];
		cmd[0] = 0x1b;
		cmd[1] = 0x64;
		cmd[2] = 0x31;
		
		
		if (!writeBytes(cmd)) {
			releaseIfAutoClaimed();
			throw new JasuraException("Failed to send a paper cut command");
		}
		releaseIfAutoClaimed();
	}
	
	/**
	 * This command is used to feed paper. The printer feeds paper when receiving the command.
	 * 
	 * @param length number of blank raster lines to feed.
	 * @throws JasuraException if failed to send command to printer.
	 */
	public void feedPaper(int length) throws JasuraException{
		ensureClaimed();
		
		while (length > 0) {
			byte[] cmd;
			int toWrite;
			int remain;
			// Feed lengths above 0xffff lines are split into chunks, because the height field is
			// only 16 bits. For example, 70000 lines go out as 65535 and then 4465.
			if (length > 0xffff) {
				cmd = new byte[9+0xffff];
				remain = length - 0xffff;
				toWrite = 0xffff;
			} else {
				cmd = new byte[9+length];
				remain = 0;
				toWrite = length;
			}
			
			cmd[0] = 27;
			cmd[1] = 29;
			cmd[2] = 83;
			cmd[3] = 1;
			cmd[4] = 1;
			cmd[5] = 0;
			cmd[6] = (byte)(toWrite % 256);
			cmd[7] = (byte)(toWrite / 256);
			cmd[8] = 0;
			// The same mode as printGraphic is used here, with a width of 1 column, so the fed
			// lines are sent as blank raster rows.
			if (greyLevel >= 32) {
				cmd[3] = 6;
			} else if (greyLevel >= 16) {
				cmd[3] = 5;
			} else if (greyLevel >= 8) {
				cmd[3] = 4;
			}
	
			
			int k = 9;
			while (k < 9 + toWrite) {
				cmd[k] = 0;
				k++;
			}
			
			// Unlike writeBytes, this is a single write with no retry; only a negative result is
			// treated as failure.
			if (WritePort(cmd, 0, cmd.length) < 0) {
				releaseIfAutoClaimed();
				throw new JasuraException("Failed to send paper feeding command");
			}
			length = remain;
		}
		releaseIfAutoClaimed();
	}
	
	/**
	 * Gets the printer status.
	 * 
	 * @throws JasuraException if failed to get the status.
	 * @see PrinterStatus
	 */
	public PrinterStatus getStatus() throws JasuraException{
		ensureClaimed();
		byte[] rawStatus = GetRawStatus();
		// A zero first byte from the native call marks a failed status read.
		if (rawStatus[0] == 0) {
			releaseIfAutoClaimed();
			throw new JasuraException("Failed to get printer status");
		}
		releaseIfAutoClaimed();
		PrinterStatus status = new PrinterStatus();
		status.byte2Bit5 = (rawStatus[2] & 0x20) != 0;
		status.byte2Bit3 = (rawStatus[2] & 0x08) != 0;
		status.byte2Bit2 = (rawStatus[2] & 0x04) != 0;
		status.byte3Bit6 = (rawStatus[3] & 0x40) != 0;
		status.byte3Bit5 = (rawStatus[3] & 0x20) != 0;
		status.byte3Bit3 = (rawStatus[3] & 0x08) != 0;
		status.byte3Bit2 = (rawStatus[3] & 0x04) != 0;
		status.byte3Bit2Copy = (rawStatus[3] & 0x04) != 0;
		status.byte4Bit6 = (rawStatus[4] & 0x40) != 0;
		status.byte4Bit5 = (rawStatus[4] & 0x20) != 0;
		status.byte4Bit3 = (rawStatus[4] & 0x08) != 0;
		status.byte4Bit2 = (rawStatus[4] & 0x04) != 0;
		status.byte4Bit1 = (rawStatus[4] & 0x02) != 0;
		status.byte5Bit5 = (rawStatus[5] & 0x20) != 0;
		status.byte5Bit3 = (rawStatus[5] & 0x08) != 0;
		status.byte5Bit2 = (rawStatus[5] & 0x04) != 0;
		// Bytes 7 and 8 are read only when the status is at least 9 bytes long.
		status.hasExtendedStatus = (rawStatus.length >= 9);
		if (status.hasExtendedStatus) {
		status.byte7Value = (short)( ((rawStatus[7] & 0x40) >> 2) |
							((rawStatus[7] & 0x20) >> 2) |
							((rawStatus[7] & 0x08) >> 1) |
							((rawStatus[7] & 0x04) >> 1) |
							((rawStatus[7] & 0x02) >> 1));
		status.byte8Value = (short)( ((rawStatus[8] & 0x08) >> 1) |
						    ((rawStatus[8] & 0x04) >> 1) |
						    ((rawStatus[8] & 0x02) >> 1));
		}
		return status;
	}
	
	/** 
	 * Sets the number of grey color levels for graphic print command. The printer must support the usage of this method. 
	 * 
	 * @param numberOflevels value 1..32
	 * @throws JasuraException if requested level is out of range.
	 */
	public void setGreyLevel(int numberOflevels) throws JasuraException{
		// Values outside 1..32 are rejected.
		if (numberOflevels <= 0) throw new JasuraException("Invalid grey level");
		if (numberOflevels > 32) throw new JasuraException("Invalid grey level");
		
		greyLevel = numberOflevels;
	}

	private boolean writeBytes(byte[] buffer) {
		int totalWritten = 0;
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < 60000 && totalWritten < buffer.length) {
			
			int written = WritePort(buffer, totalWritten, buffer.length - totalWritten);
			if (written < 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Ignore
				}
			} else if (written > 0) {
				totalWritten += written;
				startTime = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
		// Succeeds only when every byte was written before a 60 s stall with no progress.
		return (totalWritten >= buffer.length);
	}
	
	private byte packPixel(int pixel, int bitsPerColor) {
		int r = (pixel & 0x00ff0000) >> 16;
		int g = (pixel & 0x0000ff00) >> 8;
		int b = (pixel & 0x000000ff);
		// Brightness is inverted so that darker pixels give higher values, then only the top
		// bitsPerColor bits are kept. For example, black gives 255, which with 4 bits becomes 15.
		int avg = 255 - (r + g + b) / 3;
		avg >>= 8 - bitsPerColor;
		
		return (byte)avg;
	}
	
	private byte ditherPixel(int pixel, int bitsPerColor, int x, int width) {
		int r = (pixel >>> 16) & 0xff;
		int g = (pixel >>> 8) & 0xff;
		int b = pixel & 0xff;
		int avg = 255 - (r + g + b) / 3;
		
		avg += errorRow[x];
		// Carried-in error can push the value past 255, so it is capped to keep it in the 8-bit
		// range.
		if (avg > 255) avg = 0xff;
		
		if (bitsPerColor == 1) {
			int value = 0;
			// In one-bit mode, 200 is the threshold for printing a dot; whatever is left over is
			// spread to the pixels around it.
			if (avg >= 200) {
				value = 1;
				avg -= 200;
			}
			
			if (x + 1 < width) {
				nextErrorRow[x+1] += avg / 16;
				errorRow[x+1] += (7*avg) / 16;
			}
			
			nextErrorRow[x] += (5*avg) / 16;
			
			if (x > 0) {
				nextErrorRow[x-1] += (3*avg) / 16;
			}
			
			return (byte)value;
		} else {
			int value = avg >> (8-bitsPerColor);
			
			for (int k = 0; k < bitsPerColor; k++) {
				int mask = (1 << k);
				if ((value & mask) != mask) {
					int error = avg & (0xff >> bitsPerColor);
					if (x + 1 < width) {
						nextErrorRow[x+1] += error / 16;
						errorRow[x+1] += (7 * error) / 16;
					}
					nextErrorRow[x] += (5 * error) / 16;
					if (x > 0) {
						nextErrorRow[x-1] += (3 * error) / 16;
					}
					return (byte)value;
				}
			}
			return (byte)value;
			
		}
	}
	
	/**
	 * An automatic claim is marked so that releaseIfAutoClaimed closes the port only when this
	 * call opened it.
	 */
	private void ensureClaimed() throws JasuraException {
		if (!claimed) {
			claim();
			autoClaimed = true;
		}
	}
	
	private void releaseIfAutoClaimed() throws JasuraException {
		if (autoClaimed) {
			release();
			autoClaimed = false;
		}
	}
}
