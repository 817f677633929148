/*
 * Talks to a device either over a TCP socket, through a relay session held by the ServerComm
 * singleton, or over a javax.comm serial port, and then exchanges command packets with it. Each
 * operation resets the shared sendPacket, fills in a command code and arguments, and hands it with
 * recPacket to ProtocolHandler.sendPacket. It then reads the first int of the reply, where 0 means
 * success. openConnection must have succeeded before the file transfer, delete and directory
 * calls, while getInfo, listFiles and checkRootPath open the link themselves. The open flag, the
 * streams, the static MAX_DATA_LENGTH and the device root path and separator are state that later
 * calls rely on, and the progress dialog's close button can cancel a transfer by closing the
 * connection.
 */
package com.melvizo.comm;

import com.melvizo.comm.event.CommListener;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Registers as a port ownership listener, but ownershipChange is empty, so ownership events change
 * nothing.
 */
public class Communicator implements CommPortOwnershipListener  {

	/* Result of sending data/command */
	public static final int SEND_FAILED = -2;
	/**
	 * sendData returns SEND_FAILED when ProtocolHandler.sendPacket fails and COMMAND_ERROR when
	 * the reply status is nonzero; sendFile also uses COMMAND_ERROR for local read errors, and
	 * SEND_FAILED is the only result after which it skips FILE_CLOSE.
	 */
	public static final int COMMAND_ERROR = -1;
	public static final int SEND_OK = 1;

	/**
	 * Holds the connection type, address, port and serial settings; setCommParams swaps in a whole
	 * new object, so later setAddress calls write into that one.
	 */
	CommParams commParams = new CommParams();
	
	
	
	/**
	 * Commands constants
	 */
	

	public static final int LIST_PROGRAMS = 0x0109;

	public static final int PROG_MAX_NUM = 0x0110;
	public static final int MPLIST_SIZE =  0x0111;
	
	/* file access */
	public static final int FILE_OPEN = 0x020a;
	/**
	 * FILE_OPEN is sent with a leading byte 0 when a file is opened for reading or an existence
	 * check, and 1 when it is opened for writing; blocks then follow, and FILE_CLOSE ends the
	 * sequence.
	 */
	public static final int FILE_BLOCK_READ = 0x020b;
	public static final int FILE_BLOCK_WRITE = 0x020c;
	public static final int FILE_CLOSE = 0x020d;

	/**
	 * Block command used by sendFileCompressed in place of FILE_BLOCK_WRITE.
	 */
	public static final int FILE_BLOCK_WRITE_C = 0x020f;

	public static final int FILE_DELETE = 0x0313;

	public static final int MEASUREMENTS_EXIST = 0x011b;
	public static final int MEASUREMENTS_DELETE = 0x011c;

	/* file lists */
	public static final int LIST_FILES = 0x0206;
	public static final int LIST_FILES_STATS = 0x020e;

	/* Device control */
	public static final int REBOOT = 0x0306;
	public static final int RESTART = 0x0307;

	/* devinfo */
	public static final int INFO = 0x0114;

	/* get max packet length */
	public static final int GET_MAX_PACKET = 0x0120;
	/* get root path command */
	public static final int GET_ROOT_PATH = 0x0119;


	public static final int DIR_CREATE = 0x0203;
	public static final int DIR_DELETE = 0x0204;

	/**
	 * Static, so every instance shares it: setConnectionType sets 1000 for serial and 4096
	 * otherwise, and updateMaxDataLength overwrites it with the device's answer; uploads use it as
	 * the flush threshold and downloads as the requested block size.
	 */
	public static int MAX_DATA_LENGTH = 4096;
	

	/**
	 * Attributes
	 */
	
	
	/** socket objects */
	protected DataPacket sendPacket = new DataPacket();
	/**
	 * Every command method resets and refills these same two objects, so commands must run one
	 * after another; recPacket keeps the last reply until the next send.
	 */
	protected DataPacket recPacket = new DataPacket();
	/**
	 * Volatile because the connector thread sets it while openConnection reads it on the caller's
	 * thread after the join.
	 */
	protected volatile boolean open = false;
	private Socket socket;
	private BufferedInputStream in;
	private BufferedOutputStream out;
	/**
	 * Chunk buffer for reading local files: sendFile reads up to 2048 bytes per call,
	 * sendFileCompressed a quarter of that (512).
	 */
	private byte[] byteArray = new byte[2048];
	/**
	 * Framing goes through this handler; it gets its streams and open state from the connectors,
	 * from openSerialConnection and from the close methods.
	 */
	protected ProtocolHandler protocolHandler = new ProtocolHandler();
	/*
	 * Dialog and Component references
	 */
	protected ProgressDialog pd = new ProgressDialog();
	
	protected List<String> filterList;
	protected List<String> sysFilterList;
	/* current file to import */
	protected int runningIndex;
	
	protected Deflater deflater = new Deflater();

	/* serial connection */
	private javax.comm.SerialPort sPort;
	private javax.comm.CommPortIdentifier portId;

