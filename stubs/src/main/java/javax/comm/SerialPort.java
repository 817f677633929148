/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only the members that com.melvizo.comm calls. See README.md.
 *
 * A serial port whose line is a TCP connection (see CommPortIdentifier). A reader thread
 * takes what arrives, hands it to getInputStream() and reports DATA_AVAILABLE.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.TooManyListenersException;

public class SerialPort {
  public static final int FLOWCONTROL_NONE = 0;

  private final Socket socket;
  private final PipedInputStream received = new PipedInputStream(1 << 16);
  private final PipedOutputStream receiver;
  private SerialPortEventListener listener;
  private boolean notifyOnData;

  SerialPort(Socket socket) throws IOException {
    this.socket = socket;
    receiver = new PipedOutputStream(received);
    Thread reader = new Thread(this::readLine, "serial reader");
    reader.setDaemon(true);
    reader.start();
  }

  private void readLine() {
    byte[] buffer = new byte[4096];
    try (InputStream in = socket.getInputStream()) {
      int n;
      while ((n = in.read(buffer)) > 0) {
        receiver.write(buffer, 0, n);
        receiver.flush();
        SerialPortEventListener l;
        synchronized (this) {
          l = notifyOnData ? listener : null;
        }
        if (l != null) {
          l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
        }
      }
    } catch (IOException e) {
      // the line is closed
    } finally {
      try {
        receiver.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  boolean isOpen() {
    return !socket.isClosed();
  }

  public InputStream getInputStream() throws IOException {
    return received;
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public synchronized void notifyOnDataAvailable(boolean enable) {
    notifyOnData = enable;
  }

  public void notifyOnBreakInterrupt(boolean enable) {
  }

  /**
   * Ignored in this stub; in javax.comm this makes reads return after the timeout, but here reads
   * block until data arrives or the line closes.
   */
  public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
  }

  /**
   * Ignored here; javax.comm applies baud rate, data bits, stop bits and parity, while this line
   * is TCP.
   */
  public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
      throws UnsupportedCommOperationException {
  }

  public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
