// Stand-in for the native SFTP client (SSHFTPClient) that the FTP commands use for protocols 4 to 6, written on
// JSch (com.github.mwiede:jsch). Each call returns false on failure and keeps the reason for GetLastErrorMsg.
package com.milerel.kclientlibv40;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class SSHFTPClient {
	private Session session;
	private ChannelSftp sftp;
	private String lastError = "";

	public void Init() {
		lastError = "";
	}

	/**
	 * Opens the session and its SFTP channel: with a password, the private key file pkeyfile or the key text
	 * keyfile. authMethod 1 offers the password as "password", 2 as "keyboard-interactive". changedPassword[0]
	 * gets the new password when the server made it change; this client sets none.
	 */
	public boolean Connect(String address, int port, String username, String password, String pkeyfile, String keyfile,
			int authMethod, String[] changedPassword, String newPassword) {
		try {
			JSch jsch = new JSch();
			if (pkeyfile.length() > 0)
				jsch.addIdentity(pkeyfile, password.length() > 0 ? password : null);
			else if (keyfile.length() > 0)
				jsch.addIdentity("key", keyfile.getBytes(StandardCharsets.UTF_8), null,
						password.length() > 0 ? password.getBytes(StandardCharsets.UTF_8) : null);
			session = jsch.getSession(username, address, port > 0 ? port : 22);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", "publickey," + (authMethod == 1 ? "password" : "keyboard-interactive"));
			session.connect(20000);
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(20000);
			changedPassword[0] = "";
			return true;
		} catch (Exception e) {
			lastError = "Error connecting to SFTP server!\r\n" + e.getMessage();
			Disconnect();
			return false;
		}
	}

	public boolean ChangeDirectory(String directory) {
		try {
			sftp.cd(directory);
			return true;
		} catch (Exception e) {
			return failed("Error changing directory!", e);
		}
	}

	/** exists[0] tells whether file is there; false only when the server could not be asked. */
	public boolean FileExists(String file, boolean[] exists) {
		try {
			sftp.stat(file);
			exists[0] = true;
			return true;
		} catch (SftpException e) {
			exists[0] = false;
			return e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || failed("Error checking if file exists!", e);
		} catch (Exception e) {
			return failed("Error checking if file exists!", e);
		}
	}

	public boolean GetFile(String remoteFile, String localFile, boolean overwrite) {
		if (!overwrite && new File(localFile).exists()) {
			lastError = "The local file already exists!";
			return false;
		}
		try {
			sftp.get(remoteFile, localFile);
			return true;
		} catch (Exception e) {
			return failed("Error downloading file!", e);
		}
	}

	public boolean PutFile(String localFile, String remoteFile, boolean overwrite) {
		boolean[] exists = new boolean[1];
		if (!overwrite && FileExists(remoteFile, exists) && exists[0]) {
			lastError = "The remote file already exists!";
			return false;
		}
		try {
			sftp.put(localFile, remoteFile);
			return true;
		} catch (Exception e) {
			return failed("Error uploading file!", e);
		}
	}

	public boolean MyCreateDirectory(String directory) {
		try {
			sftp.mkdir(directory);
			return true;
		} catch (Exception e) {
			return failed("Error creating directory!", e);
		}
	}

	/** Deletes a file, or a directory (which must be empty). */
	public boolean DeleteFileDirectory(String name) {
		try {
			if (sftp.stat(name).isDir())
				sftp.rmdir(name);
			else
				sftp.rm(name);
			return true;
		} catch (Exception e) {
			return failed("Error deleting!", e);
		}
	}

	public boolean RenameFile(String name, String newName) {
		try {
			sftp.rename(name, newName);
			return true;
		} catch (Exception e) {
			return failed("Error renaming!", e);
		}
	}

	/**
	 * Lists the folder of path whose names match its last part (a mask with * and ?; all when path is empty or
	 * ends with '/'): the files, joined by separator, in files[0] and their count in fileCount[0], the folders in
	 * folders[0] and folderCount[0].
	 */
	public boolean ListFiles(String path, String[] files, int[] fileCount, String[] folders, int[] folderCount, String separator) {
		int slash = path.lastIndexOf('/');
		String folder = slash < 0 ? "." : (slash == 0 ? "/" : path.substring(0, slash));
		String mask = path.substring(slash + 1);
		if (mask.length() == 0)
			mask = "*";
		String regex = mask.replace(".", "\\.").replace("?", ".").replace("*", ".*");
		StringBuilder fileList = new StringBuilder();
		StringBuilder folderList = new StringBuilder();
		fileCount[0] = folderCount[0] = 0;
		try {
			Vector<ChannelSftp.LsEntry> entries = sftp.ls(folder);
			for (ChannelSftp.LsEntry entry : entries) {
				String name = entry.getFilename();
				if (name.equals(".") || name.equals("..") || !name.matches(regex))
					continue;
				SftpATTRS attrs = entry.getAttrs();
				StringBuilder list = attrs.isDir() ? folderList : fileList;
				if (list.length() > 0)
					list.append(separator);
				list.append(name);
				if (attrs.isDir())
					folderCount[0]++;
				else
					fileCount[0]++;
			}
		} catch (Exception e) {
			return failed("Error listing files!", e);
		}
		files[0] = fileList.toString();
		folders[0] = folderList.toString();
		return true;
	}

	public String GetLastErrorMsg() {
		return lastError;
	}

	public void Disconnect() {
		if (sftp != null)
			sftp.disconnect();
		if (session != null)
			session.disconnect();
		sftp = null;
		session = null;
	}

	/** Frees the library's resources: JSch holds none beyond the sessions that Disconnect closes. */
	public static void Free() {
	}

	private boolean failed(String message, Exception e) {
		lastError = message + "\r\n" + e.getMessage();
		return false;
	}
}