	/**
	 * Starts without an owner window; setParentComponent replaces it, and the progress dialog,
	 * with ones owned by the parent's window.
	 */
	private ConnectDialog connectDialog = new ConnectDialog((Frame) null);
	
	/**
	 * a reference to the parent-component, can be used by the messagehandler
	 */
	Component parentComponent;
	
	/* flag, if user selected cancel */
	protected boolean userCancel;
	
	/** path to files on remote */
	private char separatorChar = '/';
	/**
	 * Default root and separator until checkRootPath reads them from the device; getPath prefixes
	 * every remote name with rootPath.
	 */
	private String rootPath = "/LMSG/";
	
	/* eventListener list */
	private EventListenerList listeners = new EventListenerList();

	/**
	 * Receives the connect error messages shown by openConnection and the Connector.
	 */
	private MessageHandler messageHandler = new DialogMessageHandler();

	/**
	 * Recomputed on each successful socket or relay open; stays false for serial links.
	 */
	private boolean localHost;

	protected static Logger logger = Logger.getLogger(Communicator.class.getName());
	
	/**
	 * The progress dialog's close handler notifies this lock once the user has answered its
	 * confirmation; waitFlag is true only while that question is on screen.
	 */
	protected Object cancelLock = new Object();
	protected boolean waitFlag;

	/**
	 * getInfoUpdate sets this false and no method here sets it true again, so once that call has
	 * run, later connections keep the current MAX_DATA_LENGTH instead of asking the device.
	 */
	private boolean updateMaxDataLength = true;

	/**
	 * Session id returned by ServerComm.sendOpen; -1 means the relay open failed, and
	 * closeRemoteConnection passes the id back to close the session.
	 */
	private int serverClientId;

