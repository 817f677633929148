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
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

/**
 * communication strategies: IP and COM
 */
public class Communicator implements CommPortOwnershipListener {
	public static final int SEND_FAILED = -2;
	public  static final int COMMAND_ERROR = -1;
	public  static final int SEND_OK = 1;

	/** object holding the communication parameters */
	CommParams commParams = new CommParams();
	
	public static final int LIST_PROGRAMS = 0x109;
	public static final int PROG_MAX_NUM = 0x110;
	public static final int MPLIST_SIZE = 0x111;
	public static final int FILE_OPEN = 0x20a;
	public static final int FILE_BLOCK_READ = 0x20b;
	public static final int FILE_BLOCK_WRITE = 0x20c;
	public static final int FILE_CLOSE = 0x20d;
	public static final int FILE_BLOCK_WRITE_C = 0x20f;
	public static final int FILE_DELETE = 0x313;
	public static final int MEASUREMENTS_EXIST = 0x11b;
	public static final int MEASUREMENTS_DELETE = 0x11c;
	public static final int LIST_FILES = 0x206;
	public static final int LIST_FILES_STATS = 0x20e;
	public static final int REBOOT = 0x306;
	public static final int RESTART = 0x307;
	public static final int INFO = 0x114;
	public static final int GET_MAX_PACKET = 0x120;
	public static final int GET_ROOT_PATH = 0x119;
	public static final int DIR_CREATE = 0x203;
	public static final int DIR_DELETE = 0x204;
	
	/** maximum length of a data packet */
	public static int MAX_DATA_LENGTH = 4096;	
	
	/** Packet available for sending */ 
	protected DataPacket sendPacket = new DataPacket();
	/** Packet available for receiving */
	protected DataPacket recPacket = new DataPacket();

	/** Whether the connection is open or not */
	protected volatile boolean open;

	/*----------------------------For direct (IP) connection attributes----------------------*/
	/** network socket */
	private Socket socket;
	/** input stream associated to the socket */
	private BufferedInputStream in;
	/** output stream associated to the socket */
	private BufferedOutputStream out;

	private byte[] byteArray = new byte[2048];
	protected ProtocolHandler protocolHandler = new ProtocolHandler();
	protected ProgressDialog pd = new ProgressDialog();
	
	
	/*---------------------------General connection attributes--------------------------------*/
	
	/** List of files to be filtered out when doing checks */ 
	protected List<String> filterList;
	/** List of files to be filtered out always */
	protected List<String> sysFilterList;
	/** Index of the measurement that will be processed */
	protected int runningIndex;
	/** Deflater used for compressions */
	protected Deflater deflater = new Deflater();

	/*----------------------For serial connections-----------------------------------------------*/
	/** serial port used for communication when IP connection is not in use */
	private SerialPort sPort;
	/** identifier associated to the serial port */
	private CommPortIdentifier portId;
	
