package com.melvizo.comm;

public class CommParams implements Cloneable {
    public static final int LAN_CONN = 0;
    public static final int DIRECT_CONN = 1;
    public static final int SERVER_CONN = 2;
    public static final int SERIAL_CONN = 3;

    public int port = 3534;
    public String IP = "192.168.11.128";
    public String server = "server.example";
    public int serverPort = 63534;
    public boolean serialEnabled;
    public String serialPort = "COM1";
    public String linuxMSGVersion = "";
    public int serialSpeed = 19200;
    public int dataBits = 8;
    public int stopBit = 1;
    public int parity = 0;
    public int connectionType = LAN_CONN;

    public Object clone() {
        CommParams dp = new CommParams();
        dp.port = port;
        dp.IP = IP;
        dp.server = server;
        dp.serverPort = serverPort;
        dp.serialEnabled = serialEnabled;
        dp.serialPort = serialPort;
        dp.linuxMSGVersion = linuxMSGVersion;
        dp.serialSpeed = serialSpeed;
        dp.dataBits = dataBits;
        dp.stopBit = stopBit;
        dp.parity = parity;
        dp.connectionType = connectionType;
        return dp;
    }

    public String getConnectionTypeString() {
        switch (connectionType) {
            case LAN_CONN:
                return MSGCommStrings.lbl_Local_network;
            case DIRECT_CONN:
                return MSGCommStrings.lbl_Direct_connection_IP;
            case SERVER_CONN:
                return MSGCommStrings.lbl_Internet_server;
            case SERIAL_CONN:
                return MSGCommStrings.lbl_Serial;
        }
        return "";
    }
}
