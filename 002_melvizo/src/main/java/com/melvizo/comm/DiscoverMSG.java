package com.melvizo.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Discovers LinuxMSGs. <br>
 * Usage:
 * <ol>
 * <li>Create with table where LinuxMSGs should be added</li>
 * <li>Call discover() to discover</li>
 * </ol>
 */
public class DiscoverMSG
{
	private static Logger logger = Logger.getLogger(DiscoverMSG.class.getName());

	public static final int LMSG = 0;
	public static final int JDOORS = 1;
	public static final int MSK = 2;

	private static final String FILTER_LMSG = "LMSG";
	private static final String FILTER_SPCM = "JDRS";
	private static final String FILTER_MSK = "LMSK";

	private static final String DISCOVER_ADDR = "224.0.0.1";

	JTable table;
	MSGInfoTableModel model = new MSGInfoTableModel();
	int connectionType = 0;

	private List<Receiver> receivers = new ArrayList<Receiver>();

	private String lastIP = null;
	private String lastInfo = "0\n0\n0\n0";
	private String filter = null;
	private String filter2 = null;


	public DiscoverMSG(JTable table)
	{
		this.table = table;
		this.table.setModel(model);
	}


	public DiscoverMSG(JTable table, int columns)
	{
		this.table = table;
		this.model.columnCount = columns;

		this.table.setModel(model);
	}


	public void setMSG(String ip)
	{
		model.clear();
		model.addMSG(new MSG("0\n0\n0\n0", ip));

		lastIP = ip;
	}


	public void setMSGs(List<String> IPs)
	{
		model.clear();

		String ip;
		for(final Iterator iterator = IPs.iterator(); iterator.hasNext(); model.addMSG(new MSG("0\n0\n0\n0", ip)))
			ip = (String) iterator.next();


		if(IPs.size() > 0)
			lastIP = (String) IPs.get(0);
	}


	public void setMSG(String ip, String msgInfo)
	{
		model.clear();

		// Abort if no info is available
		if(msgInfo == null)
			return;

		model.addMSG(new MSG(msgInfo, ip));

		lastIP = ip;
		lastInfo = msgInfo;
	}


	public void setMSG(MSG msg)
	{
		model.clear();
		model.addMSG(msg);

		lastIP = msg.IP;
	}


	public void setMSGsList(List<MSG> msgs)
	{
		model.clear();

		for(Iterator iterator = msgs.iterator(); iterator.hasNext(); model.addMSG((MSG) iterator.next()))
			;

		if(msgs.size() > 0)
			lastIP = ((MSG) msgs.get(0)).IP;
	}


	public void clear()
	{
		model.clear();
	}


	public void setConnectionType(int type)
	{
		connectionType = type;
	}


	public void setFilter(int type)
	{
		switch(type)
		{
		case LMSG:
			filter = FILTER_LMSG;
			break;

		case JDOORS:
			filter = FILTER_SPCM;
			break;

		case MSK:
			filter = FILTER_MSK;
			break;

		default:
			filter = null;
			break;
		}
	}


	public void discover()
	{
		model.clear();
		switch(connectionType)
		{
		case 0:
			sendPing();
			break;

		case 1:
			if(lastIP != null)
				model.addMSG(new MSG(lastInfo, lastIP));
			break;

		case 2:
			ServerComm server = ServerComm.getInstance();
			List ips = server.getKnownRemoteDevices();

			if(!ips.isEmpty())
				setMSG((String) ips.get(0));
			break;

		case 3:
			model.addMSG(new MSG("0\n0\n0\n0", "0.0.0.0"));
			break;

		default:
		}
	}


	private void sendPing()
	{
		if(receivers.size() == 0)
			initReceivers();


		for(Iterator iterator = receivers.iterator(); iterator.hasNext(); ((Receiver) iterator.next()).sendRequest())
			;
	}


