package com.melvizo.comm;

public class CommParams implements Cloneable
{
  final static public int LAN_CONN = 0;
  final static public int DIRECT_CONN = 1;
  final static public int SERVER_CONN = 2;
  final static public int SERIAL_CONN = 3;
  public int connectionType = LAN_CONN;

  public int port = 3534;
  public String IP = "192.168.11.128";
  public String server = "remote-server.example";
  public int serverPort = 63534;
  
  public boolean serialEnabled = false;
  public String serialPort = "COM1";
  public String linuxMSGVersion = "";
  public int serialSpeed = 19200;
  public int dataBits = 8;
  public int stopBit = 1;
  public int parity = 0;
  
  @Override
  public Object clone()
  {
    CommParams p = new CommParams();
    p.port = port;
    p.IP = IP;
    p.server = server;
    p.serverPort = serverPort;
    p.serialEnabled = serialEnabled;
    p.serialPort = serialPort;
    p.linuxMSGVersion = linuxMSGVersion;
    p.serialSpeed = serialSpeed;
    p.dataBits = dataBits;
    p.stopBit = stopBit;
    p.parity = parity;
    p.connectionType = connectionType;

    return p;
  }
}
