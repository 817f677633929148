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
import javax.swing.table.AbstractTableModel;

public class DiscoverMSG
{
  public static final int LMSG = 0;
  public static final int JDOORS = 1;
  public static final int MSK = 2;

  private final static String FILTER_LMSG = "LMSG";
  private final static String FILTER_SPCM = "JDRS";
  private final static String FILTER_MSK  = "LMSK";
  private final static String DISCOVER_ADDR = "224.0.0.1";
  
  JTable table;
  MSGInfoTableModel model = new MSGInfoTableModel();
  int connectionType = CommParams.LAN_CONN;
  
  private List<Receiver> receivers = new ArrayList<Receiver>();
  
  private String lastIP = null;
  private String lastInfo = "0\n0\n0\n0";
  private String filter;

  private static Logger logger = Logger.getLogger(DiscoverMSG.class.getName());
  
  public DiscoverMSG( JTable table)
  {
    this.table = table;
    this.table.setModel( model);
  }

  public DiscoverMSG( JTable table, int columnCount)
  {
    this.table = table;
    model.columnCount = columnCount;
    this.table.setModel( model);
  }
  
  public void setMSG( String IP)
  {
    model.clear();

    MSG msg = new MSG( "0\n0\n0\n0", IP);
    model.addMSG( msg);
    lastIP = IP;
  }
  
  public void setMSG( String IP, String info)
  {
    model.clear();
    
    if( info == null)
    {
      return;
    }

    MSG msg = new MSG( info, IP);
    model.addMSG( msg);
    lastIP = IP;
    lastInfo = info;
  }

  public void setConnectionType( int connectionType)
  {
    this.connectionType = connectionType;
  }
  
