// Stand-in for android_serialport_api.SerialPort (a JNI serial-port library no registry serves).
// It opens the device file for reading and writing; the line settings (baud rate, flags) need the native
// part and are not applied, so the port runs at whatever the device is set to.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private FileInputStream in;
	private FileOutputStream out;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No read/write access to " + device);
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		try { in.close(); } catch (IOException e) { }
		try { out.close(); } catch (IOException e) { }
	}
}