	/**
	 * constructor
	 */
	public Communicator() {
	}
	/**
	 * sets the messagehandler to be used
	 */
	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}
	/**
	 * returns the currently set messagehandler
	 */
	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	/**
	 * adds a commlistener
	 **/
	public void addCommListener(CommListener listener) {
		listeners.add(CommListener.class,listener);
	}
	/**
	 * removes a commlistener
	 **/
	public void removeCommListener(CommListener listener) {
		listeners.remove(CommListener.class,listener);
	}
	/**
	 * returns true if a connection is open
	 */
	public boolean isConnected() {
		// Reflects the open flag that the connectors and openSerialConnection set and the close
		// methods clear.
		return open;
	}
	public boolean isCanceled() {
		return userCancel;
	}

	public CommParams getCommParams() {
		return commParams;
	}
	public void setCommParams(CommParams commParams) {
		this.commParams = commParams;
		// Also pushes the type to the protocol handler and resets the shared MAX_DATA_LENGTH to
		// the default for that type.
		setConnectionType(commParams.connectionType);
	}
	public void setParentComponent(Component parentComponent) {
		this.parentComponent = parentComponent;
		/* try to get the frame */
		Component component = parentComponent;

		// A component that is not itself a window is mapped to the window that contains it, so the
		// dialogs get the right owner.
		if (!(parentComponent instanceof Window)) {
			component = SwingUtilities.windowForComponent(parentComponent);
		}

		// When the window is neither a Frame nor a Dialog, the previous dialogs are kept and the
		// close listener below is attached to that same progress dialog.
		if (component instanceof Frame) {
			connectDialog = new ConnectDialog((Frame) component);
			pd = new ProgressDialog((Frame) component);
		}
		else if (component instanceof Dialog) {
			connectDialog = new ConnectDialog((Dialog) component);
			pd = new ProgressDialog((Dialog) component);
		}

		// Closing the progress window does nothing by itself; the listener below asks first and
		// cancels only on Yes.
		pd.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pd.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {

					waitFlag = true;
  					int ret = JOptionPane.showConfirmDialog(pd,
							MSGCommStrings.msg_Stop_transfer,
							MSGCommStrings.ttl_Stop,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					waitFlag = false;
					// On any answer but Yes, waiters on cancelLock are woken so the transfer
					// carries on.
					if (ret != JOptionPane.YES_OPTION) {
						/* return to transfer */
						synchronized(cancelLock) {
							cancelLock.notifyAll();
						}
						return;
					}

					// The cancel flag is set and the connection closed before the notify, so a
					// woken waiter already sees both.
					userCancel = true;
					closeConnection();
					synchronized(cancelLock) {
						cancelLock.notifyAll();
					}
				}
			});
	}

	public Component getParentComponent() {
		return parentComponent;
	}
	
	/**
	 * set connection type
	 */
	public void setConnectionType(int type) {
		this.commParams.connectionType = type;
		protocolHandler.setConnectionType(type);
		/* serial connection */
		if (type == CommParams.SERIAL_CONN) {
			// For example, switching to SERIAL_CONN limits uploads to 1000-byte flushes until
			// updateMaxDataLength or another type change replaces the value.
			Communicator.MAX_DATA_LENGTH = 1000;
		}
		else {
			Communicator.MAX_DATA_LENGTH = 4096;
		}
	}
	
	/**
	 * set the socket address
	 */
	public void setAddress(String address) {
		this.commParams.IP = address;
	}
	/**
	 * get the socket address
	 */
	public String getAddress() {
		return commParams.IP;
	}
	/**
	 * Connects to the device and returns the device information
	 */
	public String getInfo() {
		String s = null;
		// openConnection returns true at once for a link that is already open, and this method
		// closes the link at the end either way, including one the caller opened.
		if (!openConnection()) {
			return s;
		}

		sendPacket.reset();
		sendPacket.command = INFO;

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			closeConnection();
			return s;
		}

		try {
			recPacket.resetInput();
			if (recPacket.readInt() == 0) {
				// The reply text starts after the 4-byte status and runs to the end of the packet.
				s = recPacket.readString(4, recPacket.size() - 4);
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception while reading", e);
		}
		
		closeConnection();
		
		return s;
	}
	
	/**
	 * Connects to the device and gets the device information for update
	 */
	public String getInfoUpdate() {
		
		// This exchange bypasses the packet layer, so the maximum-length query is switched off
		// before opening.
		updateMaxDataLength = false;
		boolean connected = false;
		
		connected = openConnection();
		
		if (!connected) {
			return null;
		}
		
		String retString = "";

		/* send update request */
		String command = "getp\n";
		try {
			byte[] bytes = new byte[4];
			// Raw frame: a 4-byte header whose last byte holds the command length (5 for
			// "getp\n"), followed by the ASCII command.
			bytes[3] = (byte) command.length();

			out.write(bytes);
			out.write(command.getBytes());

			out.flush();
			
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception", e);
			closeConnection();
			return null;
		}

		/*
		 * read update information,
		 * returned without packet overhead!!
		 */
		 
		byte[] answerArray = new byte[2048];

		int readInt;
		try {
			// A single read of at most 2048 bytes is taken as the whole answer; the finally block
			// closes the connection whether or not it succeeds.
			readInt = in.read(answerArray);
		}
			
		catch (IOException e) {
			logger.log(Level.FINE, "Exception", e);
			return null;
		} 
		finally {
			closeConnection();
		}

		/* end of stream, no answer received */
		if (readInt == -1) {
			return null;
		}

		String  answer = new String(answerArray, 0, readInt);
			
		// Only answers starting with "yes" count; the rest is semicolon-separated key=value
		// fields, for example "yesmsgid=7;customer=ab;orderid=9" gives "7\n9\nab\n\n". Tokens
		// without '=' and unknown keys are ignored, and a missing key leaves an empty line.
		if (answer.startsWith("yes")) {
			answer = answer.substring(3);
			StringTokenizer st = new StringTokenizer(answer, ";");
				
			String myMsgId = "";
			String customerId = "";
			String orderId = "";
				
			String fieldId, fieldValue;
				
			while(st.hasMoreTokens()) {
				fieldId = st.nextToken();

				if (fieldId.indexOf('=') == -1) {
					continue;
				}
				fieldValue = fieldId.substring(fieldId.indexOf("=") + 1);
				fieldId = fieldId.substring(0, fieldId.indexOf("="));
				
				if (fieldId.equals("msgid")) {
					myMsgId = fieldValue;
				}
				else if (fieldId.equals("customer")) {
					customerId = fieldValue;
				}
				else if (fieldId.equals("orderid")) {
					orderId = fieldValue;
				}
			}
			/* now return the string to compare it with the settings */
			return myMsgId + "\n" + orderId + "\n" + customerId + "\n\n";
		}
	
		return null;
	}
	
	/**
		 * gets the current project name
		 */
	public String getRemoteProjectName(boolean toClose) {
		if (!openConnection()) {
			return null;
		}

		DataPacket packet = sendPacket;
		
		packet.reset();
		// Property query command; the reply is read below.
		packet.command = 0x0407;
		packet.writeInt(1); // count of properties
		packet.writeInt(0); // screen number (0 = active screen)
		packet.writeInt(0); // execution line, should always be active line 0
		packet.writeBytes("propGetStr(0, 800100)", true); // property string
		
		// A send failure returns null without closing the link, whatever toClose says.
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			return null;
		}
		
		if (toClose) {
			// Closing first is fine because the reply is already held in recPacket.
			closeConnection();
		}
		recPacket.resetInput();
		try {
			if (recPacket.readInt() != 0) {
				return null;
			}
			// After the status comes a property count that must be positive.
			if (recPacket.readInt() <= 0) {
				return null;
			}
			int propError = recPacket.readInt();
			int propType = recPacket.readInt();
			int propCount = recPacket.readInt();
			// The first property must report no error, type code 1000 and exactly one value,
			// otherwise null is returned.
			if (propError != 0 || propType != 1000 || propCount != 1) {
				return null;
			}
			String name = recPacket.readString();
			
			return name;
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception while reading", e);
		}	
		return null;
	}

	/**
	 * opens a connection by using a background thread.
	 */
	public boolean openConnection() {
		// An open link is reused as is, even if the connection type has since changed.
		if (open){
			return true;
		}
		
		localHost = false;
		
		boolean localOpen = false;
		
		switch (commParams.connectionType) {
			
		case CommParams.LAN_CONN:
		case CommParams.DIRECT_CONN:
			localOpen = openConnection(new Connector());
			break;
		case CommParams.SERVER_CONN:
			localOpen = openConnection(new ServerConnector());
			break;
		case CommParams.SERIAL_CONN:
			localOpen = openSerialConnection();
			break;
		// An unknown connection type leaves localOpen false, so the call fails without any
		// message.
		default:
			break;
		}

		return localOpen;
	}
	
	/**
	 * Runs the connector on its own "Connector" thread and waits up to 500 ms; only a slower
	 * connect shows the connect dialog, which the connector hides when it finishes.
	 */
	private boolean openConnection(Runnable connectRunnable) {
		userCancel = false;
		connectDialog.setCanceled(false);
		Thread connectThread = new Thread(connectRunnable, "Connector");
		connectThread.start();
		
		try {
			connectThread.join(500);
		}
		catch (InterruptedException e) {
			logger.log(Level.FINE, "Exception while waiting", e);
		}
		
		if (!open && connectThread.isAlive()) {
			connectDialog.setLocationRelativeTo(parentComponent);
			connectDialog.showDial(true);
			connectDialog.showDialog(true);
		}
		
		// On cancel, a socket the connector already assigned while open is still false is closed
		// so that half-made link is dropped.
		if (connectDialog.isCanceled()) {
			userCancel = true;
			
			try {
				if (!open && socket != null) {
					socket.close();
				}
			}
			catch (IOException e) {
				logger.log(Level.FINE, "Exception on close socket", e);
			}
			
		}
		
		if (!open) {
			// A user cancel is not reported as an error; every other failure is.
			if (!connectDialog.isCanceled()) {
				messageHandler.handleError(parentComponent,
						MSGCommStrings.msg_Unable_to_connect_to + " " + commParams.IP);
			}
			
			return false;
		}

		/* send ID */
		sendPacket.session = 0;

		/* get maximum length for a package */
		if (updateMaxDataLength) {
			updateMaxDataLength();
		}
		
		try {
			InetAddress host = InetAddress.getByName(commParams.IP);
			localHost = isThisMyIpAddress(host);
		}
		catch (UnknownHostException e) {
			localHost = false;
		}
		

		return true;
	}

	private boolean isThisMyIpAddress(InetAddress addr) {

		// wildcard and loopback addresses are local
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;

		// check if the address is defined on this machine
		try {
			return NetworkInterface.getByInetAddress(addr) != null;
		}
		catch (SocketException e) {
			return false;
		}
	}
	
	/**
	 * Each step after the port is opened closes the port again if it fails, so a failed open
	 * leaves no port held; the port is requested under the owner name "LMSG" with a 1000 ms wait.
	 */
	private boolean openSerialConnection() {
		try {
			portId = javax.comm.CommPortIdentifier.getPortIdentifier(
					commParams.serialPort);
		}
		catch (NoSuchPortException nspe) {
			logger.log(Level.FINE, "Exception", nspe);
			logger.log(Level.INFO, "Open COM: COM doesn't exist.");
			return false;
		}
		try {
			sPort = (javax.comm.SerialPort) portId.open("LMSG", 1000);
		}
		catch (javax.comm.PortInUseException ex) {
			logger.log(Level.FINE, "Exception", ex);
			logger.log(Level.INFO, "Open COM: COM already in use.");
			return false;
		}
		try {
			setConnectionParameters();
		}
		catch (Exception ex) {
			logger.log(Level.FINE, "Exception", ex);
			logger.log(Level.INFO, "Open COM: Unable to set parameters.");
			sPort.close();
			return false;
		}
		try {
			in = new BufferedInputStream(sPort.getInputStream());
			out = new BufferedOutputStream(sPort.getOutputStream());
			protocolHandler.setInputStream(in);
			protocolHandler.setOutputStream(out);
			protocolHandler.setOpen(true);
		}
		catch (java.io.IOException ex) {
			logger.log(Level.FINE, "Exception", ex);
			logger.log(Level.INFO, "Open COM: Unable to open stream.");
			sPort.close();
			return false;
		}
		try {
			// The protocol handler is the port's event listener and is told of incoming data and
			// break interrupts.
			sPort.addEventListener(protocolHandler);
		}
		catch (java.util.TooManyListenersException ex) {
			logger.log(Level.FINE, "Exception", ex);
			logger.log(Level.INFO, "Open COM: Unable to add listener.");
			sPort.close();
			return false;
		}
		sPort.notifyOnDataAvailable(true);
		sPort.notifyOnBreakInterrupt(true);
		try {
			// The 100 ms receive timeout is optional; a port without it is still used.
			sPort.enableReceiveTimeout(100);
		}
		catch (javax.comm.UnsupportedCommOperationException
						ex) {
			logger.log(Level.FINE, "Exception on enableReceiveTimeout", ex);
		}
			
		// Serial links do not go through the connect dialog, and userCancel is left as it was.
		open = true;

		/* send ID */
		sendPacket.session = 0;
		sendPacket.reset();
		// Command 0x0100 goes out with session 0 and the third argument false, unlike the other
		// calls, and its result is ignored.
		sendPacket.command = 0x0100;
		protocolHandler.sendPacket(sendPacket, recPacket, false);

			
		return true;
	}

	public void ownershipChange(int eventType) {
	}
	
	/**
	 * get maximum data length from device
	 * and update maxLength value
	 */
	protected void updateMaxDataLength() {
		// Get max packet length from target
		sendPacket.reset();
		sendPacket.command = GET_MAX_PACKET;
		
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			return;
		}
		recPacket.resetInput();
		
		int maxPacketLength = 0;

		try {
			if (recPacket.readInt() == 0) {
				// For example, a reply of status 0 and 2048 sets MAX_DATA_LENGTH to 2048 for every
				// instance.
				maxPacketLength = recPacket.readInt();
				MAX_DATA_LENGTH  = maxPacketLength;
			}
			else {
				/* use default value */
				MAX_DATA_LENGTH = 4096;
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception on reading", e);
		}
	}


	/**
	 * Needs sPort already opened; unsupported speed, framing or flow settings come back as a plain
	 * Exception, which openSerialConnection catches by closing the port.
	 */
	public void setConnectionParameters() throws Exception {
		/* Set serial parameters  */
		try {
			sPort.setSerialPortParams(commParams.serialSpeed,
								commParams.dataBits,
								commParams.stopBit,
								commParams.parity);
		}
		catch (javax.comm.UnsupportedCommOperationException
						ex) {
				throw new Exception("Unsupported parameter");
			}
			/* Disble flow control */
			try {
				sPort.setFlowControlMode(javax.comm.SerialPort.FLOWCONTROL_NONE);
			}
			catch (javax.comm.UnsupportedCommOperationException
						ex) {
 				throw new Exception("Unsupported flow control");
			}
	}

	/**
	 * Chooses the close routine by the connection type in effect at close time, so changing the
	 * type while a link is open routes to a different routine.
	 */
	public void closeConnection() {

		if (!open) {
			return;
		}
			
		switch (commParams.connectionType) {
		
		case CommParams.LAN_CONN:
		case CommParams.DIRECT_CONN:
			closeDirectConnection();
			break;
		case CommParams.SERVER_CONN:
			closeRemoteConnection();
			break;
		case CommParams.SERIAL_CONN:
			closeSerialConnection();
			break;
		default:
			break;
		}
		
	}
	
	private void closeRemoteConnection() {
		if (open) {
			// Only the relay session is ended here; the wrapped relay streams are not closed by
			// this method.
			ServerComm.getInstance().sendClose(serverClientId);
			open = false;
			protocolHandler.setOpen(false);
		}
	}
	private void closeSerialConnection() {
		if (sPort != null) {
			// Flags are cleared before the streams close, so the protocol handler is marked closed
			// first; the output side closes before the input side, then the port.
			protocolHandler.setOpen(false);
			open = false;
			
			/* close the streams */
			closeStream(out);
			closeStream(in);
			
			sPort.close();
		}
	}
	
	private void closeDirectConnection() {

		if (socket == null) {

			return;
		}
		// Flags are cleared first; closing the socket also closes its own streams, and the
		// buffered wrappers are closed after it.
		open = false;
		protocolHandler.setOpen(false);
		
		try {
			socket.close();
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Communicator.closeConnection: unable to close socket.", e);
		}
		closeStream(out);
		closeStream(in);
	}
	/**
	 * returns true if the file exists on the device
	 */
	public boolean remoteFileExists(String remoteName) {
		if (!open) {
			return false;
		}
		
		boolean exists = true;
					
		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.write(0);
		sendPacket.writeBytes(getPath(remoteName, false), true);
		
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {	
			return false;
		}

		recPacket.resetInput();
		
		try {
			if (recPacket.readInt() != 0) {
				exists = false;
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception on reading", e);
		}
		
		
		if (exists) {
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			// A found file is closed again so the device keeps no handle open; the reply to the
			// close is not checked.
			protocolHandler.sendPacket(sendPacket, recPacket, true);	
		}
		return exists;
	}

	/**
	 * send a ping
	 */
	public synchronized boolean sendPing() {
		if (!open) {
			return false;
		}
		
		return protocolHandler.sendPing();
		
	}
	
	/**
		 * sends a file to the device
		 */
	protected boolean sendFile (File localFile, String remoteFile) {
		if (!localFile.exists()) {
			return true;
		}
			
		int ret = SEND_OK;
		
		/* send the remote name of the file to write */
		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.write(1);
		sendPacket.writeBytes(remoteFile, true);
		ret = sendData();
		if (ret != SEND_OK) {
			return false;
		}
		
		sendPacket.reset();
		sendPacket.command = FILE_BLOCK_WRITE;
		

		int readInt;
		int readLength = 0;
		int totalWritten = 0;
		pd.setCurrentValue(0);
		pd.setCurrentSize((int) localFile.length());

		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(localFile));
					
			/* At the end of the file, read will return -1 */
			readInt = in.read(byteArray, 0, byteArray.length);

			// The loop stops at end of file or at the first block send that does not return
			// SEND_OK; after a failed block the packet and counter are not reset.
			while ((readInt != -1) && (ret == SEND_OK)) {
				/* create data packet */
				if (readInt != -1) {
					sendPacket.write(byteArray, 0, readInt);
					readLength += readInt;
							
					// Data piles up until at least MAX_DATA_LENGTH bytes are waiting, so one
					// packet can hold up to MAX_DATA_LENGTH + 2047 bytes; with 4096, two full
					// 2048-byte reads make a 4096-byte packet, and with 1000, one full read is
					// sent as a 2048-byte packet.
					if (readLength >= Communicator.MAX_DATA_LENGTH) {
						ret = sendData();
								
						if (ret == SEND_OK) {
							totalWritten += readLength;
							pd.setCurrentValue(totalWritten);
							/* reset packet and length counter */
							sendPacket.reset();
							readLength = 0;
						}
					}
				}
		
				readInt = in.read(byteArray, 0, byteArray.length);				
			} // while
		
			/* now send end of function */
			/* send remaining data */
				
			if ((readLength > 0) && (ret == SEND_OK)) {
				ret = sendData();
				pd.setCurrentValue(totalWritten + readLength);
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "sendFile exception: " + localFile, e);
			// A local read error still lets FILE_CLOSE go out, since only SEND_FAILED skips it.
			ret = COMMAND_ERROR;
		}
		finally {
			closeStream(in);
		}
			
		/* Close file */
		if (ret != SEND_FAILED) {
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			// The close reply status is not checked; only a failed send of the close turns the
			// result false.
			if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
				return false;
			}
		}
		if (ret == SEND_OK) {
			return true;
		}
	
		return false;
	}

