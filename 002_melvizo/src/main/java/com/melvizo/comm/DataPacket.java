package com.melvizo.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataPacket extends ByteArrayOutputStream {
    public static final char MODE_ENQ = '1'; // Data
    public static final char MODE_ACK = '2'; // Acknowledged
    public static final char MODE_NACK = '3'; // Not acknowledged
    public static final char MODE_WAIT = '4'; // Wait
    public static final char MODE_PING = '5'; // Ping

    int session;
    char mode = MODE_ENQ;
    char reserve = '0';
    char dataType = '0';
    int command;
    byte crc;

    private ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 65000);
    private DataInputStream dis;
    private DataOutputStream dos;
    private static final Logger log = Logger.getLogger(DataPacket.class.getName());

    public DataPacket() {
        super(66000);
        bais.mark(32000);
        dos = new DataOutputStream(this);
        dis = new DataInputStream(bais);
    }

    public byte computeCRC(byte crc){
        for (int i = 0; i < count; i++)
            crc = (byte) (crc ^ buf[i]);
        return crc;
    }

    public boolean checkCRC() {
        return true;
    }

    public void resetInput() {
        bais.reset();
    }

    public void writeBytes(final String str, boolean addZero) {
        try {
            this.write(str.getBytes());
            if (addZero)
                this.write(0);
        } catch (IOException e) {
            log.log(Level.FINE, "Exception on writing", e);
        }
    }

    public void writeInt(int val) {
        try {
            dos.writeInt(val);
        } catch (IOException e) {
            log.log(Level.FINE, "Exception on writing", e);
        }
    }

    public void writeDouble(double val) {
        try {
            dos.writeDouble(val);
        } catch (IOException e) {
            log.log(Level.FINE, "Exception on writing", e);
        }
    }

    public void writeTo(final OutputStream os, int offset) {
        int len = count - offset;
        if (len > 0)
            try {
                os.write(buf, offset, len);
            } catch (IOException e) {
                log.log(Level.FINE, "Exception on writing", e);
            }
    }

    public int read() throws IOException {
        return dis.read();
    }

    public String readString(int offset, int length) {
        return new String(buf, offset, length);
    }

    public String readString() {
        StringBuilder buf = new StringBuilder();
        int ii;
        try {
            while (((ii = read()) != '\n')) {
                // End of input without a terminating newline
                if (ii == -1)
                    break;
                if (ii == 0) {
                    buf.append("\\n");
                    continue;
                }
                buf.append((char) ii);
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Exception on reading", e);
        }
        return buf.toString();
    }

    public int readInt() throws IOException {
        return dis.readInt();
    }

    public double readDouble() throws IOException {
        return dis.readDouble();
    }
}