  public void setFilter( int filterType)
  {
    switch( filterType)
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
    }
  }

  public void discover()
  {
    model.clear();
    
    switch( connectionType)
    {
      case CommParams.LAN_CONN:
        sendPing();
        break;
        
      case CommParams.DIRECT_CONN:
        if( lastIP != null)
        {
          MSG msg = new MSG( lastInfo, lastIP);
          model.addMSG( msg);
        }
        break;
        
      case CommParams.SERVER_CONN:
        ServerComm sc = ServerComm.getInstance();
        List<String> knownRemoteDevices = sc.getKnownRemoteDevices();
        if( !knownRemoteDevices.isEmpty())
        {
          String ID = knownRemoteDevices.get( 0);
          setMSG( ID);
        }
        break;
        
      case CommParams.SERIAL_CONN:
        MSG msg = new MSG( "0\n0\n0\n0","0.0.0.0");
        model.addMSG( msg);
        break;
    }
  }
  
  private void sendPing()
  {
    if( receivers.size() == 0)
    {
      initReceivers();
    }
    
    for (Receiver r : receivers)
    {
      r.sendRequest();
    }
  }
  
  private void initReceivers()
  {
    Enumeration<NetworkInterface> interfaces = null;

    logger.finer("Initialize receivers");
    
    try
    {
      interfaces = NetworkInterface.getNetworkInterfaces();
    }
    catch (SocketException ex)
    {
      logger.log(Level.FINE, "Init Exception", ex);
      return;
    }
    
    while (interfaces.hasMoreElements())
    {
      NetworkInterface ni = interfaces.nextElement();
      Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
      InetAddress address;
      do
      {
        if( !inetAddresses.hasMoreElements())
        {
          address = null;
          break;
        }
        address = inetAddresses.nextElement();
      } while( !address.getHostAddress().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ||
               address.isLoopbackAddress());

      // skip interfaces without a non-loopback IPv4 address
      if( address == null)
      {
        continue;
      }
      
      Receiver r = new Receiver(ni);
      receivers.add(r);
      new Thread(r, "ReportReceiver").start();
    }
  }

  public MSG getMSG( int row)
  {
    return model.msgs.get( row);
  }
  
  public void close()
  {
    logger.finer("Closing receivers");
    
    for (Receiver r : receivers)
    {
      if( r == null)
      {
        continue;
      }
      r.close();
      r = null;
    }
    receivers.clear();
  }
  
  class MSGInfoTableModel extends AbstractTableModel
  {
    final String[] columnNames =
    {
      MSGCommStrings.lbl_IP,
            MSGCommStrings.lbl_Hostname,
      MSGCommStrings.lbl_MSG_ID,
      MSGCommStrings.lbl_Order_ID,
      MSGCommStrings.lbl_Customer_Name,
      MSGCommStrings.lbl_Application
    };
    int columnCount = columnNames.length;
    private List<MSG> msgs = new ArrayList<MSG>();

    public MSGInfoTableModel()
    {
    }
    
    public void addMSG( MSG msg)
    {
      int i;
      
      for( i=0; i<msgs.size(); i++)
      {
        MSG m = msgs.get(i);
        
        if( m.IP.equals( msg.IP))
        {
          return;          
        }
        
        if( msg.lastNum < m.lastNum)
        {
          break;
        }
      }
      
      if( i < msgs.size())
        msgs.add( i, msg);
      else
        msgs.add( msg); 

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

    @Override
    public String getColumnName( int column)
    {
      return columnNames[ column];
    }
    
    public Object getValueAt( int rowIndex, int columnIndex)
    {
      MSG msg = msgs.get( rowIndex);
      if( msg == null)
      {
        return "";
      }
      
      switch( columnIndex)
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

    @Override
    public Class< ?> getColumnClass( int columnIndex)
    {
      return String.class;
    }
  }
  
  class Receiver implements Runnable
  {
    MulticastSocket socket;
    InetAddress group;
    InetSocketAddress groupAddress;
    DatagramPacket reqPacket;
    byte[] strbuf;
    String requestText = "Report";
    byte[] buf = new byte[1024];
    
    public Receiver( NetworkInterface ni)
    {
      try
      {
        socket = new MulticastSocket( 4446);
        group = InetAddress.getByName( DISCOVER_ADDR);
        groupAddress = new InetSocketAddress( DISCOVER_ADDR, 4446);
        if( ni != null)
        {
          socket.setNetworkInterface( ni);
          socket.joinGroup( groupAddress, null);
        }
        else
        {
          socket.joinGroup( group);
        }
      }
      catch( IOException ex)
      {
        logger.log(Level.FINE, "Receiver Exception", ex);
      }
    }
      
    public void run()
    {
      try
      {
        while( true)
        {
          DatagramPacket packet = new DatagramPacket( buf, buf.length);
          socket.receive( packet);

          if( connectionType == CommParams.LAN_CONN)
          {
            String info = new String( packet.getData(), 0, packet.getLength());
            if( filter != null &&
                 info.startsWith( filter))
            {
              MSG msg = new MSG( info.substring( 5), packet.getAddress().getHostAddress());
              model.addMSG( msg);
            }
            else if( filter == null &&
                (info.startsWith(FILTER_LMSG) || 
                 info.startsWith(FILTER_SPCM) ||
                 info.startsWith(FILTER_MSK)))
            {
              MSG msg = new MSG( info.substring( 5), packet.getAddress().getHostAddress());
              model.addMSG( msg);
            }
          }
        }
      }
      catch( SocketException ex)
      {
      }
      catch( Exception ex)
      {
        logger.log(Level.FINE, "Exception", ex);
      }
    }

    public void sendRequest()
    {
      try
      {
        if( socket == null)
        {
          return;
        }
        
        InetAddress addr = InetAddress.getByName( DISCOVER_ADDR);
        strbuf = requestText.getBytes();
        reqPacket = new DatagramPacket( strbuf, strbuf.length, addr, 4446);

        for( int i=0; i<5; i++)
        {
          socket.send( reqPacket);
          try
          {
            Thread.sleep(50);
          }
          catch (InterruptedException ex)
          {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", ex);
            return;
          }
        }
      }
      catch ( Exception ex)
      {
        logger.log(Level.FINE, "Exception", ex);
      }
    }
    
    public void close()
    {
      if( socket == null)
      {
        return;
      }
      
      try
      {
        socket.leaveGroup( group);
      }
      catch( IOException ex)
      {
        logger.log(Level.FINE, "Exception", ex);
      }
      socket.close();
    }
  }
}