	private void initReceivers()
	{
		logger.finer("Initialize receivers");

		Receiver receiver = null;
		Enumeration interfaces = null;
		try
		{
			interfaces = NetworkInterface.getNetworkInterfaces();
		}
		catch(SocketException ex)
		{
			logger.log(Level.FINE, "Init Exception", ex);
			return;
		}

		do
		{
			if(!interfaces.hasMoreElements())
				break;
			NetworkInterface iface = (NetworkInterface) interfaces.nextElement();

			for(Enumeration addresses = iface.getInetAddresses(); addresses.hasMoreElements();)
			{
				InetAddress address = (InetAddress) addresses.nextElement();

				if(address.getHostAddress().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") && !address.isLoopbackAddress())
				{
					// One receiver per interface
					receiver = new Receiver(iface);
					receivers.add(receiver);
					new Thread(receiver, "ReportReceiver").start();
					break;
				}
			}

		}
		while(true);
	}


	public MSG getMSG(int row)
	{
		return (MSG) model.msgs.get(row);
	}


	public void close()
	{
		logger.finer("Closing receivers");
		for(Iterator iterator = receivers.iterator(); iterator.hasNext();)
		{
			Receiver receiver = (Receiver) iterator.next();
			if(receiver == null)
				continue;
			receiver.close();
			receiver = null;
		}

		receivers.clear();
	}

	class MSGInfoTableModel extends AbstractTableModel
	{
		final String _columnNames[] = {
			MSGCommStrings.lbl_IP, MSGCommStrings.lbl_Hostname, MSGCommStrings.lbl_MSG_ID, MSGCommStrings.lbl_Order_ID, MSGCommStrings.lbl_Customer_Name,
			MSGCommStrings.lbl_Application
		};
		int columnCount = _columnNames.length;

		private List<MSG> msgs = new ArrayList<MSG>();


		public MSGInfoTableModel()
		{
		}


		public void addMSG(MSG msg)
		{
			int index = 0;
			for(int cnt = 0; cnt < msgs.size(); cnt++)
			{
				MSG m = (MSG) msgs.get(cnt);
				if(m.IP.equals(msg.IP))
					return;
				if(msg.lastNum < m.lastNum)
				{
					index = cnt;
					break;
				}
				index = cnt + 1;
			}


			if(index < msgs.size())
				msgs.add(index, msg);
			else
				msgs.add(msg);
			fireTableDataChanged();
		}


		public void clear()
		{
			msgs.clear();
			fireTableDataChanged();
		}


		public int getColumnCount()
		{
			return columnCount;
		}


		public int getRowCount()
		{
			return msgs.size();
		}


		public String getColumnName(int column)
		{
			return _columnNames[column];
		}


		public Object getValueAt(int row, int column)
		{
			MSG msg = (MSG) msgs.get(row);
			if(msg == null)
				return "";
			switch(column)
			{
			case 0:
				return msg.IP;

			case 1:
				return msg.hostname;

			case 2:
				return msg.id;

			case 3:
				return msg.order;

			case 4:
				return msg.customer;

			case 5:
				return msg.projects;
			}
			return "";
		}


		public Class getColumnClass(int column)
		{
			return java.lang.String.class;
		}
	}

	class Receiver implements Runnable
	{
		MulticastSocket socket;
		InetAddress group;
		InetSocketAddress groupSocketAddress;
		DatagramPacket reqPacket;
		byte requestBytes[];
		String requestString = "Report";
		byte receiveBuffer[] = new byte[1024];

		public Receiver(NetworkInterface netInterface)
		{
			try
			{
				socket = new MulticastSocket(4446);
				group = InetAddress.getByName("224.0.0.1");
				groupSocketAddress = new InetSocketAddress("224.0.0.1", 4446);

				if(netInterface != null)
				{
					socket.setNetworkInterface(netInterface);
					socket.joinGroup(groupSocketAddress, null);
				}
				else
				{
					socket.joinGroup(group);
				}
			}
			catch(IOException ex)
			{
				logger.log(Level.FINE, "Receiver Exception", ex);
			}
		}


		public void run()
		{
			do
				try
				{
					DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					socket.receive(packet);

					if(connectionType == 0)
					{
						String info = new String(packet.getData(), 0, packet.getLength());

						if(filter != null && info.startsWith(filter) || filter2 != null && info.startsWith(filter2))
						{
							MSG msg = new MSG(info.substring(5), packet.getAddress().getHostAddress());
							model.addMSG(msg);
						}
						else if(filter == null && (info.startsWith("LMSG") || info.startsWith("JDRS") || info.startsWith("LMSK")))
						{
							MSG msg = new MSG(info.substring(5), packet.getAddress().getHostAddress());
							model.addMSG(msg);
						}
					}
				}
				catch(SocketException e)
				{
					break;
				}
				catch(Exception ex)
				{
					logger.log(Level.FINE, "Exception", ex);
					break;
				}
			while(true);
		}


		public void sendRequest()
		{
			try
			{
				if(socket == null)
					return;
				InetAddress group = InetAddress.getByName("224.0.0.1");
				requestBytes = requestString.getBytes();
				reqPacket = new DatagramPacket(requestBytes, requestBytes.length, group, 4446);

				int cnt = 0;
				while(cnt < 5)
				{
					socket.send(reqPacket);
					try
					{
						Thread.sleep(50L);
						cnt++;
					}
					catch(InterruptedException ex)
					{
						logger.log(Level.FINE, "Exception", ex);
						break;
					}
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.FINE, "Exception", ex);
			}
		}


		public void close()
		{
			if(socket == null)
				return;
			try
			{
				socket.leaveGroup(group);
			}
			catch(IOException ex)
			{
				logger.log(Level.FINE, "Exception", ex);
			}
			socket.close();
		}
	}
}