/**
	 * helper method for the send method
	 * @return result of sendPacket
	 */
	protected int sendData() {
		// A read error on the reply leaves error at 0, so the result is then SEND_OK.
		int sendResult = Communicator.SEND_FAILED;

		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();

			int error = 0;
			
			try {
				error = recPacket.readInt();
			}
			catch (IOException e) {
				logger.log(Level.FINE, "Communicator.sendData: unable to send data.", e);
			}			


			if (error == 0) {
				/* data send ok */
				sendResult = Communicator.SEND_OK;
			}
			else {
				/* error occured */
				sendResult = Communicator.COMMAND_ERROR;
			}
		}
		
		return sendResult;
	}


	/**
	 * Opens the remote file for writing (mode 1) and refuses a nonzero status; remoteFile is used
	 * as given.
	 */
	protected boolean sendFileCompressed (File localFile, String remoteFile) {
			
		sendPacket.reset();
		sendPacket.command = FILE_OPEN;
		sendPacket.reset();
		sendPacket.write(1);
		sendPacket.writeBytes(remoteFile, true);

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			return false;
		}

		recPacket.resetInput();
		int readInt;

		try {
			if (recPacket.readInt() != 0) {
				return false;
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Exception on reading", e);
		}
		
			
			sendPacket.reset();
			sendPacket.command = FILE_BLOCK_WRITE_C;

			int localReadInt = 0;
			int bytesSend = 0;
			boolean fileWriteOk = true;
			
			int totalWritten = 0;
			pd.setCurrentValue(0);
			pd.setCurrentSize((int) localFile.length());

			try {
				FileInputStream in = new FileInputStream(localFile);
				/* At the eof, read will return -1 */

				deflater.reset();

				// Reads 512-byte chunks and sends once the total is strictly greater than
				// MAX_DATA_LENGTH; with 4096 that is after 9 chunks, 4608 bytes.
				readInt = in.read(byteArray, 0, (byteArray.length / 4));

				while (readInt > -1) {
					/* create data packet */
					sendPacket.write(byteArray, 0, readInt);
					localReadInt += readInt;
					
					if (localReadInt > Communicator.MAX_DATA_LENGTH){
						if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
							in.close();
							return false;
						}
						
						recPacket.resetInput();
						// A nonzero block status stops the upload with fileWriteOk false, but
						// FILE_CLOSE is still sent below.
						if (recPacket.readInt() != 0) {
								fileWriteOk = false;
								break;
						}
						totalWritten += localReadInt;
						pd.setCurrentValue(totalWritten);
		
						/* reset packet and length counter */
						sendPacket.reset();
						localReadInt = 0;
					}
							
					readInt = in.read(byteArray, 0, (byteArray.length / 4));
				} // while

				in.close();


				/* now send end of function */
				/* send remaining data */
				if ((localReadInt > 0) && fileWriteOk) {
					if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
						return false;
					}
					pd.setCurrentValue(totalWritten + localReadInt);
				}
			}
			catch (IOException e) {
				// A local read error, including a missing file, is only logged; the method still
				// sends FILE_CLOSE and returns fileWriteOk.
				logger.log(Level.FINE, "Exception on reading", e);
			}
			
			/* Close file */
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
				return false;
			}
			
			// Check for error
			return fileWriteOk;
	}

	
	/**
	 * Opens the file for reading (mode 0) with the name used as given; the reply carries a status
	 * and then the file size, which becomes the progress total.
	 */
	protected boolean receiveFile(File localFile, String file) {
		pd.setCurrentSize(0);
		pd.setCurrentValue(0);
			/* send the remote name of the file to open */
			sendPacket.reset();
			sendPacket.command = FILE_OPEN;
			sendPacket.write(0);
			sendPacket.writeBytes(file, true);
			if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
				return false;
			}

			recPacket.resetInput();
			int readInt;

			try {
				if (recPacket.readInt() != 0) {
					return false;
				}
				readInt = recPacket.readInt();
				pd.setCurrentSize(readInt);
				pd.setCurrentValue(0);
			}
			catch (IOException e) {
				logger.log(Level.FINE, "Exception on reading", e);
			}
			
			
			sendPacket.reset();
			sendPacket.command = FILE_BLOCK_READ;
			// The same request, asking for MAX_DATA_LENGTH bytes, is sent again on each pass of
			// the loop below.
			sendPacket.writeInt(Communicator.MAX_DATA_LENGTH);

			boolean result = true;
			int localReadInt = 0;
			
			BufferedOutputStream out = null;
			try {
				// The local file is created or truncated before the first block, so a failed
				// download leaves a partial file.
				out = new BufferedOutputStream(new FileOutputStream(localFile));
				
				while (true) {
					if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
						result = false;
						break;
					}
	
					recPacket.resetInput();
					int i = recPacket.readInt();
					
					if (i == 0) {					
						/* buffer data to file */
						recPacket.writeTo(out, 4);
						// Each payload is the reply minus its 4-byte status.
						localReadInt += (recPacket.size() - 4);
						
						pd.setCurrentValue(localReadInt);
					}
					else {
						// Status 5 ends the loop as a normal end of file; any other nonzero status
						// ends it as a failure.
						if (i != 5) {
							result = false;
						}
						break;
					}
				}
				out.flush();
			}
			catch (IOException e) {
				logger.log(Level.FINE, "Exception", e);
				result = false;
			}
			finally {
				closeStream(out);
			}
			

			/* send the close command: */
			sendPacket.reset();
			sendPacket.command = FILE_CLOSE;
			// FILE_CLOSE goes out after every download that got past the open, successful or not.
			if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
				return false;
			}
			
			// Check for error
			return result;
	}
	/**
	 * get a list of all files in a directory
	 */
	protected List<String> listFiles(String dir) {
		List<String> list = new ArrayList<String>();
		
		if (!openConnection()) {
			return list;
		}

		String rPathName = getPath(dir, true);
	
		/*
		 * Initialize buffer
		 */
		sendPacket.reset();
		sendPacket.command = LIST_FILES;
		sendPacket.writeBytes(rPathName, true); 

		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			return list;
		}

		recPacket.resetInput();
		
		try {	
			if (recPacket.readInt() == 0) {
				String tText = recPacket.readString(4, recPacket.size() - 4);
					// Entries are newline-separated and start with a one-character type flag;
					// StringTokenizer drops empty lines, so charAt(0) always has a character.
					StringTokenizer stk = new StringTokenizer(tText, "\n");
					
					String fileName;
					while (stk.hasMoreTokens()) {
						fileName = stk.nextToken();
							
						/* don't show directories  */
						if (fileName.charAt(0) != 'd') {
							list.add(fileName.substring(1));
						}
					}
			}
		}
		catch (Exception e) {
			/* Something bad happened */
			logger.log(Level.SEVERE, "Unable to get remote file list.", e);
		}		
		
		return list;
	}

	
	/**
	 * deletes a file from the device
	 * return true is successful
	 */
	protected boolean deleteFile(String name) {
		
		sendPacket.reset();
		sendPacket.command = FILE_DELETE;
		sendPacket.write(0);
		sendPacket.writeBytes(name, true);
		
		pd.setCurrentValue(0);
		
		return sendCommandPacket		();
	}
	/**
	 * returns the INET-address for a given display-string
	 */
	public static InetAddress getAddress (String name) throws UnknownHostException {
		return InetAddress.getByName(name);
	}
	/**
		 * Reads the root path for files and directories from the target device
		 */
	public void checkRootPath() {
			
		if (!openConnection()) {
			return;
		}

		// Get ROOT path from target
		sendPacket.reset();
		sendPacket.command = GET_ROOT_PATH;
			
		if (!protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			logger.log(Level.INFO, "Couldn't get root path from device.");
			return;
		}

		try{
			recPacket.resetInput();
				
			int value = recPacket.readInt();
			
			if (value == 0) {
				String str = recPacket.readString(4, recPacket.size() - 4);
				// Replies of fewer than two characters, or with a nonzero status, keep the
				// previous root and separator.
				if (str != null && str.length() > 1) {
					separatorChar = str.charAt(0);
					rootPath = str.substring(1);
				}
				else {
					logger.log(Level.INFO,
						"ERROR: string received is '" + str + "'");
				}
			}
			else {
				/* handle error */
				logger.log(Level.INFO, "Error code returned: " + value);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
		 * returns the pathname on the remote device
		 * 
		 * param checkRoot - if true, the root path is read from the
		 * device first.
		 * ONLY call any getPath method if you're sure you connected
		 * before!
		 */
	public String getPath(String path, boolean checkRoot) {
		if (checkRoot) {
			/* check root path */
			checkRootPath();
		}
		String newPath = rootPath + path;
		
		String result = "";
		
		/* reverse path */
		if (separatorChar == '\\') {
			result = newPath.replace('/', '\\');
		}
		else {
			/* using "/" as separator */
			result = newPath.replace('\\', '/');
		}
		
		return result;
	}

	/**
	 * The directory name is sent as given, with no root prefix; the result comes from
	 * sendCommandPacket.
	 */
	protected boolean dirCreate(String dir) {
		sendPacket.reset();
		sendPacket.command = DIR_CREATE;
		sendPacket.writeBytes(dir, true);
		return sendCommandPacket();
	}
	
	/**
	 * True only when the send succeeds and the reply status is 0; a read error counts as failure.
	 */
	private boolean sendCommandPacket() {
		if (protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			try {
				recPacket.resetInput();
				
				if (recPacket.readInt() == 0) {
					return true;
				}
				return false;
			} catch (IOException e) {
				logger.log(Level.INFO, "Error sending command", e);
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	protected boolean dirDelete(String dir) {
		sendPacket.reset();
		sendPacket.command = DIR_DELETE;
		sendPacket.writeBytes(dir, true);
		return sendCommandPacket();
	}
	/**
	 * Sends RESTART with no arguments over the link that is already open.
	 */
	public boolean restart() {
		sendPacket.reset();
		sendPacket.command = RESTART;
		return sendCommandPacket();
	}
	
	public boolean isLocalhost() {
		return localHost;
	}
	
	/**
	 * Accepts null and only logs close errors, so callers can use it in finally blocks.
	 */
	protected void closeStream(Closeable closed) {
		if (closed != null) {
			try {
				closed.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "Unable to close stream", e);
			}
		}
	}

	/**
	 * Gives the shared ServerComm this instance's connect dialog and params before asking,
	 * replacing whatever another caller set.
	 */
	public List<String> getRemoteDevices() {
		ServerComm comm = ServerComm.getInstance();
		comm.setConnectDialog(connectDialog);
		comm.setCommParams(commParams);
		return comm.getRemoteDevices();
		
	}

	class Connector implements Runnable {
		
		public Connector() {
		}
		/**
		 * The streams are handed to the protocol handler before open is set, so openConnection
		 * sees a true flag only once the streams are ready.
		 */
		public void run() {
			try {
				InetAddress address = getAddress(commParams.IP);
				socket = new Socket(address, commParams.port);
				
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				protocolHandler.setInputStream(in);
				protocolHandler.setOutputStream(out);
				protocolHandler.setOpen(true);
				open = true;
			}
			catch (UnknownHostException e) {
				/* Couldn't find host */
				logger.log(Level.FINE, "Exception", e);
				
				connectDialog.showDialog(false);
				
				// Thread.interrupted also clears the flag; an interrupted connect gives no "host
				// not found" message.
				if (!Thread.interrupted()) {
					messageHandler.handleError(parentComponent, MSGCommStrings.msg_Unable_to_find_host);
				}
			}
			catch (IOException e) {
				/* Couldn't connect to the device */
				logger.log(Level.FINE, "Exception", e);
				
				connectDialog.showDialog(false);
			}
			
			// Runs on every path, so the connect dialog is hidden whether the connect worked or
			// not.
			connectDialog.showDial(false);
			connectDialog.showDialog(false);
		}
	}
	class ServerConnector implements Runnable {
		
		public ServerConnector() {
		}
		/**
		 * A -1 session id or a null input stream leaves open false, which openConnection reports
		 * as a failed connect.
		 */
		public void run() {
			ServerComm serverComm = ServerComm.getInstance();
			serverClientId = serverComm.sendOpen(commParams.IP, commParams.port);
			
			if (serverClientId != -1) {
				InputStream in = serverComm.getInputStream(serverClientId);
				if (in != null) {
					// The local in shadows the field, hence the qualified name when storing the
					// wrapped stream.
					Communicator.this.in = new BufferedInputStream(in);
					out = new BufferedOutputStream(serverComm.getOutputStream(serverClientId));
					protocolHandler.setInputStream(Communicator.this.in);
					protocolHandler.setOutputStream(out);
					protocolHandler.setOpen(true);
					open = true;
				}
				else {
					logger.fine("ServerConnector: stream is null");
				}
			}
			
			connectDialog.showDial(false);
			connectDialog.showDialog(false);
		}
	}

}
