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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DiscoverMSG
{
	public static final int LMSG = 0;
	public static final int JDOORS = 1;
	public static final int MSK = 2;
	
	private static final String FILTER_LMSG = "LMSG";
	private static final String FILTER_SPCM = "JDRS";
	private static final String FILTER_MSK  = "LMSK";
	
	private static final String DISCOVER_ADDR = "224.0.0.1";
	
	JTable table;
	MSGInfoTableModel model = new MSGInfoTableModel();
	int connectionType = CommParams.LAN_CONN;
	private java.util.List<Receiver> receivers = new ArrayList<Receiver>();
	/**
	 * Remembered so that a DIRECT_CONN discovery can show the last device again without any
	 * network traffic.
	 */
	private String lastIP = null;
	private String lastInfo = "0\n0\n0\n0";
	
	/**
	 * The reply prefix to accept; null accepts all three known prefixes.
	 */
	private String filter;
	
	private static Logger logger = Logger.getLogger(DiscoverMSG.class.getName());
	
	public DiscoverMSG (JTable table)
	{
		this.table = table;
		this.table.setModel(model);
	}
	
	/**
	 * columnCount must not exceed the six names in columnNames, because getColumnName indexes that
	 * array directly.
	 */
	public DiscoverMSG(JTable table, int columnCount)
	{
		this.table = table;
		model.columnCount = columnCount;
		this.table.setModel(model);
	}

	/**
	 * Shows one device with all-zero info; lastInfo is left as it was.
	 */
	public void setMSG(String ip)
	{
		model.clear();
		model.addMSG(new MSG("0\n0\n0\n0",ip));
		lastIP = ip;
	}

	public void setMSGs(java.util.List<String> ips)
	{
		model.clear();
		for(String ip : ips)
		{
			model.addMSG(new MSG("0\n0\n0\n0",ip));
		}
		if(ips.size() > 0)
		{
			lastIP = ips.get(0);
		}
	}

	public void setMSG(String ip, String info)
	{
		// The model is cleared even when info is null, and in that case lastIP and lastInfo keep
		// their old values.
		model.clear();
		if(info == null)
		{
			return;
		}
		model.addMSG(new MSG(info,ip));
		lastIP = ip;
		lastInfo = info;
	}
	
	public void setMSG(MSG msg)
	{
		model.clear();
		model.addMSG(msg);
		lastIP = msg.IP;
	}

	public void setMSGsList(java.util.List<MSG> list)
	{
		model.clear();
		for(MSG msg : list)
		{
			model.addMSG(msg);
		}
		if(list.size() > 0)
		{
			lastIP = list.get(0).IP;
		}
	}
	
	public void clear()
	{
		model.clear();
	}
	
	public void setConnectionType(int newType)
	{
		connectionType = newType;
	}
	
	public void setFilter(int newFilter)
	{
		// Any value other than the three constants resets the filter to null, which accepts every
		// known prefix.
		switch(newFilter)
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
		// Clearing first means that LAN replies from earlier pings that arrive later are the only
		// rows left.
		model.clear();
		switch(connectionType)
		{
			case CommParams.LAN_CONN:
				sendPing();
				break;
			case CommParams.DIRECT_CONN:
				if(lastIP != null)
				{
					model.addMSG(new MSG(lastInfo,lastIP));
				}
				break;
			case CommParams.SERVER_CONN:
				java.util.List<String> ips = ServerComm.getInstance().getKnownRemoteDevices();
				if(!ips.isEmpty())
				{
					// setMSG clears the model again and records this address as lastIP.
					setMSG(ips.get(0));
				}
				break;
			case CommParams.SERIAL_CONN:
				model.addMSG(new MSG("0\n0\n0\n0","0.0.0.0"));
				break;
		}
	}
	
	private void sendPing()
	{
		// Receivers are created lazily once and reused for every later ping until close() empties
		// the list.
		if(receivers.size() == 0)
		{
			initReceivers();
		}
		
		for(Receiver rec : receivers)
		{
			rec.sendRequest();
		}
	}
	
	private void initReceivers()
	{
		logger.finer("Initialize receivers");
		Enumeration<NetworkInterface> ifs = null;
		
		try
		{
			ifs = NetworkInterface.getNetworkInterfaces();
		}
		catch(SocketException e) 
		{
			logger.log(Level.FINE,"Init Exception",e);
			return;
		}
		while(ifs.hasMoreElements())
		{
			 NetworkInterface ni = ifs.nextElement();
			 Enumeration<InetAddress> addrs = ni.getInetAddresses();
			 InetAddress ia = null;
			 while(addrs.hasMoreElements())
			 {
				 ia = addrs.nextElement();
				 String address = ia.getHostAddress();
				 // Only dotted IPv4 text qualifies. The break makes one receiver per interface,
				 // even when the interface has several IPv4 addresses.
				 if (address.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") && !ia.isLoopbackAddress())
				 {
					Receiver rec = new Receiver(ni);
					receivers.add(rec);
					new Thread(rec,"ReportReceiver").start();
					break;
				 }
			 }
		}
	}
	
	public MSG getMSG(int i)
	{
		return model.msgs.get(i);
	}
	
	class Receiver implements Runnable
	{
		MulticastSocket socket;
		InetAddress group;
		InetSocketAddress groupSocket;
		DatagramPacket reqPacket;
		byte [] strbuf;
		String dString = "Report";
		
		byte buf[] = new byte[1024];
		
		/**
		 * If creating the socket fails, socket stays null and sendRequest does nothing. With a
		 * null interface the socket joins the group through the default interface.
		 */
		public Receiver(NetworkInterface ni)
		{
			try 
			{
				socket = new MulticastSocket(4446);
				group = InetAddress.getByName(DISCOVER_ADDR);
				groupSocket = new InetSocketAddress(DISCOVER_ADDR,4446);
				if(ni != null)
				{
					socket.setNetworkInterface(ni);
					socket.joinGroup(groupSocket,null);
				}
				else
				{
					socket.joinGroup(group);
				}
			} 
			catch (IOException e) 
			{
				logger.log(Level.FINE,"Receiver Exception",e);
			}
		}

		public void run() 
		{
			try
			{
				// Loops until the socket is closed; the blocked receive then throws a
				// SocketException, which ends the thread quietly.
				while(true)
				{
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					// Replies are read and thrown away while another connection type is active, so
					// the thread keeps running without adding rows.
					if(connectionType == CommParams.LAN_CONN) 
					{
						String received = new String(packet.getData(), 0, packet.getLength());
						if(filter != null && received.startsWith(filter))
						{
							// substring(5) drops the first five characters, the four-letter tag
							// and the character after it. addMSG runs on the event thread because
							// it changes the table model.
							MSG msg = new MSG(received.substring(5), packet.getAddress().getHostAddress());
							SwingUtilities.invokeLater(() -> model.addMSG(msg));
						}
						else if(filter == null && (received.startsWith(FILTER_LMSG) || received.startsWith(FILTER_SPCM) || received.startsWith(FILTER_MSK)))
						{
							MSG msg = new MSG(received.substring(5), packet.getAddress().getHostAddress());
							SwingUtilities.invokeLater(() -> model.addMSG(msg));
						}
					}
				}
			}
			catch(SocketException e)
			{
				// Socket closed
			}
			catch(Exception e)
			{
				logger.log(Level.FINE,"Exception",e);
			}
		}
		
		public void sendRequest()
		{
			try
			{
				if(socket==null)
				{
					return;
				}
				InetAddress groupAddr = InetAddress.getByName(DISCOVER_ADDR);
				strbuf = dString.getBytes();
		        reqPacket = new DatagramPacket(strbuf, strbuf.length, groupAddr, 4446);
		        // The request goes out five times, 50 ms apart. An interrupt stops the remaining
		        // sends.
		        for(int i = 0; i < 5; i++)
		        {
		        	socket.send(reqPacket);
		        	try
		        	{
						Thread.sleep(50);
					}
		        	catch (InterruptedException ex) 
					{
						logger.log(Level.FINE,"Exception",ex);
						break;
					}
		        }
			}
			catch(Exception e)
			{
				logger.log(Level.FINE,"Exception",e);
			}
		}
	    
		public void close()
		{
			if(socket == null)
			{
				return;
			}
			
			try
			{
				// Closing the socket also releases run() from its blocked receive.
				socket.leaveGroup(group);
			} 
			catch (IOException e) 
			{
				logger.log(Level.FINE,"Exception",e);
			}
			socket.close();
		}
	}
	
	public void close()
	{
		logger.finer("Closing receivers");
		for(Receiver rec : receivers)
		{
			if(rec == null)
			{
				continue;
			}
			rec.close();
			rec = null;
		}
		// An empty list makes the next LAN discover() call initReceivers again.
		receivers.clear();
	}
	
	class MSGInfoTableModel extends AbstractTableModel
	{
		final String[] columnNames = {MSGCommStrings.lbl_IP,
									  MSGCommStrings.lbl_Hostname,
									  MSGCommStrings.lbl_MSG_ID,
									  MSGCommStrings.lbl_Order_ID,
									  MSGCommStrings.lbl_Customer_Name,
									  MSGCommStrings.lbl_Application};
		int columnCount;

		private List<MSG> msgs = new ArrayList<MSG>();

		public MSGInfoTableModel()
		{
			columnCount = columnNames.length;
		}
	
		/**
		 * Keeps rows in ascending lastNum order and drops a row whose IP matches one met before
		 * the insert point. Example: with lastNum values 1, 3 and 5, a new value 4 passes 1 and 3
		 * (pos 2), stops at 5, and is inserted at index 2. Equal values go after the existing
		 * rows.
		 */
		public void addMSG(MSG info)
		{
			int pos = 0;
			for(int i = 0; i < msgs.size(); i++)
			{
				MSG msg = msgs.get(i);
				if(msg.IP.equals(info.IP))
				{
					return;
				}
				if(info.lastNum < msg.lastNum)
				{
					break;
				}
				pos++;
			}
			if(pos < msgs.size())
			{
				msgs.add(pos, info);
			}
			else
			{
				msgs.add(info);
			}
			fireTableDataChanged();
		}
		
		public void clear()
		{
			msgs.clear();
			fireTableDataChanged();
		}
	
		@Override
		public int getColumnCount()
		{
			return columnCount;
		}

		@Override
		public int getRowCount()
		{
			return msgs.size();
		}
	
		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}
	
		@Override
		public Object getValueAt(int row, int col)
		{
			// Column indexes 0 to 5 follow the order of columnNames. Any other index yields an
			// empty string.
			MSG msg = msgs.get(row);
			if(msg == null)
			{
				return "";
			}
			
			switch(col)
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
			};
			return "";
		}

		@Override
		public Class<?> getColumnClass(int c)
		{
			return String.class;
		}
	}
}
