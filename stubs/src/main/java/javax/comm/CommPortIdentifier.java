/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only the members that com.melvizo.comm calls. See README.md.
 *
 * There are no serial ports here: the setting (system property) "javax.comm.<port name>",
 * for example -Djavax.comm.COM1=127.0.0.1:3534, says which TCP address a port name leads to,
 * and the port carries its bytes there (to the device stand-in).
 */
package javax.comm;

import java.io.IOException;
import java.net.Socket;

public class CommPortIdentifier {
  private final String name;
  private final String host;
  private final int port;
  private SerialPort owned;

  private CommPortIdentifier(String name, String host, int port) {
    this.name = name;
    this.host = host;
    this.port = port;
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
    String address = System.getProperty("javax.comm." + name);
    if (address == null || address.indexOf(':') < 0) {
      throw new NoSuchPortException(name);
    }
    int colon = address.lastIndexOf(':');
    return new CommPortIdentifier(name, address.substring(0, colon),
        Integer.parseInt(address.substring(colon + 1)));
  }

  public synchronized SerialPort open(String owner, int timeout) throws PortInUseException {
    if (owned != null && owned.isOpen()) {
      throw new PortInUseException(name);
    }
    try {
      Socket socket = new Socket();
      socket.connect(new java.net.InetSocketAddress(host, port), timeout);
      owned = new SerialPort(socket);
      return owned;
    } catch (IOException e) {
      throw new PortInUseException(name + ": " + e.getMessage());
    }
  }
}