	private ConnectDialog connectDialog = new ConnectDialog((Frame)null);
	Component parentComponent;
	/** flag used when the user canceled */
	protected boolean userCancel;
	private char separatorChar = '/';
	private String rootPath = "/LMSG/";
	private EventListenerList listeners = new EventListenerList();
	private MessageHandler messageHandler =  new DialogMessageHandler();
	private boolean localHost;
	protected static Logger logger = Logger.getLogger(Communicator.class.getName());
	protected Object cancelLock = new Object();
	protected boolean waitFlag;
	private boolean updateMaxDataLength = true;
	private Object waitObject = new Object();
	private int serverClientId;
	
	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;	
	}
	
	public MessageHandler getMessageHandler() {
		return messageHandler;
	}
	
	public void addCommListener(CommListener cl) {
		listeners.add(CommListener.class, cl);
	}

	public void removeCommListener(CommListener cl) {
		listeners.remove(CommListener.class, cl);
	}

	public boolean isConnected() {
		return open;
	}

	public boolean isCanceled() {
		return userCancel;
	}

	/*----------------------------Methods related to connection parameters------------------*/

	/**
	 * Method used to get all communication related parameters used by this object
	 * @return object holding communication parameters
	 */
	public CommParams getCommParams() {
		return commParams;
	}


	/**
	 * Method used to set the COMM parameters
	 * @param params object holding the COMM parameters
	 */
	public void setCommParams(CommParams params) {
		this.commParams = params;
		setConnectionType(params.connectionType);
	}

	/**
	 * Method used to set the parent component used for displaying dialogs
	 * @param parent parent used for displaying dialogs
	 */
	public void setParentComponent(Component parent) {
		this.parentComponent = parent;
		Component c = parent;;
		if(!(parent instanceof Window)) {
			c = SwingUtilities.windowForComponent(parent);
		}
		if (c instanceof Frame) {
            this.connectDialog = new ConnectDialog((Frame)c);
            this.pd = new ProgressDialog((Frame)c);
        } else if (c instanceof Dialog) {
            this.connectDialog = new ConnectDialog((Dialog)c);
            this.pd = new ProgressDialog((Dialog)c);
        }
		pd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		pd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				waitFlag = true;
				int n = JOptionPane.showConfirmDialog(pd,MSGCommStrings.msg_Stop_transfer,MSGCommStrings.ttl_Stop, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				waitFlag = false;
				if (n != JOptionPane.YES_OPTION) {
					synchronized(cancelLock) {
						cancelLock.notifyAll();
					}
					return;
				}
				userCancel = true;
				closeConnection(); 
				synchronized(cancelLock) {
					cancelLock.notifyAll();
				}
			}
		});
	}

	/**
	 * Method used to get the parent component
	 * @return parent component used for displaying dialogs
	 */
	public Component getParentComponent() {
		return parentComponent;
	}
	/**
	 * Method used to set the method used for connecting to the device
	 * @param conn code associated to the connection strategy (3 is serial)
	 */
	public void setConnectionType(int conn) {
		commParams.connectionType = conn;
		protocolHandler.setConnectionType(conn);
		if (conn == 3) {
			MAX_DATA_LENGTH = 1000;
		} else {
			MAX_DATA_LENGTH = 4096;
		}
	}

	/**
	 * Method used to set the IP address
	 * @param addr string with IP address
	 */
	public void setAddress(String addr) {
		commParams.IP = addr;
	}

	/**
	 * Method used to get the current IP address
	 * @return string with IP address
	 */
	public String getAddress() {
		return commParams.IP;
	}

	public String getInfo() {
		if (openConnection() == false) {
			return null;
		}

		this.sendPacket.reset();
		this.sendPacket.command = INFO;
		if (protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			closeConnection();
			return null;
		}
		
		String retval = null;
		try {
			this.recPacket.resetInput();
			if(this.recPacket.readInt()==0) {
				retval = this.recPacket.readString(4, this.recPacket.size()-4);
			}
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception while reading",ex);
		}
		
		closeConnection();
		return retval;
	}

	/**
	 * Method used to get the information needed for updating
	 * @return returns a string all set to allow the update or null if not available
	 */
	public String getInfoUpdate() {
		this.updateMaxDataLength = false;
		if (openConnection() == false) {
			return null;
		}

		String retval = "";
		String command = "getp\n";
		try {
			byte[] length = new byte[4];
			length[3] = (byte)command.length();
			out.write(length);
			out.write(command.getBytes());
			out.flush();
		} catch (IOException e) {
			logger.log(Level.FINE,"Exception",e);
			closeConnection();
			return null;
		}
		
		byte[] dataBuff = new byte[2048];
		int cnt;
		try {
			cnt = in.read(dataBuff);
		} catch (IOException exc) {
			logger.log(Level.FINE,"Exception",exc);
			return null;
		} finally {
			closeConnection();
		}
		
		// end of stream reached without any answer
		if (cnt < 0) {
			return null;
		}

		String data = new String(dataBuff,0,cnt);
		if (data.startsWith("yes")) {
			data = data.substring(3);

			StringTokenizer st = new StringTokenizer(data,";");
			String id = "";
			String cust = "";
			String order = "";
			while(st.hasMoreTokens()) {
				String par = st.nextToken();

				if(par.indexOf('=')==-1) {
					continue;
				}

				String key = par.substring(0, par.indexOf("="));
				String value = par.substring(par.indexOf("=")+1);
				if(key.equals("msgid")) {
					id = value;
				} else if (key.equals("customer")) {
					cust = value;
				} else if(key.equals("orderid")) {
					order = value;
				}
			}
			retval = id + "\n" + cust + "\n" + order + "\n\n";
		} else {
			retval = null;
		}
		
		return retval;
	}

	public String getRemoteProjectName(boolean close) {
		if(!openConnection()) {
			return null;
		}
	
		this.sendPacket.reset();
		this.sendPacket.command = 0x407;
		this.sendPacket.writeInt(1);
		this.sendPacket.writeInt(0);
		this.sendPacket.writeInt(0);
		this.sendPacket.writeBytes("propGetStr(0, 800100)",true);

		if(!protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)) {
			return null; 
		}

		if(close) {
			closeConnection();
		}

		this.recPacket.resetInput();
		try {
			int error = this.recPacket.readInt();			
			if(error != 0) {
				return null;
			}
			
			int count = this.recPacket.readInt();
			if(count <= 0) {
				return null;
			}
			
			int parId = this.recPacket.readInt();
			int dataType = this.recPacket.readInt();
			int index = this.recPacket.readInt();
			if((parId != 0) || (dataType != 1000) || (index != 1)) {
				return null;
			}
			
			return this.recPacket.readString();	
		} catch (IOException e) {
			logger.log(Level.FINE,"Exception while reading",e);
		}
		return null;
	}
	

	/**
	 * Method used to open a connection to the LMCA using the strategy set up as connectionType.
	 * The connection will be opened either by calling the correct method to open the port or
	 * by creating the connectDialog object.
	 */
	public boolean openConnection() {
		if(this.open) {
			return true;
		}
		
		localHost = false;
		boolean retval = false;
		switch(commParams.connectionType) {
		case 0:
		case 1:
			retval = openConnection(new Connector());
			break;
		case 2:
			retval= openConnection(new ServerConnector());
			break;
		case 3:
			retval = openSerialConnection();
			break;
		}
		return retval;
	}

	/**
	 * Opens a connection using the connector in a separate thread. This allows to show a waiting dialog in the mean time.
	 */
	private boolean openConnection(Runnable connector) {
		this.userCancel = false;
		connectDialog.setCanceled(false);
		new Thread(connector,"Connector").start();
		synchronized (waitObject) {
			try {
				waitObject.wait(500);
			} catch (InterruptedException e) {
				logger.log(Level.FINE,"Exception while waiting",e);
			}
		}
		if(open == false) {
			connectDialog.setLocationRelativeTo(parentComponent);
			connectDialog.showDial(true);
			connectDialog.showDialog(true);
		}
		if (connectDialog.isCanceled()) {
			this.userCancel = true;
			try {
				if((open == false) && (socket != null)) {
					socket.close();
				}
			} catch (IOException e) {
				logger.log(Level.FINE,"Exception on close socket",e);
			}
		}
		if (open == false) {
			if(!connectDialog.isCanceled()) {
				this.messageHandler.handleError(parentComponent,MSGCommStrings.msg_Unable_to_connect_to+ " " + commParams.IP);
			}
			return false;
		}
		this.sendPacket.session = 0;
		if(updateMaxDataLength) {
			updateMaxDataLength();
		}
		
		try {
			localHost = isThisMyIpAddress(InetAddress.getByName(commParams.IP));
		} catch (UnknownHostException e) {
			localHost = false;
		}
		return true;
	}

	private boolean isThisMyIpAddress(InetAddress addr) {
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;
		try {
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException ex) {
			return false;
		}
	}
	
	/**
	 * Method used to open the serial port.
	 * @return true if the port was opened successfully and false otherwise
	 */
	private boolean openSerialConnection() {
		try {
			portId = CommPortIdentifier.getPortIdentifier(commParams.serialPort );
		} catch (NoSuchPortException ex) {
			logger.log(Level.FINE,"Exception",ex);			
			logger.log(Level.INFO,"Open COM: COM doesn't exist.");
			return false;
		}

		try {
			sPort = (SerialPort)portId.open( "LMSG", 1000);
		} catch (PortInUseException ex) {
			logger.log(Level.FINE,"Exception",ex);
			logger.log(Level.INFO,"Open COM: COM already in use.");
			return false;
		}

		try {
			setConnectionParameters();
		} catch (Exception ex) {
			logger.log(Level.FINE,"Exception",ex);
			logger.log(Level.INFO,"Open COM: Unable to set parameters.");
			sPort.close();
			return false;
		}

		try {
			in = new BufferedInputStream( sPort.getInputStream());
			out = new BufferedOutputStream(sPort.getOutputStream());
			protocolHandler.setInputStream(in);
			protocolHandler.setOutputStream(out);
			protocolHandler.setOpen(true);
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception",ex);
			logger.log(Level.INFO,"Open COM: Unable to open stream.");
			sPort.close();
			return false;
		}

		try {
			sPort.addEventListener(protocolHandler);
		} catch (TooManyListenersException ex) {
			logger.log(Level.FINE,"Exception",ex);
			logger.log(Level.INFO,"Open COM: Unable to add listener.");
			sPort.close();
			return false;
		}

		sPort.notifyOnDataAvailable(true);
		sPort.notifyOnBreakInterrupt(true);
		try {
			sPort.enableReceiveTimeout(100);
		} catch (UnsupportedCommOperationException ex) {
			logger.log(Level.FINE,"Exception on enableReceiveTimeout",ex);
		}
		this.open = true;
		sendPacket.session = 0;
		sendPacket.reset();
		sendPacket.command = 0x100;
		protocolHandler.sendPacket(sendPacket, recPacket, false);
		return true;

	}

	public void ownershipChange(int type) {
	}


	/** 
	 * Updates the maximum length that can be sent using the DataPacket
	 */
	protected void updateMaxDataLength() {
		sendPacket.reset();
		sendPacket.command = GET_MAX_PACKET;
		if(protocolHandler.sendPacket(sendPacket, recPacket, true)) {
			recPacket.resetInput();
			int error = 0;
			try {
				error = recPacket.readInt();
				if(error == 0) {
					MAX_DATA_LENGTH = recPacket.readInt();
				} else {
					MAX_DATA_LENGTH = 4096;
				}
			} catch (IOException ex) {
				logger.log(Level.FINE,"Exception on reading",ex);
			}
		}
	}


	public void setConnectionParameters() throws Exception {
		try {
			sPort.setSerialPortParams(commParams.serialSpeed,
					commParams.dataBits ,
					commParams.stopBit,
					commParams.parity);
		} catch (UnsupportedCommOperationException ex) {
			throw new Exception("Unsupported parameter");
		}

		try {
			sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException ex) {
			throw new Exception("Unsupported flow control");
		}
	}

	public void closeConnection(){
		if(!this.open) {
			return;
		}
		switch(commParams.connectionType) {
		case 0:
		case 1:
			closeDirectConnection();
			break;
		case 2:
			closeRemoteConnection();
			break;
		case 3:
			closeSerialConnection();
			break;
		}
	}
	
	private void closeRemoteConnection() {
		if (open) {
			ServerComm.getInstance().sendClose(serverClientId);
			this.open = false;
			this.protocolHandler.setOpen(false);
		}
	}

	/**
	 * Method used to close the serial connection if the port is currently open
	 */
	private void closeSerialConnection() {
		if (sPort != null) {
			protocolHandler.setOpen(false);
			this.open = false;
			closeStream(out);
			closeStream(in);
			sPort.close();
		}
	}
	
	/**
	 * Method used to close a opened socket
	 */
	private void closeDirectConnection() {
		if (socket != null) {
			this.open = false;
			protocolHandler.setOpen(false);
			try {
				socket.close();
			} catch (IOException ex) {
				logger.log(Level.FINE,"Communicator.closeConnection: unable to close socket.", ex);
			}

			closeStream(out);
			closeStream(in);
		}
	}

	/**
	 * Method used to check if a file exists on the Target
	 * @param fName file that needs to be checked
	 * @return true if the file exists on the Target
	 */
	public boolean remoteFileExists(String fName) {
		if(!this.open) {
			return false;
		}

		boolean retval = true;
		this.sendPacket.reset();
		this.sendPacket.command = FILE_OPEN;
		this.sendPacket.write(0); 													//open for reading
		this.sendPacket.writeBytes(getPath(fName, false),true);

		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return false;
		}

		this.recPacket.resetInput();
		int error = 0;
		try {
			error = this.recPacket.readInt();
			if(error != 0) {
				retval = false;
			}
		} catch (IOException e) {
			logger.log(Level.FINE,"Exception on reading",e);
		}
		if(retval) {
			/* if file existed close it */
			this.sendPacket.reset();
			this.sendPacket.command = FILE_CLOSE;
			protocolHandler.sendPacket(this.sendPacket, this.recPacket, true);
		}

		return retval;
	}
	
	
	/**
	 * Method used to check if the Target is alive.
	 */
	public synchronized boolean sendPing(){
		if(this.open == false) {
			return false;
		}
		return  protocolHandler.sendPing();
	}	

	/**
	 * Method used to send a file to the remote device. Used for downloading.
	 */
	protected boolean sendFile(File f, String remoteName) {
		if(f.exists() == false) {
			return true;
		}
		int status = SEND_OK;
		this.sendPacket.reset();
		this.sendPacket.command = FILE_OPEN;
		this.sendPacket.write(1);
		this.sendPacket.writeBytes(remoteName,true);
		if (sendData() != SEND_OK) {
			return false;
		}

		this.sendPacket.reset();
		this.sendPacket.command = FILE_BLOCK_WRITE;

		int readCount = 0;
		int bufferCount = 0;
		int total = 0;

		this.pd.setCurrentValue(0);
		this.pd.setCurrentSize((int)f.length());
		BufferedInputStream bis = null;
		
		
		try {
			bis = new BufferedInputStream(new FileInputStream(f));
			
			for(readCount = bis.read(this.byteArray,0,2048); (readCount != -1) && (status == SEND_OK); readCount = bis.read(this.byteArray,0,2048)) {
				this.sendPacket.write(this.byteArray,0,readCount);
				bufferCount += readCount;
				if(bufferCount >= MAX_DATA_LENGTH) {
					status = sendData();
					if(status == SEND_OK) {
						total += bufferCount;
						this.pd.setCurrentValue(total);
						this.sendPacket.reset();
						bufferCount = 0;
					}
				}
			}

			if((bufferCount > 0) && (status == SEND_OK)) {
				status = sendData();
				total += bufferCount;
				this.pd.setCurrentValue(total);
			}
			
		} catch (IOException ex) {
			logger.log(Level.FINE,new StringBuilder("sendFile exception: ").append(f).toString(),ex);
		} finally {
			closeStream(bis);
		}

		if(status != Communicator.SEND_FAILED) {
			this.sendPacket.reset();
			this.sendPacket.command = FILE_CLOSE;
			if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
				return false;
			}
		}
		
		if(status == SEND_OK) {
			return true;
		} else {
			return false;
		}
	}	

	/**
	 * Method used to send data to the LMCA device.
	 * @return SEND_OK if successful, COMMAND_ERROR if an error was received from the LMCA,
	 * SEND_FAILED if the communication itself failed.
	 */
	protected int sendData() {
		int retval = SEND_FAILED;
		if (protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)) {
			this.recPacket.resetInput();
			int error = 0;
			try {
				error = this.recPacket.readInt();
			} catch (IOException e) {
				logger.log(Level.FINE,"Communicator.sendData: unable to send data.",e);
			}
			if (error == 0) {
				retval = SEND_OK;
			} else {
				retval = COMMAND_ERROR;
			}
		}
		
		return retval;
	}

	/**
	 * Method used to send a file using the compressed block write command.
	 * @param f file that should be uploaded
	 * @return true if the upload was successful
	 */
	protected boolean sendFileCompressed(File f, String remoteName) {
		this.sendPacket.reset();
		this.sendPacket.command = FILE_OPEN;
		this.sendPacket.reset();
		this.sendPacket.write(1);
		this.sendPacket.writeBytes(remoteName,true);
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return false;
		}

		this.recPacket.resetInput();
		int error = 0;
		try {
			error = this.recPacket.readInt();
			if(error != 0) {
				return false;
			}
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception on reading",ex);
		}

		this.sendPacket.reset();
		this.sendPacket.command = FILE_BLOCK_WRITE_C;  //Compressed write

		int count = 0;
		int pos = 0;
		boolean ok = true;
		int total = 0;
		this.pd.setCurrentValue(0);
		this.pd.setCurrentSize((int)f.length());

		try {
			FileInputStream fis = new FileInputStream(f);
			this.deflater.reset();
			while((count = fis.read(this.byteArray,0,512)) > -1) {
				this.sendPacket.write(this.byteArray,0,count);
				pos = pos + count;
				if (pos > MAX_DATA_LENGTH) {
					/* send data and check for error */
					if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)==false) {
						fis.close();
						return false;
					}
					this.recPacket.resetInput();
					error = this.recPacket.readInt();
					if (error != 0) {
						ok = false;
						break;
					}
					total += pos;
					this.pd.setCurrentValue(total);
					this.sendPacket.reset();
					pos = 0;
				}
			}

			fis.close();

			if ((pos > 0) && ok) {
				/* send remaining data */
				if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)==false) {
					return false;
				}
				total += pos;
				this.pd.setCurrentValue(total);
			}
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception on reading",ex);
		}

		this.sendPacket.reset();
		this.sendPacket.command = FILE_CLOSE;
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)==false) {
			return false;
		}

		return ok;
	}

	/**
	 * Method used to get the contents of a file from the LMCA.
	 * @param localFile file on the PC that should be created
	 * @param remoteName file on the LMCA that should be downloaded
	 * @return true if the download was successful
	 */
	protected boolean receiveFile(File localFile, String remoteName) {
		this.pd.setCurrentSize(0);
		this.pd.setCurrentValue(0);

		this.sendPacket.reset();
		this.sendPacket.command = FILE_OPEN;
		this.sendPacket.write(0);
		this.sendPacket.writeBytes(remoteName,true);
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return false;
		}

		int error = 0;
		this.recPacket.resetInput();
		try {
			error = this.recPacket.readInt();
			if(error != 0) {
				return false;
			}

			int fileSize = this.recPacket.readInt();
			this.pd.setCurrentSize(fileSize);
			this.pd.setCurrentValue(0);
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception on reading",ex);
		}

		this.sendPacket.reset();
		this.sendPacket.command = FILE_BLOCK_READ;
		this.sendPacket.writeInt(MAX_DATA_LENGTH);
		int total = 0;
		boolean result = true;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(localFile));
			do {
				if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
					result = false;
					break;
				}
				this.recPacket.resetInput();
				error = this.recPacket.readInt();
				if(error == 0) {
					this.recPacket.writeTo(bos,4);
					total += (this.recPacket.size() - 4);
					this.pd.setCurrentValue(total);
				} else if(error == 5) {
					break; 
				} else {
					result = false;
					break;
				}

			} while(true);
			bos.flush();
		} catch (IOException ex) {
			logger.log(Level.FINE,"Exception",ex);
			result = false;
		} finally {
			closeStream(bos);
		}
		this.sendPacket.reset();
		this.sendPacket.command = FILE_CLOSE;
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return false;
		}
		return result;
	}	

	/**
	 * Method used to get the server's current listing.
	 * @return names of the files (without directories) in the given remote directory
	 */
	protected List<String> listFiles(String lmcaDir) {
		List<String> fileList = new ArrayList<String>(); 
		
		if(openConnection() == false) {
			return fileList;
		}
		
		String path = getPath(lmcaDir, true);
  	
		this.sendPacket.reset();
		this.sendPacket.command = LIST_FILES;
		this.sendPacket.writeBytes(path,true);

		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return fileList;
		}

		this.recPacket.resetInput();
		try {
			if(this.recPacket.readInt() == 0) {
				StringTokenizer st = new StringTokenizer(this.recPacket.readString(4, this.recPacket.size()-4),"\n");
				String tmp = null;
				while(st.hasMoreTokens()) {
					tmp = st.nextToken();
					if(tmp.charAt(0) != 'd') {
						fileList.add(tmp.substring(1));
					}
				}
				return fileList;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Unable to get remote file list.",e);
		} 
		return fileList;
	}

	/**
	 * Method used to delete a given file on the LMCA
	 * @param remoteName name of the file including full path
	 */
	protected boolean deleteFile(String remoteName) {
		this.sendPacket.reset();
		this.sendPacket.command = FILE_DELETE;
		this.sendPacket.write(0);	//dummy char
		this.sendPacket.writeBytes(remoteName,true);
		pd.setCurrentValue(0);
		return sendCommandPacket();
	}
	
	public static InetAddress getAddress(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}
	
	
	class Connector implements Runnable {

		public Connector() {
		}

		/**
		 * Opens a direct IP socket connection to the configured address and port.
		 */
		public void run() {
			/* open a direct IP connection */
			try {
				InetAddress addr = Communicator.getAddress(commParams.IP);
				socket = new Socket(addr,	commParams.port);
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
				protocolHandler.setInputStream(in);
				protocolHandler.setOutputStream(out);
				protocolHandler.setOpen(true);
				open = true;
			} catch (UnknownHostException e) {
				logger.log(Level.FINE,"Exception",e);
				connectDialog.showDialog(false);
				if (!Thread.interrupted())
					messageHandler.handleError(parentComponent,MSGCommStrings.msg_Unable_to_find_host);
			} catch (IOException ioe) {
				logger.log(Level.FINE,"Exception",ioe);

				connectDialog.showDialog(false);
			}
			connectDialog.showDial(false);
			connectDialog.showDialog(false);
			synchronized (waitObject) {
				waitObject.notify();
			}
		}

	}
	
	class ServerConnector implements Runnable {
	
		public ServerConnector() {
		}
	
		/**
		 * Opens a connection to the device through the server.
		 */
		public void run() {
			ServerComm serverComm = ServerComm.getInstance();
			serverClientId  = serverComm.sendOpen(commParams.IP, commParams.port);
			if (serverClientId != -1) {
				InputStream is = serverComm.getInputStream(serverClientId);
				if (is != null) {
					protocolHandler.setInputStream(is);
					protocolHandler.setOutputStream(serverComm.getOutputStream(serverClientId));
					protocolHandler.setOpen(true);
					open = true;
				} else {
					logger.fine("ServerConnector: stream is null");
				}
			}
			connectDialog.showDial(false);
			connectDialog.showDialog(false);
			synchronized (waitObject) {
				waitObject.notify();
			}
		}
	
	}

	public void checkRootPath() {
		if (!openConnection())
			return;
		
		sendPacket.reset();
		this.sendPacket.command = GET_ROOT_PATH;
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true)) {
			try {
				recPacket.resetInput();
				int err = recPacket.readInt();
				if (err == 0) {
					String strReceived = recPacket.readString(4, recPacket.size()-4);
					if ((strReceived != null) && (strReceived.length()>1)) {
						separatorChar=strReceived.charAt(0);
						rootPath=strReceived.substring(1);
						
					} else {
						logger.log(Level.INFO,new StringBuilder("ERROR: string received is '").append(strReceived).append("'").toString());
					}
				} else {
					logger.log(Level.INFO,new StringBuilder("Error code returned: ").append(err).toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			logger.log(Level.INFO,"Couldn't get root path from device.");
		}
	}
	
	public String getPath(String relPath,boolean askRemote) {
		
		if (askRemote) {
			checkRootPath();
		}
		
		String path = this.rootPath + relPath;
		if (separatorChar == '\\') {
			path=path.replace('/','\\');
		} else {
			path=path.replace('\\', '/');
		}
		
		return path;
	}
	

	protected boolean dirCreate(String remoteName) {
		this.sendPacket.reset();
		this.sendPacket.command = DIR_CREATE;
		this.sendPacket.writeBytes(remoteName,true);
		return sendCommandPacket();
	}


	private boolean sendCommandPacket() {
		if(protocolHandler.sendPacket(this.sendPacket, this.recPacket, true) == false) {
			return false;
		}
		try {
			this.recPacket.resetInput();
			if(this.recPacket.readInt() != 0) {
				return false;
			}
		} catch (IOException ex) {
			logger.log(Level.INFO,"Error sending command",ex);
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	protected boolean dirDelete(String remoteName) {
		this.sendPacket.reset();
		this.sendPacket.command = DIR_DELETE;
		this.sendPacket.writeBytes(remoteName,true);
		return sendCommandPacket();
	}
	
	public boolean restart() {
		this.sendPacket.reset();
		this.sendPacket.command = RESTART;
		return sendCommandPacket();
	}
	
	public boolean isLocalhost() {
		return localHost;
	}

	protected void closeStream(Closeable c) {
		if(c != null) {
			try {
				c.close();
			} catch (IOException e) {
				logger.log(Level.FINE,"Unable to close stream",e);
			}
		}
	}
	
	public List<String> getRemoteDevices() {
		ServerComm serverComm = ServerComm.getInstance();
		serverComm.setConnectDialog(connectDialog);
		serverComm.setCommParams(commParams);
		return serverComm.getRemoteDevices();
	}
}
