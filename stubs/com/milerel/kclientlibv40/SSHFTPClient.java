// Stand-in for the native SFTP client (SSHFTPClient) the FTP commands use for protocols 4 to 6.
// This build carries no SSH library: the SFTP server is absent, so Connect fails with that reason
// and the FTP commands report it as they report any connection error.
package com.milerel.kclientlibv40;

public class SSHFTPClient {
	private String lastError = "";

	public void Init() {
		lastError = "";
	}

	public boolean Connect(String address, int port, String username, String password, String pkeyfile, String keyfile,
			int authMethod, String[] changedPassword, String newPassword) {
		lastError = "Error connecting to SFTP server " + address + ":" + port + "!\r\nSFTP is not available on this device.";
		return false;
	}

	public boolean ChangeDirectory(String directory) {
		return notConnected();
	}

	public boolean FileExists(String file, boolean[] exists) {
		return notConnected();
	}

	public boolean GetFile(String remoteFile, String localFile, boolean overwrite) {
		return notConnected();
	}

	public boolean PutFile(String localFile, String remoteFile, boolean overwrite) {
		return notConnected();
	}

	public boolean MyCreateDirectory(String directory) {
		return notConnected();
	}

	public boolean DeleteFileDirectory(String name) {
		return notConnected();
	}

	public boolean RenameFile(String name, String newName) {
		return notConnected();
	}

	public boolean ListFiles(String path, String[] firstList, int[] firstCount, String[] secondList, int[] secondCount, String separator) {
		return notConnected();
	}

	public String GetLastErrorMsg() {
		return lastError;
	}

	public void Disconnect() {
	}

	public static void Free() {
	}

	private boolean notConnected() {
		lastError = "Not connected to an SFTP server!";
		return false;
	}
}
