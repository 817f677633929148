/*
 * Carries up to six numbered channels to a remote device over one TCP connection, in SERVER mode
 * (the only mode the constructor sets) through a relay that frames every write in a 20-byte
 * header. The caller first opens the connection through openConnection or getRemoteDevices, which
 * logs in to the relay, reads its client list, selects a device and requests a LIST. Only after
 * that does sendOpen call start, which launches the Pusher, which strips relay headers and pipes
 * the payload into dis, and the Receiver, which decodes MESSAGE_START messages from dis into
 * per-channel pipes. Outgoing channel bytes are buffered in a SimulatedOutputStream and sent on
 * flush through the synchronized send methods, which share one Header object. closeConnenction
 * resets the shared state and returns channel ids to the pool.
 */
package com.melvizo.comm;

import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ServerComm {

	/**
	 * Status in an OPENED reply meaning the remote side accepted the channel; any other value puts
	 * the id back in the pool.
	 */
	private static final int OPEN_OK = 1;

	private static ServerComm instance = new ServerComm();

	/**
	 * Relay frame signature; Header stores it byte-swapped, and readHeader scans for that swapped
	 * value to find the start of a frame.
	 */
	private static final int DEF_SIGNATURE = 0xBADFFBAD;

	/**
	 * Header type - SYN
	 */
	private static final int T_SYN = ntohl(1);

	/**
	 * Header type - ACK
	 */
	private static final int T_ACK = ntohl(2);

	/**
	 * Header type - DATA
	 */
	private static final int T_DATA = ntohl(8);

	/**
	 * Header type - CONTROL
	 */
	private static final int T_CONTROL = ntohl(16);

	/**
	 * Header type - MASTER
	 */
	private static final int T_MASTER = ntohl(32);

	/**
	 * Header type - SLAVE
	 */
	private static final int T_SLAVE = ntohl(64);

	/**
	 * Header type - NOTARGET
	 */
	private static final int T_NOTARGET = ntohl(128);

	/**
	 * Header type - PING
	 */
	private static final int T_PING = ntohl(1024);

	/**
	 * Frame type - INIT_M
	 */
	private static final int F_INIT_M = T_SYN | T_MASTER | T_CONTROL;

	/**
	 * Frame type - INITACK_M
	 */

	private static final int F_INITACK_M = T_ACK | T_MASTER | T_CONTROL;

	/**
	 * Frame type - SELECT
	 */
	private static final int F_SELECT = T_ACK | T_CONTROL | T_MASTER;

	/**
	 * Frame type - CANSEND_M
	 */
	private static final int F_CANSEND_M = T_ACK | T_DATA | T_MASTER;

	/**
	 * Frame type - DATA
	 */
	private static final int F_DATA = T_DATA;

	/**
	 * Frame type - DISCONNECT
	 */
	private static final int F_DISCONNECT = T_SLAVE | T_MASTER | T_NOTARGET;

	/**
	 * Frame type - PING
	 */
	private static final int F_PING = T_PING;

	/**
	 * Transport modes held in type; DIRECT reads inner messages straight from the socket, with no
	 * relay headers and no Pusher.
	 */
	public static final int DIRECT = 1;

	public static final int SERVER = 2;

	/**
	 * Marker int that begins every inner message; readers skip ints until they meet it, so stray
	 * words are passed over instead of being misread as commands.
	 */
	public static final int MESSAGE_START = 0xABBA;

	public static final int LIST = 0xC0A1;

	public static final int OPEN = 0xC0B1;

	public static final int OPENED = 0xC0B2;

	public static final int DATA = 0xC0C1;

	public static final int CLOSE = 0xC0D1;

	/**
	 * Milliseconds to wait for an OPENED reply or a LIST answer.
	 */
	public static final long TIMEOUT = 10000;

	private Socket socket;

	private DataInputStream in;

	/**
	 * Stream the Receiver decodes: in SERVER mode, the read end of the pis/pos pipe that the
	 * Pusher fills with relay DATA payloads; otherwise the socket stream itself.
	 */
	private DataInputStream dis;

	private DataOutputStream out;

	private PipedOutputStream pos;

	private PipedInputStream pis;

	/**
	 * Set last by Connector or setStreams and cleared first by closeConnenction; reader threads
	 * check it after a failure, so a read error caused by closing is neither logged nor answered
	 * with a second close.
	 */
	private volatile boolean open;

	private ConnectDialog connectDialog;

	/**
	 * Milliseconds openConnection and listRemoteDevices wait for their worker thread before
	 * showing the connect dialog, so a quick connect shows no dialog.
	 */
	private long conDialDelay = 300;

	private int type;

	/**
	 * Used for every outgoing header and for the replies read during login and select; the
	 * synchronized send methods share it, so filling and sending it must not interleave.
	 */
	private Header header;

	/**
	 * Only the Pusher reads into this, so incoming frames never overwrite the send header.
	 */
	private Header receiveHeader;

	private byte[] response;

	private CommParams commParams;

	/**
	 * Set by login when the reply is not INITACK; getClientList reads it to decide whether to
	 * retry.
	 */
	private boolean loginFailed;

	/**
	 * Names the relay flagged as available, offered to the user in DeviceSelectDialog.
	 */
	private List<String> availableClients;

	/**
	 * LIST entries from the third onward, filled by ClientLister.
	 */
	private List<String> remoteDevices;

	/**
	 * Receives remoteInfo only when LIST returned exactly one device.
	 */
	private List<MSG> remoteMSGs;

	/**
	 * Free channel ids: sendOpen pops one, and it is pushed back on a failed send, a failed open,
	 * a close or a disconnect.
	 */
	private Stack<Integer> availableChannels;

	/**
	 * Streams by id, consulted by handleOpened so an id opened again without a close reuses its
	 * streams.
	 */
	private Map<Integer, ClientStreams> streamsMap;

	/**
	 * Channels with an OPEN_OK reply that are not yet closed; getInputStream, getOutputStream,
	 * sendData and handleData look only here.
	 */
	private Map<Integer, ClientStreams> connectedStreamsMap;

	/**
	 * Monitor that handleOpened notifies so threads waiting in getInputStream or getOutputStream
	 * wake up.
	 */
	private Object waitObject = new Object();

	/**
	 * Keeps start from launching a second Pusher/Receiver pair; cleared on close so the next
	 * connection gets new ones.
	 */
	private boolean started;

	private Random random;

	private String selectedDevice;

	/**
	 * Built by select from the device name; ClientLister later gives it an IP.
	 */
	private MSG remoteInfo;

	private Logger log = Logger.getLogger(getClass().getName());

	private ServerComm() {
		type = SERVER;
		availableClients = new ArrayList<String>();
		remoteDevices = new ArrayList<String>();
		remoteMSGs = new ArrayList<MSG>();
		header = new Header();
		receiveHeader = new Header();
		streamsMap = new ConcurrentHashMap<Integer, ClientStreams>();
		connectedStreamsMap = new ConcurrentHashMap<Integer, ClientStreams>();
		availableChannels = new Stack<Integer>();

		// Pushing 5 down to 0 leaves 0 on top, so sendOpen hands out ids 0, 1, … 5 in that order,
		// at most six at once.
		for (int i = 5; i >= 0; i--) {
			availableChannels.push(i);
		}
	}

	public static ServerComm getInstance() {
		return instance;
	}

	public void setCommParams(CommParams commParams) {
		this.commParams = commParams;
	}

	public void setConnectDialog(ConnectDialog connectDialog) {
		this.connectDialog = connectDialog;
	}

	/**
	 * Connects on a Connector thread while this thread waits briefly and then shows the connect
	 * dialog, which Connector hides when it finishes or fails. Returns true if already open, or on
	 * success including, in SERVER mode, a login and a client list read; a failed login closes the
	 * connection again.
	 */
	public boolean openConnection() {

		if (open)
			return true;

		Connector connector = new Connector();

		Thread t = new Thread(connector, "ServerConnector");
		t.start();

		try {
			Thread.sleep(conDialDelay);
		} catch (InterruptedException e) {
			log.log(Level.FINE, "Exception", e);
			return false;
		}

		if (!open) {
			connectDialog.showDial(true);
			connectDialog.showDialog(true);
		}

		// If the user canceled before Connector marked the connection open, a socket already
		// created is closed rather than left connected and unused.
		if (connectDialog.isCanceled()) {
			try {
				if (!open && socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				log.log(Level.FINE, "Exception", e);
			}
		}

		if (open) {
			if (type == SERVER) {
				if (getClientList()) {
					return true;
				} else {
					closeConnenction();
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes up to five login attempts, each with a fresh random user name: an I/O failure aborts
	 * at once, while a rejected login (loginFailed) tries again. After five rejections it returns
	 * false; after a success it reads the client list that follows the acknowledgement.
	 */
	private boolean getClientList() {

		for (int i = 0; i < 5; i++) {
			loginFailed = false;

			if (!login()) {
				return false;
			}

			if (!loginFailed) {
				break;
			}
		}

		if (loginFailed) {
			return false;
		}

		return parseClients();
	}

	/**
	 * Reads a payload of header.dataSize bytes, skips past the first NUL, then reads entries made
	 * of a NUL-terminated name and one flag byte, keeping only names whose flag is 1. Example:
	 * "X\0alpha\0\1beta\0\0" gives start 2 and end 7, so "alpha" with flag 1 is kept; start 9 and
	 * end 13 give "beta" with flag 0, which is dropped; from start 15 no NUL follows, so the loop
	 * stops.
	 */
	private boolean parseClients() {

		try {
			log.fine("Reading client list...");

			// readHeader has already converted dataSize to host order, so it is a plain byte count
			// here.
			response = new byte[header.dataSize];
			in.readFully(response);

			String data = new String(response);

			int start = data.indexOf(0) + 1;
			int end = -1;
			String client;
			try {
				while ((end = data.indexOf(0, start)) > 0) {
					client = data.substring(start, end);
					start = end + 2;

					if (data.charAt(end + 1) == 1) {
						availableClients.add(client);
					}
				}
			} catch (Exception e) {
				log.log(Level.FINE, "Exception", e);
			}

			log.fine("Reading client list dome. Found "
					+ availableClients.size());

			return true;

		} catch (IOException e) {
			log.log(Level.FINE, "Exception", e);
			return false;
		}
	}

	/**
	 * Sends an INIT frame holding a random "userNNN" name and a terminating zero, then reads the
	 * reply header into header. Returns false only on I/O failure; a reply other than INITACK sets
	 * loginFailed but still returns true.
	 */
	private boolean login() {

		if (random == null) {
			random = new Random();
		}

		String user = "user" + random.nextInt(1000);

		log.finer("Logging in as " + user);

		header.type = F_INIT_M;
		// Counts the name plus its zero byte, byte-swapped for the wire; "user42" gives 7.
		header.dataSize = ntohl(user.length() + 1);
		header.packetSize = header.dataSize;

		if (!sendHeader()) {
			return false;
		}

		try {
			out.writeBytes(user);
			out.write(0);
			out.flush();

			if (!readHeader(header)) {
				return false;
			}

			if (header.type != F_INITACK_M) {

				loginFailed = true;
				log.finer("Login failed.");
			}

			log.finer("Login OK.");

			return true;

		} catch (IOException e) {
			log.log(Level.FINE, "Login exception", e);
			return false;
		}
	}

	/**
	 * Launches the reader threads once per connection: the Receiver always, and in SERVER mode the
	 * Pusher that feeds it. sendOpen calls this, so it runs after listing; ClientLister reads the
	 * socket directly and would otherwise compete with the Pusher.
	 */
	public void start() {
		if (started) {
			return;
		}

		if (type == SERVER) {
			Thread p = new Thread(new Pusher(), "Pusher");
			p.start();
		}

		Receiver r = new Receiver();
		Thread t = new Thread(r, "ServerReceiver");
		t.start();

		started = true;
	}

	/**
	 * Runs the whole connect-and-select sequence if closed; the list holds an entry only when LIST
	 * returned exactly one device.
	 */
	public List<MSG> getRemoteMSGs() {
		if (!open) {
			getRemoteDevices();
		}
		return remoteMSGs;
	}

	/**
	 * Returns the cached list while open. Otherwise it clears the cached lists, connects, lets the
	 * user pick from availableClients, selects that device and requests its list. Each failure
	 * returns the empty list, and a canceled choice or a failed select also closes the connection.
	 */
	public List<String> getRemoteDevices() {
		if (open) {
			return remoteDevices;
		}

		availableClients.clear();
		remoteDevices.clear();
		remoteMSGs.clear();

		if (!openConnection()) {
			return remoteDevices;
		}

		DeviceSelectDialog dsd = new DeviceSelectDialog(
				(Dialog) connectDialog.getParent(), availableClients);

		String deviceName = dsd.getSelectedDevice();

		if (deviceName == null) {
			closeConnenction();
			return remoteDevices;
		}

		if (!select(deviceName)) {
			log.fine("Unable to select device");
			JOptionPane.showMessageDialog(connectDialog.getParent(),
					"Unable to select device!", "Error", JOptionPane.ERROR_MESSAGE);
			closeConnenction();
			return remoteDevices;
		}

		listRemoteDevices();

		return remoteDevices;
	}

	public List<String> getKnownRemoteDevices() {
		return remoteDevices;
	}

	/**
	 * Set by ClientLister once the LIST answer is processed; listRemoteDevices reads it to decide
	 * whether to show the dialog and the error.
	 */
	private volatile boolean done;

	/**
	 * Uses the same wait-then-show-dialog pattern as openConnection; ClientLister hides the dialog
	 * on success or timeout, and the error appears whenever done is still false afterwards,
	 * including after a cancel.
	 */
	private void listRemoteDevices() {
		done = false;

		ClientLister clientLister = new ClientLister();

		Thread t = new Thread(clientLister, "ClientLister");
		t.start();

		try {
			Thread.sleep(conDialDelay);
		} catch (InterruptedException e) {
			log.log(Level.FINE, "Exception", e);
			return;
		}

		if (!done) {
			connectDialog.showDial(true);
			connectDialog.showDialog(true);
		}

		if (connectDialog.isCanceled()) {
			closeConnenction();
		}

		if (!done) {
			JOptionPane.showMessageDialog(connectDialog.getParent(),
					"Unable to connect to remote device!", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes the five header ints in order; the caller must already have byte-swapped type,
	 * dataSize and packetSize.
	 */
	private boolean sendHeader() {
		try {

			out.writeInt(header.signature);
			out.writeInt(header.headerSize);
			out.writeInt(header.type);
			out.writeInt(header.dataSize);
			out.writeInt(header.packetSize);

			return true;
		} catch (IOException e) {
			log.log(Level.FINE, "Exception", e);
			return false;
		}
	}

	/**
	 * Skips ints until one equals h.signature, then reads the other four: headerSize is ignored,
	 * type is kept in wire order to match the byte-swapped frame constants, dataSize is converted
	 * to host order and packetSize is discarded. On an I/O error it closes the connection if still
	 * open and returns false.
	 */
	private boolean readHeader(Header h) {

		try {
			DEF_SIGNATURE: while (true) {

				int sig = in.readInt();

				if (sig == h.signature) {
					break DEF_SIGNATURE;
				}
			}

			int hSize = in.readInt();
			h.type = in.readInt();

			int dummy = in.readInt();
			h.dataSize = ntohl(dummy);

			dummy = in.readInt();
		} catch (IOException e) {
			if (open) {
				log.log(Level.FINE, "Exception", e);
				closeConnenction();
			}

			return false;
		}

		return true;
	}

	public byte[] getResponse() {
		return response;
	}

	/**
	 * Sends a SELECT frame with the device name and a zero byte, and succeeds only if the reply is
	 * CANSEND. The name is split on " - " into order, customer, id and an optional hostname; with
	 * fewer than three parts remoteInfo stays empty.
	 */
	public boolean select(String device) {

		header.type = F_SELECT;
		header.dataSize = ntohl(device.length() + 1);
		header.packetSize = header.dataSize;

		if (!sendHeader()) {
			return false;
		}

		try {
			out.writeBytes(device);
			out.write(0);
			out.flush();
		} catch (Exception e) {
			log.log(Level.FINE, "Exception", e);
			return false;
		}

		if (!readHeader(header)) {
			return false;
		}

		if (header.type != F_CANSEND_M) {
			return false;
		}

		selectedDevice = device;
		remoteInfo = new MSG();
		String[] s = selectedDevice.split(" - ");
		if (s.length >= 3) {
			remoteInfo.order = s[0];
			remoteInfo.customer = s[1];
			remoteInfo.id = s[2];
			if(s.length >= 4) {
				remoteInfo.hostname = s[3];
			}
		}
		return true;
	}

	/**
	 * Uses the given streams as the connection and marks it open without a Connector; with no
	 * socket, closeConnenction skips closing one.
	 */
	public void setStreams(InputStream in, OutputStream out) {
		try {
			this.in = new DataInputStream(in);
			this.out = new DataOutputStream(out);

			open = true;
		} catch (Exception e) {
			log.log(Level.FINE, "Exception", e);
		}
	}

	/**
	 * Clears open and started first, then closes the socket streams and frees every connected
	 * channel, closing both ends of its pipe, before emptying all maps and cached lists.
	 */
	public void closeConnenction() {

		if (!open) {
			// Connection already closed
			return;
		}

		log.fine("Closing connection to remote server");

		open = false;
		started = false;

		try {
			in.close();
			out.close();
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.log(Level.FINE, "Exception", e);
		}

		// Ids still in the map were popped by sendOpen and are not on the stack, so pushing them
		// refills the pool.
		for (Integer id : connectedStreamsMap.keySet()) {
			try {
				availableChannels.push(id);
				connectedStreamsMap.get(id).in.close();
				connectedStreamsMap.get(id).inPipe.close();
			} catch (IOException e) {
				log.log(Level.FINE, "Exception", e);
			}
		}

		connectedStreamsMap.clear();
		streamsMap.clear();

		remoteDevices.clear();
		remoteMSGs.clear();

	}

	/**
	 * Sends everything buffered in the channel's SimulatedOutputStream as one DATA message and
	 * then empties the buffer; does nothing when closed or when the id is not connected. In SERVER
	 * mode the relay header adds 16 bytes for the four ints, so 100 buffered bytes give dataSize
	 * 116.
	 */
	public synchronized void sendData(int id) {
		if (!open) {
			return;
		}

		ClientStreams cs = connectedStreamsMap.get(id);
		if (cs == null) {
			return;
		}

		if (type == SERVER) {
			header.type = T_DATA;
			header.dataSize = ntohl(cs.out.size() + 8 * 2);
			header.packetSize = header.dataSize;

			if (!sendHeader()) {
				return;
			}
		}

		try {
			out.writeInt(MESSAGE_START);
			out.writeInt(DATA);
			out.writeInt(id);
			out.writeInt(cs.out.size());
			cs.out.writeTo(out);
			// The buffer is reset only after writeTo succeeds, so the bytes go out once; on an
			// IOException they stay buffered.
			cs.out.reset();

			out.flush();
		} catch (IOException e) {
			log.log(Level.FINE, "Exception", e);
		}
	}

	public synchronized int sendOpen(String cmd, int port) {
		return sendOpen(cmd, port, null);
	}

	/**
	 * Takes the next free id, sends OPEN with id, cmd and port, and returns the id at once. The
	 * channel is usable only after the Receiver handles the OPENED reply, which getInputStream and
	 * getOutputStream wait for. Returns -1 when closed, when no id is free or when the send fails,
	 * and in that case puts the id back.
	 */
	public synchronized int sendOpen(String cmd, int port, OutputStream output) {

		if (!open || availableChannels.size() == 0) {
			return -1;
		}

		start();

		int id = availableChannels.pop();

		log.fine("OPEN " + cmd + ":" + port + " id: " + id);

		if (type == SERVER) {
			header.type = T_DATA;
			// Counts writeUTF's 2-byte length prefix plus cmd.length() bytes, assuming one byte
			// per char, plus four ints; "shell" gives 5+2+16 = 23.
			header.dataSize = ntohl(cmd.length() + 2 + 8 * 2);
			header.packetSize = header.dataSize;

			if (!sendHeader()) {
				availableChannels.push(id);
				return -1;
			}
		}

		try {
			out.writeInt(MESSAGE_START);
			out.writeInt(OPEN);
			out.writeInt(id);
			out.writeUTF(cmd);
			out.writeInt(port);
			out.flush();
		} catch (Exception e) {
			log.log(Level.FINE, "Exception", e);
			availableChannels.push(id);
			return -1;
		}

		// The stored stream lets handleOpened route this channel's incoming bytes to the caller
		// instead of a pipe; removing the entry clears one left by an earlier use of the same id.
		if (output != null) {
			streamOutputMap.put(id, output);
		} else {
			streamOutputMap.remove(id);
		}
		return id;
	}

	/**
	 * Sends CLOSE with a 12-byte body of three ints, then frees the local streams and id even if
	 * the send failed.
	 */
	public synchronized void sendClose(int id) {

		if (!open) {
			return;
		}

		log.fine("CLOSE " + id);

		if (type == SERVER) {
			header.type = T_DATA;
			header.dataSize = ntohl(3 * 4);
			header.packetSize = header.dataSize;

			if (!sendHeader()) {
				return;
			}
		}

		try {
			out.writeInt(MESSAGE_START);
			out.writeInt(CLOSE);
			out.writeInt(id);
			out.flush();
		} catch (Exception e) {
			log.log(Level.FINE, "sendClose exception", e);
		}

		try {
			closeStreams(id);
		} catch (IOException e) {
			log.log(Level.FINE, "sendClose exception", e);
		}
	}

	/**
	 * Sends a header-only PING frame with no body; the Pusher also uses this to answer a server
	 * PING.
	 */
	public synchronized void sendPing() {

		if (!open) {
			return;
		}

		header.type = T_PING;
		header.dataSize = 0;
		header.packetSize = 0;

		sendHeader();
	}

	/**
	 * Returns the channel's pipe input once connected, otherwise waits up to TIMEOUT on
	 * waitObject. handleOpened wakes all waiters on any OPENED reply, so a wake for another id or
	 * for a failed open returns null before the timeout.
	 */
	public InputStream getInputStream(int id) {

		synchronized (waitObject) {
			if (connectedStreamsMap.containsKey(id)) {
				log.fine("Returning connected stream");
				return connectedStreamsMap.get(id).in;
			}

			try {
				waitObject.wait(TIMEOUT);
			} catch (InterruptedException e) {
				log.log(Level.FINE, "Exception", e);
			}
		}

		if (connectedStreamsMap.containsKey(id)) {
			return connectedStreamsMap.get(id).in;
		}

		return null;
	}

	/**
	 * Waits like getInputStream, then creates the channel's SimulatedOutputStream on the first
	 * request (66000-byte initial capacity) and binds it to this id, so flushing it calls
	 * sendData.
	 */
	public OutputStream getOutputStream(int id) {

		ClientStreams cs = connectedStreamsMap.get(id);

		if (cs == null) {
			synchronized (waitObject) {
				try {
					waitObject.wait(TIMEOUT);
				} catch (InterruptedException e) {
					log.log(Level.FINE, "Exception", e);
				}
			}

			cs = connectedStreamsMap.get(id);
		}

		if (cs != null) {
			if (cs.out == null) {
				cs.out = new SimulatedOutputStream(66000);
			}
			cs.out.setRemoteId(id);
			return cs.out;
		}

		return null;
	}

	/**
	 * Frees a connected channel: it drops the channel from both maps, closes its pipe ends and
	 * pushes the id back only if the id is not already in the pool. Ids that are not connected are
	 * ignored.
	 */
	private void closeStreams(int id) throws IOException {

		ClientStreams streams = connectedStreamsMap.remove(id);

		if (streams != null) {
			streamsMap.remove(id);
			streams.inPipe.close();
			if (streams.in != null) {
				streams.in.close();
			}
			if (!availableChannels.contains(id)) {
				availableChannels.push(id);
			}
		}
	}

	/**
	 * Relay frame header of five ints (20 bytes, the 0x0014 headerSize); signature and headerSize
	 * are stored byte-swapped, and senders must swap the other fields too.
	 */
	class Header {
		int signature = ntohl(DEF_SIGNATURE);
		int headerSize = ntohl(0x0014);
		int type;
		int dataSize;
		int packetSize;
	}

	/**
	 * Per-channel streams: the Receiver writes incoming bytes to inPipe, which is either a pipe
	 * into in (36000-byte buffer) or the caller's stream from sendOpen; out buffers outgoing bytes
	 * until flushed.
	 */
	class ClientStreams {

		PipedInputStream in;

		OutputStream inPipe;
		SimulatedOutputStream out;

		public ClientStreams(OutputStream out) {
			in = new AdjustablePipedInputStream(36000);

			try {
				if (out == null) {
					inPipe = new PipedOutputStream(in);
				} else {
					inPipe = out;
				}
			} catch (IOException e) {
				log.log(Level.FINE, "Exception", e);
			}
		}
	}

	/**
	 * Caller-supplied destinations by channel id, filled by sendOpen and read when handleOpened
	 * creates streams.
	 */
	private Map<Integer, OutputStream> streamOutputMap = new ConcurrentHashMap<Integer, OutputStream>();

	/**
	 * In SERVER mode, reads relay frames. It closes on DISCONNECT, answers PING, ignores other
	 * non-DATA frames, and copies each DATA frame's dataSize bytes into pos in chunks of up to
	 * 1024, so dis carries only the inner message stream.
	 */
	class Pusher implements Runnable {

		private static final int BUFF_SIZE = 1024;

		byte[] data = new byte[BUFF_SIZE];

		@Override
		public void run() {

			try {
				while ((readHeader(receiveHeader))) {

					if (receiveHeader.type == F_DISCONNECT) {
						closeConnenction();
						return;
					}

					if (receiveHeader.type == F_PING) {
						log.fine("Received PING from server");
						sendPing();
						continue;
					}

					if (receiveHeader.type != F_DATA) {
						log.fine("Ignoring server command: "
								+ receiveHeader.type);
						continue;
					}

					int toRead = receiveHeader.dataSize;
					int cnt;
					while (toRead > 0) {
						cnt = in.read(data, 0, Math.min(toRead, BUFF_SIZE));
						pos.write(data, 0, cnt);

						toRead -= cnt;
					}

					pos.flush();
				}
			} catch (IOException e) {
				log.log(Level.FINE, "Exception", e);
			}
		}
	}

	/**
	 * Decodes inner messages from dis: it skips ints until MESSAGE_START, then dispatches on the
	 * next int. Any exception ends the thread, and it closes the connection if the connection is
	 * still open.
	 */
	class Receiver implements Runnable {

		int command, id, len, toRead, cnt;

		private static final int BUFF_SIZE = 2048;

		byte[] data = new byte[BUFF_SIZE];

		public Receiver() {

		}

		public void run() {
			try {
				while (true) {
					if (dis.readInt() != MESSAGE_START) {
						continue;
					}

					command = dis.readInt();
					switch (command) {
					case OPENED:
						handleOpened();
						break;
					case DATA:
						handleData();
						break;
					case CLOSE:
						handleClose();
						break;
					default:
						log.fine("ServerComm Receiver: Invalid command: "
								+ command);
					}
				}
			} catch (Exception e) {
				if (open) {
					log.log(Level.FINE, "Receiver exception.", e);
					closeConnenction();
				}
			}
		}

		/**
		 * Reads id and status. On OPEN_OK it marks the channel connected, reusing streams that are
		 * still in streamsMap after discarding their buffered output and unread input, or else
		 * creating streams toward any output sendOpen stored. Any other status returns the id to
		 * the pool, and waiters are woken either way.
		 */
		private void handleOpened() throws IOException {
			id = dis.readInt();
			int status = dis.readInt();

			if (status == OPEN_OK) {
				log.fine("OPEN OK");

				ClientStreams streams = streamsMap.get(id);

				if (streams != null) {
					streams.out.reset();
					streams.in.skip(streams.in.available());
				} else {
					streams = new ClientStreams(streamOutputMap.get(id));
					streamsMap.put(id, streams);
				}

				connectedStreamsMap.put(id, streams);
			} else {
				log.fine("OPEN FAILED");
				availableChannels.push(id);
			}

			synchronized (waitObject) {
				waitObject.notifyAll();
			}
		}

		private void handleClose() throws IOException {
			id = dis.readInt();
			log.fine("CLOSE " + id);

			closeStreams(id);
		}

		/**
		 * Reads id and length, then copies exactly len bytes in chunks of up to 2048. Bytes for an
		 * id that is not connected are still read and dropped, so the next message starts at the
		 * right place.
		 */
		private void handleData() throws IOException {
			id = dis.readInt();
			len = dis.readInt();
			toRead = len;

			ClientStreams streams = connectedStreamsMap.get(id);
			while (toRead > 0) {
				cnt = dis.read(data, 0, Math.min(toRead, BUFF_SIZE));
				if (cnt == -1) {
					throw new EOFException();
				}

				if (streams != null) {
					streams.inPipe.write(data, 0, cnt);
					streams.inPipe.flush();
				}

				toRead -= cnt;
			}
		}
	}

	/**
	 * Replaces PipedInputStream's protected circular buffer with one of the given size, so more
	 * bytes can queue before the writing thread blocks.
	 */
	private class AdjustablePipedInputStream extends PipedInputStream {

		public AdjustablePipedInputStream(int size) {
			buffer = new byte[size];
		}

	}

	/**
	 * Requests the device list using the socket streams directly, so it must finish before start
	 * launches the Pusher. It discards pending input, sends LIST (8-byte body) and polls up to
	 * TIMEOUT in 50 ms steps for at least four bytes; on timeout it closes, hides the dialog and
	 * leaves done false.
	 */
	class ClientLister implements Runnable {

		@Override
		public void run() {
			String[] devices = null;

			try {
				// Skip anything that is not read.
				int bytes = in.available();
				in.skip(bytes);

				if (type == SERVER) {
					header.type = T_DATA;
					header.dataSize = ntohl(8);
					header.packetSize = header.dataSize;

					if (!sendHeader()) {
						return;
					}
				}

				out.writeInt(MESSAGE_START);
				out.writeInt(LIST);
				out.flush();

				log.fine("Sent LIST. Waiting for answer..");

				long start = System.currentTimeMillis();

				while (in.available() < 4
						&& System.currentTimeMillis() - start < TIMEOUT) {
					Thread.sleep(50);
				}

				if (in.available() < 4) {
					closeConnenction();

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							connectDialog.setVisible(false);
						}
					});

					return;
				}

				// Skipping to MESSAGE_START also passes over earlier words such as a relay header.
				while (true) {
					if (in.readInt() != MESSAGE_START) {
						continue;
					}
					break;
				}

				// The reply is a count followed by that many writeUTF strings; any other command
				// leaves devices null and the list empty.
				if (in.readInt() == LIST) {
					int size = in.readInt();
					devices = new String[size];
					for (int i = 0; i < size; i++) {
						devices[i] = in.readUTF();
					}

					log.fine("LIST size: " + size);
				}

				// Skip the first two entries
				if (devices != null && devices.length > 2) {
					for (int i = 2; i < devices.length; i++) {
						remoteDevices.add(devices[i]);
					}
				}

				// With exactly one device, its entry becomes remoteInfo.IP and remoteInfo is
				// published; select, which ran earlier, created remoteInfo.
				if (remoteDevices.size() == 1) {
					remoteInfo.IP = remoteDevices.get(0);
					remoteMSGs.add(remoteInfo);
				}

				log.fine("LIST end");
				// done is set before the dialog is hidden, so listRemoteDevices sees it when the
				// dialog returns.
				in.skip(in.available());
				done = true;

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						connectDialog.setVisible(false);
					}
				});

			} catch (Exception e) {
				if (open) {
					log.log(Level.FINE, "Exception", e);
				}
			}
		}
	}

	/**
	 * Resolves commParams.server, connects to serverPort and wraps the socket streams, adding the
	 * pis/pos pipe in SERVER mode. On an unknown host or an I/O error it hides the dialog, shows
	 * an error and returns; otherwise it hides both the dial and the dialog.
	 */
	private class Connector implements Runnable {

		public Connector() {

		}

		public void run() {
			InetAddress inetAddress;
			try {
				inetAddress = InetAddress.getByName(commParams.server);
				socket = new Socket(inetAddress, commParams.serverPort);

				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());

				if (type == SERVER) {
					pis = new PipedInputStream();
					pos = new PipedOutputStream(pis);

					dis = new DataInputStream(pis);
				} else {
					dis = in;
				}

				// Set after every stream is assigned, so a thread that sees open true finds them
				// ready.
				open = true;
			} catch (UnknownHostException e) {
				log.log(Level.FINE, "Exception", e);
				connectDialog.showDialog(false);

				JOptionPane.showMessageDialog(null, "Unable to find host!",
						"Error", JOptionPane.ERROR_MESSAGE);

				return;
			} catch (IOException e) {
				log.log(Level.FINE, "Exception", e);
				connectDialog.showDialog(false);

				JOptionPane.showMessageDialog(null, "Unable to connect!",
						"Error", JOptionPane.ERROR_MESSAGE);

				return;
			} catch (Exception e) {
				log.log(Level.FINE, "Exception", e);
			}

			connectDialog.showDial(false);
			connectDialog.showDialog(false);
		}
	}

	/**
	 * Reverses the byte order of an int, so applying it twice restores the value: ntohl(8) gives
	 * 0x08000000 and ntohl(0x0014) gives 0x14000000. The unsigned shift on the top byte keeps the
	 * sign bit from spreading.
	 */
	private static int ntohl(int value) {
		return (0 | (value & 0xFF000000) >>> 24 | (value & 0x00FF0000) >> 8
				| (value & 0x0000FF00) << 8 | (value & 0x000000FF) << 24);
	}

	/**
	 * Memory buffer used as a channel's output stream; flush sends the buffered bytes through
	 * sendData for remoteId, which getOutputStream sets.
	 */
	private class SimulatedOutputStream extends ByteArrayOutputStream {

		private int remoteId;

		public SimulatedOutputStream(int size) {
			super(size);
		}

		public void flush() throws IOException {
			super.flush();

			sendData(remoteId);
		}

		public void setRemoteId(int remoteId) {
			this.remoteId = remoteId;
		}
	}
}
