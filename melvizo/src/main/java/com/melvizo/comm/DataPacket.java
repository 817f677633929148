/*
 * Builds a packet in the inherited ByteArrayOutputStream buffer and reads it back from the same
 * bytes. Writes go to that buffer directly or through a DataOutputStream for big-endian ints and
 * doubles. Reads come from a DataInputStream over a ByteArrayInputStream that wraps the same
 * buffer array, so written bytes can be read from the start without copying. resetInput rewinds
 * only the reading side. Write failures are logged at FINE level and swallowed, while readInt,
 * readDouble and read pass IOException to the caller.
 */
package com.melvizo.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Packet buffer with header fields and an XOR CRC over its bytes
 * 
 */
public class DataPacket extends ByteArrayOutputStream
{
    public static final char MODE_ENQ = '1';
    public static final char MODE_ACK = '2';
    public static final char MODE_NACK = '3';
    public static final char MODE_WAIT = '4';
    public static final char MODE_PING = '5';
    int session;
    char mode = MODE_ENQ;
    char reserve = '0';
    char dataType = '0';
    int command;
    byte crc;

    /**
     * Field initializers run after super(66000), so buf is already the 66000-byte array. Input
     * covers its first 65000 bytes however many have been written.
     */
    private ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 65000);
    private DataInputStream dis;
    private DataOutputStream dos;
    private static final Logger log = Logger.getLogger(DataPacket.class.getName());

    public DataPacket()
    {
        super(66000);
        // Marks position 0, the point resetInput returns to.
        bais.mark(32000);
        dos = new DataOutputStream(this);
        dis = new DataInputStream(bais);
    }

    /**
     * @param crcByte
     *            initial byte
     * @return the result of xor on all the byte
     */
    public byte computeCRC(byte crcByte)
    {
        // XORs bytes 0 to count-1 into the seed, e.g. seed 0x00 with bytes 0x01 and 0x03 gives
        // 0x02.
        for (int i = 0; i < count; i++)
        {
            crcByte = (byte) (crcByte ^ buf[i]);
        }
        return crcByte;
    }

    public boolean checkCRC()
    {
        return true;
    }

    /**
     * Go back to the beginning of the input stream
     */
    public void resetInput()
    {
        bais.reset();
    }

    /**
     * Write a bytes to the stream
     * 
     * @param bytes
     */
    public void writeBytes(String bytes, boolean terminate)
    {
        try
        {
            write(bytes.getBytes());
            if (terminate)
            {
                // Appends one zero byte as a terminator after the text, which is encoded with the
                // platform default charset.
                write(0);
            }
        } catch (IOException ex)
        {
            log.log(Level.FINE, "Exception on writing", ex);
        }
    }

    public void writeInt(int i)
    {
        try
        {
            dos.writeInt(i);
        } catch (IOException ex)
        {
            log.log(Level.FINE, "Exception on writing", ex);
        }
    }

    public void writeDouble(double d)
    {
        try
        {
            dos.writeDouble(d);

        } catch (IOException ex)
        {
            log.log(Level.FINE, "Exception on writing", ex);
        }
    }

    public void writeTo(OutputStream out, int offset)
    {
        // Sends the bytes from offset up to count; an offset at or past count sends nothing.
        if (count - offset > 0)
        {
            try
            {
                out.write(buf, offset, count - offset);
            } catch (IOException ex)
            {
                log.log(Level.FINE, "Exception on writing", ex);
            }
        }
    }

    public int read() throws IOException
    {
        return dis.read();
    }

    /**
     * Read the string from the buffer
     * 
     * @param offset
     * @param length
     * @return
     */
    public String readString(int offset, int length)
    {
        return new String(buf, offset, length);
    }

    /**
     * Read the string from a input stream with newline char on end
     * 
     * @return
     */
    public String readString()
    {
        StringBuilder sb = new StringBuilder();
        int b;
        try
        {
            // Stops at a newline byte or end of input. The newline is consumed but not kept, and
            // each zero byte becomes the two characters backslash and n.
            while ((b = read()) != 10 && b != -1)
            {
                if (b == 0)
                    sb.append("\\n");
                else
                    sb.append((char) b);
            }
        } catch (IOException e)
        {
            log.log(Level.FINE, "Exception on reading", e);
        }
        return sb.toString();
    }

    public int readInt() throws IOException
    {
        return dis.readInt();
    }

    public double readDouble() throws IOException
    {
        return dis.readDouble();
    }
}
