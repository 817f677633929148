/*
 * Holds the settings for one connection as public mutable fields with defaults: a type code, a
 * network address and port, a relay server and port, and serial line parameters. clone builds a
 * new instance and copies every field, so changes to the copy leave the original alone.
 * getConnectionTypeString maps the type code to a display label.
 */
package com.melvizo.comm;

/**
 * Comm connection parameter data
 * 
 */
public class CommParams implements Cloneable
{
    // Types for the connection
    public static final int LAN_CONN = 0;
    /**
     * The type codes 0 to 3 are the values ConnectionTypePanel reads and writes.
     */
    public static final int DIRECT_CONN = 1;
    public static final int SERVER_CONN = 2;
    public static final int SERIAL_CONN = 3;

    public int connectionType = LAN_CONN;
    public int port = 3534;
    public String IP = "192.168.11.128";
    public String server = "relay-server.example";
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
        // Uses the no-arg constructor rather than super.clone, so no CloneNotSupportedException
        // needs handling. String fields are shared, which is harmless because strings are
        // immutable.
        CommParams cloneParams = new CommParams();
        cloneParams.port = port;
        cloneParams.IP = IP;
        cloneParams.server = server;
        cloneParams.serverPort = serverPort;

        cloneParams.serialEnabled = serialEnabled;
        cloneParams.serialPort = serialPort;
        cloneParams.linuxMSGVersion = linuxMSGVersion;
        cloneParams.serialSpeed = serialSpeed;
        cloneParams.dataBits = dataBits;
        cloneParams.stopBit = stopBit;
        cloneParams.parity = parity;

        cloneParams.connectionType = connectionType;
        return cloneParams;
    }

    /**
     * Return the connection string based off connection type
     * 
     * @return
     */
    public String getConnectionTypeString()
    {
        switch (connectionType)
        {
            case LAN_CONN:
                return MSGCommStrings.lbl_Local_network;
            case DIRECT_CONN:
                return MSGCommStrings.lbl_Direct_connection_IP;
            case SERVER_CONN:
                return MSGCommStrings.lbl_Internet_server;
            case SERIAL_CONN:
                return MSGCommStrings.lbl_Serial;
            default:
                // An unknown code gives an empty label.
                return "";

        }
    }
}
