/*
 * Stand-in for the Melvizo relay ("Internet server"), which this machine cannot reach.
 * It speaks the relay protocol of comm.ServerComm (../shared/device-protocol.md, "Relay"):
 * login with the list of the devices it knows, select, list, open/opened, data both ways, close.
 * Each opened channel is forwarded to the selected device's TCP port (the device stand-in);
 * every answer about a device comes from that device.
 *
 *   java -cp stubs/target/classes standin.RelayStandIn [port=63534] "ORDER - CUSTOMER - ID@ADDRESS" ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RelayStandIn {
  static final int SIGNATURE = 0xBADFFBAD;
  static final int INIT = 0x31, SELECT = 0x32, CANSEND = 0x2A, DATA = 0x08, DISCONNECT = 0xE0;
  static final int START = 0xABBA, LIST = 0xC0A1, OPEN = 0xC0B1, OPENED = 0xC0B2, CHANNEL_DATA = 0xC0C1,
      CLOSE = 0xC0D1;

  /** device name, as the client shows it, to the device's address */
  final Map<String, String> devices = new LinkedHashMap<>();
  private final Set<String> busy = new HashSet<>();
  private int port = 63534;
  private ServerSocket server;

  public RelayStandIn(String... args) {
    for (String a : args) {
      if (a.startsWith("port=")) {
        port = Integer.parseInt(a.substring(5));
      } else if (a.lastIndexOf('@') > 0) {
        devices.put(a.substring(0, a.lastIndexOf('@')), a.substring(a.lastIndexOf('@') + 1));
      }
    }
  }

  public static void main(String[] args) throws Exception {
    RelayStandIn relay = new RelayStandIn(args);
    relay.start();
    System.out.println("relay stand-in on port " + relay.port + " for " + relay.devices);
    Thread.currentThread().join(); // serve until killed
  }

  public void start() throws IOException {
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(port));
    daemon(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          daemon(() -> new Client(s).run());
        } catch (IOException e) {
          return;
        }
      }
    });
  }

  public void stop() throws IOException {
    server.close();
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r, "relay");
    t.setDaemon(true);
    t.start();
  }

  /** one logged-in client and the channels it opened */
  final class Client {
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private String selected;
    private final Map<Integer, Socket> channels = new HashMap<>();

    Client(Socket socket) {
      this.socket = socket;
    }

    void run() {
      try {
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        while (true) {
          int[] h = readHeader();
          byte[] data = new byte[h[1]];
          in.readFully(data);
          if (h[0] == INIT) {
            login();
          } else if (h[0] == SELECT && selected == null) {
            select(new String(data, 0, Math.max(0, data.length - 1), StandardCharsets.ISO_8859_1));
          } else if (h[0] == DATA && selected != null) {
            message(new DataInputStream(new java.io.ByteArrayInputStream(data)));
          }
        }
      } catch (IOException e) {
        // the client went away
      } finally {
        for (Socket c : channels.values()) {
          close(c);
        }
        synchronized (busy) {
          busy.remove(selected);
        }
        close(socket);
      }
    }

    private int[] readHeader() throws IOException {
      while (le(in.readInt()) != SIGNATURE) {
        // not at a header yet
      }
      in.readInt(); // header size
      int type = le(in.readInt());
      int dataSize = le(in.readInt());
      in.readInt(); // packet size
      return new int[] {type, dataSize};
    }

    private synchronized void send(int type, byte[] data) throws IOException {
      out.writeInt(le(SIGNATURE));
      out.writeInt(le(20));
      out.writeInt(le(type));
      out.writeInt(le(data.length));
      out.writeInt(le(data.length));
      out.write(data);
      out.flush();
    }

    private void login() throws IOException {
      ByteArrayOutputStream list = new ByteArrayOutputStream();
      list.write("relay".getBytes(StandardCharsets.ISO_8859_1));
      list.write(0);
      synchronized (busy) {
        for (String name : devices.keySet()) {
          list.write(name.getBytes(StandardCharsets.ISO_8859_1));
          list.write(0);
          list.write(busy.contains(name) ? 0 : 1);
        }
      }
      send(SELECT, list.toByteArray());
    }

    private void select(String name) throws IOException {
      synchronized (busy) {
        if (devices.containsKey(name) && busy.add(name)) {
          selected = name;
        }
      }
      send(selected != null ? CANSEND : DISCONNECT, new byte[0]);
    }

    private void message(DataInputStream m) throws IOException {
      if (m.readInt() != START) {
        return;
      }
      int command = m.readInt();
      if (command == LIST) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(START);
        d.writeInt(LIST);
        d.writeInt(3);
        d.writeUTF("relay");
        d.writeUTF(selected);
        d.writeUTF(devices.get(selected));
        send(DATA, bytes.toByteArray());
        return;
      }
      int id = m.readInt();
      if (command == OPEN) {
        open(id, m.readUTF(), m.readInt());
      } else if (command == CHANNEL_DATA) {
        byte[] b = new byte[m.readInt()];
        m.readFully(b);
        Socket c = channels.get(id);
        if (c != null) {
          c.getOutputStream().write(b);
          c.getOutputStream().flush();
        }
      } else if (command == CLOSE) {
        close(channels.remove(id));
      }
    }

    /** only the selected device's address is reached */
    private void open(int id, String host, int port) throws IOException {
      Socket c = null;
      if (host.equals(devices.get(selected))) {
        try {
          c = new Socket();
          c.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
          c = null;
        }
      }
      close(channels.remove(id));
      if (c != null) {
        channels.put(id, c);
      }
      send(DATA, ints(START, OPENED, id, c != null ? 1 : 0));
      if (c != null) {
        final Socket channel = c;
        daemon(() -> pump(id, channel));
      }
    }

    /** what the device sends goes to the client */
    private void pump(int id, Socket channel) {
      byte[] buf = new byte[4096];
      try {
        InputStream from = channel.getInputStream();
        int n;
        while ((n = from.read(buf)) > 0) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream d = new DataOutputStream(bytes);
          d.writeInt(START);
          d.writeInt(CHANNEL_DATA);
          d.writeInt(id);
          d.writeInt(n);
          d.write(buf, 0, n);
          send(DATA, bytes.toByteArray());
        }
        if (channels.remove(id, channel)) {
          send(DATA, ints(START, CLOSE, id));
        }
      } catch (IOException e) {
        // channel or client closed
      }
    }
  }

  private static byte[] ints(int... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    for (int v : values) {
      d.writeInt(v);
    }
    return bytes.toByteArray();
  }

  private static int le(int v) {
    return Integer.reverseBytes(v);
  }

  private static void close(Socket s) {
    try {
      if (s != null) {
        s.close();
      }
    } catch (IOException e) {
      // closed
    }
  }
}
