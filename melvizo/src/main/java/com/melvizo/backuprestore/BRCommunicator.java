package com.melvizo.backuprestore;

import com.melvizo.update.Communicator;
import com.melvizo.update.ProgressDialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Backup/restore commands on the line protocol of {@link Communicator}: each is one
 * command line; file data goes to the device over the port next to it, and comes back
 * on the command connection until the device closes it.
 */
public class BRCommunicator extends Communicator {
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public BRCommunicator() {
		// the transfer progress of sendFile, in percent
		setProgressDialog(new ProgressDialog(null, "") {
			public void setValue(int value) {
				super.setValue(value);
				changes.firePropertyChange("progress", null, Integer.valueOf(value * 100 / Math.max(1, getMaximum())));
			}
		});
	}

	public void setIPAddress(String ip) {
		setAddress(ip);
	}

	public void closeConnection() {
		closeConnenction();
	}

	/**
	 * @return the system entry first, then the applications; empty if the device does not answer
	 */
	public String[] getProjects() {
		List<String> list = listApplications();
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return id, customer and order of the device, or empty strings
	 */
	public String[] getMsgInfo() {
		String[] info = {"", "", ""};
		String s = sendCommand("getp\n");
		if (s != null && s.startsWith("yes")) {
			for (String field : s.substring(3).split(";")) {
				int eq = field.indexOf('=');
				if (eq < 0)
					continue;
				String key = field.substring(0, eq), value = field.substring(eq + 1);
				if (key.equals("msgid"))
					info[0] = value;
				else if (key.equals("customer"))
					info[1] = value;
				else if (key.equals("orderid"))
					info[2] = value;
			}
		}
		return info;
	}

	public boolean removeProject(String name) {
		return isOk(sendCommand("rmap " + name + "\n"));
	}

	/** installs an application archive named <prefix>_<name>.tgz */
	public boolean addProject(File file) {
		return sendWithData("inap " + file.getName() + "\n", file);
	}

	/** puts a file on the device under the given path */
	public boolean sendFile(File file, String remotePath) {
		return sendWithData("putf " + remotePath + "\n", file);
	}

	/** fetches a file of the device; false if it has none */
	public boolean getFile(String remotePath, File file) {
		return receive("getf " + remotePath + "\n", file);
	}

	/** fetches the archive of an application */
	public boolean getProject(String name, File file) {
		return receive("geta " + name + "\n", file);
	}

	public void reboot() {
		sendCommand("rebt\n");
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changes.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changes.removePropertyChangeListener(l);
	}

	private boolean sendWithData(String command, File file) {
		if (!openConnection())
			return false;
		write(command.length());
		write(command);
		flush();
		sendFile(file);
		try {
			return isOk(readLine());
		} catch (IOException e) {
			return false;
		} finally {
			closeConnenction();
		}
	}

	private boolean receive(String command, File file) {
		if (!openConnection())
			return false;
		write(command.length());
		write(command);
		flush();
		long bytes = receiveFile(file);
		closeConnenction();
		if (bytes <= 0)
			file.delete();
		return bytes > 0;
	}

	private static boolean isOk(String answer) {
		return answer != null && answer.startsWith("ok");
	}
}
