package com.melvizo.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.DeviceStandIn;

/** The packet rules of ProtocolHandler and DataPacket against a peer that answers as scripted. */
public class ProtocolHandlerTest {
  /**
   * Written by the peer thread, read by the test after the exchanges.
   */
  private final List<Integer> sessionsSeen = new ArrayList<Integer>();

  /** per request received, the frames the peer writes back */
  private ProtocolHandler connect(final List<byte[][]> script) throws Exception {
    // Port 0 lets the system pick a free port.
    final ServerSocket server = new ServerSocket(0);
    new Thread(() -> {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        for (byte[][] answers : script) {
          int b;
          // STX bytes before a frame are skipped; the first other byte starts the frame.
          while ((b = in.read()) == 2) {
            // STX
          }
          DeviceStandIn.Frame f = DeviceStandIn.readFrame(in, b);
          synchronized (sessionsSeen) {
            // -1 records a frame the peer could not read.
            sessionsSeen.add(f == null ? -1 : f.session);
          }
          for (byte[] a : answers) {
            out.write(a);
          }
          out.flush();
        }
        // Blocks until the client closes, so the server socket outlives the last answer.
        in.read();
      } catch (Exception e) {
        // the test ends the connection
      } finally {
        try {
          server.close();
        } catch (Exception e) {
          // closed
        }
      }
    }).start();
    Socket socket = new Socket("127.0.0.1", server.getLocalPort());
    ProtocolHandler handler = new ProtocolHandler();
    handler.setTimeout(2000);
    handler.setInputStream(socket.getInputStream());
    handler.setOutputStream(socket.getOutputStream());
    return handler;
  }

  /**
   * Eight-byte payload of zeros with value in the last byte, so readInt gives 0 and then value.
   * For example, 7 gives 00 00 00 00 00 00 00 07. Values above 127 are cut to one signed byte.
   */
  private static byte[] answer(int session, char mode, int value) {
    return DeviceStandIn.frame(session, mode, 0x120, new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) value});
  }

  private static DataPacket request() {
    DataPacket p = new DataPacket();
    p.command = 0x120;
    return p;
  }

  @Test
  public void waitIsFollowedByTheAnswerAndTheSessionGoesUp() throws Exception {
    // For the first request the peer sends a wait frame ('4') and then the answer ('2').
    ProtocolHandler handler = connect(Arrays.asList(
        new byte[][] {answer(0, '4', 0), answer(0, '2', 7)},
        new byte[][] {answer(1, '2', 8)}));
    DataPacket send = request(), rec = new DataPacket();
    assertTrue(handler.sendPacket(send, rec, true));
    rec.resetInput();
    assertEquals(0, rec.readInt());
    assertEquals(7, rec.readInt());
    // The session goes up only after a completed exchange.
    assertEquals(1, send.session);
    assertTrue(handler.sendPacket(send, rec, true));
    rec.resetInput();
    rec.readInt();
    assertEquals(8, rec.readInt());
    assertEquals(Arrays.asList(0, 1), sessionsSeen);
  }

  @Test
  public void badCrcAndNackMakeTheClientSendAgain() throws Exception {
    byte[] broken = answer(0, '2', 7);
    broken[broken.length - 2] ^= 1; // CRC character
    ProtocolHandler handler = connect(Arrays.asList(
        new byte[][] {broken},
        new byte[][] {DeviceStandIn.frame(0, '3', 0, new byte[0])},
        new byte[][] {answer(0, '2', 9)}));
    DataPacket send = request(), rec = new DataPacket();
    assertTrue(handler.sendPacket(send, rec, true));
    rec.resetInput();
    rec.readInt();
    assertEquals(9, rec.readInt());
    // Each resend keeps session 0: the request is repeated, not renumbered.
    assertEquals(Arrays.asList(0, 0, 0), sessionsSeen);
  }

  @Test
  public void threeFailedTriesGiveUp() throws Exception {
    // The session never matches, so every try fails. After the third, sendPacket gives up and
    // returns false.
    byte[] wrongSession = answer(5, '2', 7);
    ProtocolHandler handler = connect(Arrays.asList(
        new byte[][] {wrongSession}, new byte[][] {wrongSession}, new byte[][] {wrongSession}));
    assertFalse(handler.sendPacket(request(), new DataPacket(), true));
    assertEquals(Arrays.asList(0, 0, 0), sessionsSeen);
  }
}
