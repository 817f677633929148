/*
 * Sends and receives framed request/response packets over streams supplied by the caller, over TCP
 * or a serial port. The public sendPacket encodes a frame through the private sendPacket, then
 * reads replies with receivePacket until it gets an acknowledgement or ping, resending on NACK, a
 * bad frame or a timeout. connType decides whether a reply is awaited by polling the input stream
 * or by waiting for a serial DATA_AVAILABLE event. Session numbers advance modulo 256 on each
 * successful exchange. The streams must be set before use; without them both directions return
 * false.
 */
package com.melvizo.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class ProtocolHandler implements javax.comm.SerialPortEventListener
{
    /**
     * Limit in milliseconds for every waitForData call, whatever the connection type; it is also
     * the value read and written by getTimeout and setTimeout.
     */
    private int tcpTimeout = 10000;
    /**
     * Used only for SERIAL_CONN, as the longest wait for the DATA_AVAILABLE flag before a reply is
     * read.
     */
    private int rs232Timeout = 2000;
    private boolean timeoutEnabled = true;
    private DataOutputStream out;
    private DataInputStream in;
    private DataPacket receivedPacket = new DataPacket();

    /**
     * Scratch buffer for payload chunks; receivePacket never reads more than its 512 bytes at a
     * time.
     */
    byte[] buff = new byte[512];
    private int connType = CommParams.LAN_CONN;
    /**
     * Set by serialEvent on the port's event thread and polled by the serial branch of sendPacket;
     * it is cleared only at the start of the public sendPacket.
     */
    private boolean dataArrived = false;
    /**
     * Running XOR checksum of the frame receivePacket is parsing; like tmpString, temp and
     * crcBytes it is per-instance scratch state rather than local.
     */
    private byte crc = 0;
    private String tmpString;
    private int temp;
    private byte[] crcBytes;
    /**
     * When false, sendPacket stops retrying and leaves its reply loop, so another thread can end a
     * pending exchange.
     */
    private boolean open = true;
    private Logger log = Logger.getLogger("com.melvizo.comm.ProtocolHandler");

    public void setOpen(boolean b)
    {
        open = b;
    }

    public void setListeners(EventListenerList list)
    {
    }

    /** Sets connection type.
     */
    public void setConnectionType(int type)
    {
        connType = type;
    }

    public void setTimeoutEnabled(boolean b)
    {
        timeoutEnabled = b;
    }

    public void setTimeout(int val)
    {
        tcpTimeout = val;
    }

    public int getTimeout()
    {
        return tcpTimeout;
    }

    public void setInputStream(java.io.InputStream is)
    {
        in = new DataInputStream(is);
    }

    public void setOutputStream(java.io.OutputStream os)
    {
        out = new DataOutputStream(os);
    }

    /**
     * Only DATA_AVAILABLE events matter; other serial events are ignored.
     */
    public void serialEvent(javax.comm.SerialPortEvent e)
    {
        if (e.getEventType() == javax.comm.SerialPortEvent.DATA_AVAILABLE)
            dataArrived = true;
    }

    /**
     * Reuses the receivedPacket field as the outgoing frame, with session 0, and passes a fresh
     * packet as the reply buffer. It succeeds on an ACK for session 0 or on any PING reply.
     */
    public boolean sendPing()
    {
        receivedPacket.reset();
        receivedPacket.mode = DataPacket.MODE_PING;
        receivedPacket.dataType = '1';
        receivedPacket.session = 0;

        return sendPacket(receivedPacket, new DataPacket(), true);
    }

    /** Sends packet to backtracer and waits for confirmation and answer.
     *  @param waitConformation - if registers are needed set this to true
     *  if one-way communication set this to false, and no confirmation
     *  or answer will be waited.
     */
    public boolean sendPacket(DataPacket sendPacket, DataPacket recPacket,
            boolean waitConformation)
    {
        // Clearing the flag here makes the serial branch wait for a new DATA_AVAILABLE event
        // rather than one left from an earlier exchange.
        dataArrived = false;

        int retry = 0;
        int retryCount = 3;
        while (retry < retryCount && open)
        {
            if (log.isLoggable(Level.FINEST))
                log.log(Level.FINEST, "Sending command 0x"
                        + Integer.toHexString(sendPacket.command));
            // A write failure ends the exchange at once without using the remaining retries.
            if (sendPacket(sendPacket) == false)
                return false;
            // The count rises per transmission, so a frame is sent at most three times.
            retry++;

            if (waitConformation == true)
            {
                if (log.isLoggable(Level.FINEST))
                    log.log(Level.FINEST, "Packet sent, waiting for confirmation.");
                // With no reply buffer given, the shared receivedPacket field holds the reply.
                if (recPacket == null)
                    recPacket = receivedPacket;
                while (true)
                {
                    if (!open)
                    {
                        break;
                    }
                    recPacket.reset();
                    // Stream-based connections rely on receivePacket's own waitForData timeouts
                    // instead of the event flag.
                    if ((connType == CommParams.LAN_CONN) ||
                            (connType == CommParams.DIRECT_CONN) ||
                            (connType == CommParams.SERVER_CONN))
                    {
                        if (receivePacket(recPacket) == false)
                        {
                            System.out.println("Not received.");
                            break;
                        }
                    }
                    else if (connType == CommParams.SERIAL_CONN)
                    {
                        int tmp = 0;
                        int timeout;
                        if (timeoutEnabled)
                        {
                            timeout = rs232Timeout;
                        } else
                        {
                            timeout = 60000;
                        }
                        // Polls in 10 ms steps. With rs232Timeout at 2000 this makes up to 201
                        // checks, and with timeouts disabled it allows up to 60 seconds.
                        while (tmp <= timeout && dataArrived == false)
                        {
                            try
                            {
                                Thread.sleep(10);
                            } catch (InterruptedException e)
                            {
                                Logger.getLogger(getClass().getName()).log(Level.FINE,
                                        "Exception", e);
                            }
                            tmp += 10;
                        }
                        if (dataArrived == false)
                        {
                            System.out.println("!!! response not received");
                            break;
                        }
                        if (receivePacket(recPacket) == false)
                        {
                            break;
                        }
                    }

                    // Only an ACK carrying the same session as the sent frame counts as success.
                    // The sender's session then advances, wrapping from 255 to 0.
                    if ((recPacket.session == sendPacket.session) &&
                            (recPacket.mode == DataPacket.MODE_ACK))
                    {
                        // Confrimed that the session ID for sendPacket() and receivePacket() matches
                        // and MODE of received packet is ANSWER meaning the command goes through.
                        sendPacket.session = (sendPacket.session + 1) % 256;
                        if (log.isLoggable(Level.FINEST))
                            log.log(Level.FINEST, "Answer received.");

                        // Everything successful:
                        return true;
                    } else if ((recPacket.session == sendPacket.session) &&
                            (recPacket.mode == DataPacket.MODE_WAIT))
                    {
                        // Waiting received, will sit and wait until the
                        // command has completed.
                        if (log.isLoggable(Level.FINEST))
                            log.log(Level.FINEST, "Wait received, waiting again.");
                        // A matching WAIT reply makes the loop read another frame without
                        // resending, and it does not use up a retry.
                        recPacket.reset();
                    } else if (recPacket.mode == DataPacket.MODE_NACK)
                    {
                        if (log.isLoggable(Level.FINEST))
                            log.log(Level.FINEST, "NACK received, sending again.");
                        // Leaving the inner loop returns to the outer loop, which resends while
                        // retries remain.
                        break;
                    } else if (recPacket.mode == DataPacket.MODE_PING)
                    {
                        if (log.isLoggable(Level.FINEST))
                            log.log(Level.FINEST, "Ping response.");
                        // A PING reply is accepted whatever its session, and the session counter
                        // is not advanced.
                        return true;
                    } else
                    {
                        if (log.isLoggable(Level.FINEST))
                            log.log(Level.FINEST, "Wrong session or mode.");
                        break;
                    }
                }
            } else
            {
                // One-way sends advance the session as soon as the frame is written, because no
                // reply is read.
                sendPacket.session = (sendPacket.session + 1) % 256;
                if (log.isLoggable(Level.FINEST))
                    log.log(Level.FINEST, "Not waiting for answer.");
                return true;
            }
        }
        // Reached after three unsuccessful attempts or once open is cleared.
        return false;
    }

    /** Sends a packet (dataPacket) and automatically places it in the correct
     *  format (adds STX, ETX, CRC, etc.).
     *  @param packet dataPacket to send to the backtracer.
     */
    private boolean sendPacket(DataPacket packet)
    {
        if (out == null)
            return false;
        String tmp;
        byte crc = 0;

        try
        {
            // Frame layout: STX, a two-character hex session, mode, reserve and data type bytes, a
            // 4-byte big-endian size, a command for type '0', the payload, a two-character hex
            // CRC, then ETX. Serial frames are padded with extra STX bytes before and after.
            if (connType == CommParams.SERIAL_CONN)
            {
                // leading STX bytes for RS232:
                for (int i = 0; i < 6; i++)
                    out.write(2);
            }
            // STX:
            out.write(2);

            // SESSION:
            if (packet.session < 0x10)
                tmp = "0" + Integer.toHexString(packet.session);
            else
                tmp = Integer.toHexString(packet.session);

            byte[] bytes = tmp.getBytes();
            // The checksum covers the two ASCII hex characters rather than the numeric session;
            // session 5 is sent as "05" and XORs in '0' and '5'.
            crc ^= bytes[0];
            crc ^= bytes[1];
            out.writeBytes(tmp);

            // MODE:
            out.write(packet.mode);
            crc ^= packet.mode;
            out.write(packet.reserve);
            crc ^= packet.reserve;
            out.write(packet.dataType);
            crc ^= packet.dataType;

            if (packet.dataType == '0')
            {
                // For type '0' the size field also counts the 4 command bytes, so a 10-byte
                // payload is sent with size 14 (0x0000000E).
                out.writeInt(packet.size() + 4);
                // crc over the size bytes:
                for (int i = 0; i < 4; i++)
                    crc ^= (byte) ((packet.size() + 4 >> (3 - i) * 8) & 0xFF);

                out.writeInt(packet.command);
                // crc over the command bytes:
                for (int i = 0; i < 4; i++)
                    crc ^= (byte) ((packet.command >> (3 - i) * 8) & 0xFF);

                // The payload's contribution to the checksum is folded in by the packet itself
                // before its bytes are written.
                crc = packet.computeCRC(crc);
                packet.writeTo(out);
            } else
            {
                out.writeInt(packet.size());
                // crc over the size bytes:
                for (int i = 0; i < 4; i++)
                    crc ^= (byte) ((packet.size() >> (3 - i) * 8) & 0xFF);

                crc = packet.computeCRC(crc);
                packet.writeTo(out);
            }

            //CRC:
            if ((crc & 0xFF) < 0x10)
                tmp = "0" + Integer.toHexString(crc & 0xFF);
            else
                tmp = Integer.toHexString(crc & 0xFF);
            out.writeBytes(tmp);

            // ETX:
            out.write(3);

            if (connType == CommParams.SERIAL_CONN)
            {
                // trailing STX bytes for RS232:
                for (int i = 0; i < 7; i++)
                    out.write(2);
            }

            // The frame is flushed so it goes out before the caller starts waiting for a reply.
            out.flush();
            return true;
        } catch (Exception e)
        {
            log.log(Level.FINE, "Exception on sending packet", e);
            return false;
        }
    }

    public boolean receivePacket(DataPacket packet)
    {
        if (in == null)
            return false;
        try
        {
            // At least 9 bytes must be buffered before reading starts, enough for a start byte and
            // the fixed header.
            if (timeoutEnabled && in.available() < 9)
            {
                if (!waitForData(9))
                    return false;
            }
            temp = in.read();
            if (temp == -1)
            {
                return false;
            }

            // Bytes before the first STX (0x02) are discarded as noise.
            while (true)
            {
                if (temp == 2)
                {
                    break;
                }

                if (timeoutEnabled && in.available() < 9)
                {
                    if (!waitForData(9))
                        return false;
                }
                temp = in.read();
                if (temp == -1)
                {
                    return false;
                }
            }
            temp = in.read();
            while (true)
            {
                // Repeated STX bytes, such as the six that lead a serial frame, are skipped until
                // the first session character appears.
                if ((temp == 2) || (temp == -1))
                {
                    // skip repeated STX bytes:
                    temp = in.read();
                    if (temp == -1)
                        return false;
                    if (timeoutEnabled && in.available() < 8)
                    {
                        if (!waitForData(8))
                            return false;
                    }
                    continue;
                }
                // Eight more bytes make up the fixed header: the second session character, the
                // mode, reserve and type bytes, and the 4-byte size.
                if (!waitForData(8))
                    return false;

                // Read in data packet information

                // SESSION:
                crc = 0;
                char c1 = (char) temp;
                char c2 = (char) in.read();
                tmpString = "" + c1 + c2;
                crcBytes = tmpString.getBytes();
                crc ^= crcBytes[0];
                crc ^= crcBytes[1];
                // Non-hex session characters make parseInt throw; the catch below turns that into
                // a false result.
                packet.session = Integer.parseInt(tmpString, 16);

                // MODE:
                packet.mode = (char) in.read();

                // RESERVE:
                packet.reserve = (char) in.read();

                // DATA TYPE:
                packet.dataType = (char) in.read();

                // CRC:
                crc ^= packet.mode;
                crc ^= packet.reserve;
                crc ^= packet.dataType;

                // Size of data in packet:
                int dataRead = 0;
                if (packet.dataType == '0')
                {
                    // Four is subtracted so that temp holds only the payload length. The checksum
                    // loop adds 4 back so that it covers the bytes actually received.
                    temp = in.readInt() - 4;
                    // crc over the size bytes:
                    for (int i = 0; i < 4; i++)
                        crc ^= (byte) (((temp + 4) >> (3 - i) * 8) & 0xFF);

                    // Get command:
                    packet.command = in.readInt();
                    // crc over the command bytes:
                    for (int i = 0; i < 4; i++)
                        crc ^= (byte) ((packet.command >> (3 - i) * 8) & 0xFF);
                } else
                {
                    temp = in.readInt();
                    // crc over the size bytes:
                    for (int i = 0; i < 4; i++)
                        crc ^= (byte) ((temp >> (3 - i) * 8) & 0xFF);
                }

                // The payload is read in chunks of up to 512 bytes, and the count left is reduced
                // by what read actually returned. For example, 1200 bytes arrive as 512, 512 and
                // 176.
                while (temp > 0)
                {
                    int toRead = (temp < 512) ? temp : 512;
                    if (!waitForData(toRead))
                        return false;

                    dataRead = in.read(buff, 0, toRead);
                    temp -= dataRead;
                    packet.write(buff, 0, dataRead);
                } // end while

                crc = packet.computeCRC(crc);
                // Three bytes remain: two CRC hex characters and ETX.
                if (!waitForData(3))
                {
                    return false;
                }
                c1 = (char) in.read();
                c2 = (char) in.read();
                tmpString = "" + c1 + c2;
                temp = Integer.parseInt(tmpString, 16);
                // The frame is valid only if it ends with ETX (0x03) and the received CRC equals
                // the computed one, masked to unsigned.
                if (in.read() == 3 && (crc & 0xFF) == temp)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        } catch (Exception ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", ex);
        }
        return false;
    }

    /**
     * Reports whether at least len bytes are buffered within about tcpTimeout milliseconds. Time
     * is counted in 10 ms sleep steps, so 10000 allows about 1001 checks, and the final
     * availability check decides the result.
     */
    private boolean waitForData(int len)
    {
        int time = 0;
        try
        {
            while ((time <= tcpTimeout) && (in.available() < len))
            {
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                  Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
                }
                time += 10;
            }
            if (in.available() >= len)
                return true;
            else
            {
                System.out.println("TIMED OUT");
                return false;
            }
        } catch (Exception e)
        {
            Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
        }
        return false;
    }
}
