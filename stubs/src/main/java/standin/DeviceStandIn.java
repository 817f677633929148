/*
 * Stand-in for an MSG robot controller (the device), which this machine does not have.
 * It answers the client code of com.melvizo as ../shared/device-protocol.md describes:
 * TCP 3534 (packets, and "getp"), UDP discovery on 4446 (group 224.0.0.1), and the line
 * protocol of update.Communicator on TCP 51000 (file data on 51001).
 * A folder given on the command line is the device's disk: every answer comes from it.
 * The project lies under LMSG/, the system files under scripts/misc/, the applications
 * as apps/<name>.tgz.
 *
 *   java -cp stubs/target/classes standin.DeviceStandIn FOLDER [id=..] [order=..] [customer=..]
 *        [kind=MSG|SPC-M|MSK] [version=..] [project=..]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn {
  public static final int PACKET_PORT = 3534;
  public static final int DISCOVERY_PORT = 4446;
  public static final int LINE_PORT = 51000;
  static final String ROOT = "/LMSG/";

  final File disk;
  public final Map<String, String> settings = new LinkedHashMap<>();
  private final List<java.io.Closeable> open = Collections.synchronizedList(new ArrayList<>());
  /** the accept threads: a port is free again only when the thread that waited on it has left accept */
  private final List<Thread> acceptors = Collections.synchronizedList(new ArrayList<>());
  public volatile boolean programsEnabled = true;
  /** the data that came in on port 51001, for the command that awaits it */
  private final java.util.concurrent.BlockingQueue<byte[]> uploads = new java.util.concurrent.LinkedBlockingQueue<>();

  public DeviceStandIn(File disk, String... settingArgs) {
    this.disk = disk;
    settings.put("id", "1001");
    settings.put("order", "2001");
    settings.put("customer", "Customer");
    settings.put("kind", "MSG");
    settings.put("version", "3.1");
    settings.put("project", "default");
    for (String a : settingArgs) {
      int eq = a.indexOf('=');
      if (eq > 0) {
        settings.put(a.substring(0, eq), a.substring(eq + 1));
      }
    }
    disk.mkdirs();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: DeviceStandIn FOLDER [id=..] [order=..] [customer=..] [kind=MSG|SPC-M|MSK] [version=..] [project=..]");
      System.exit(2);
    }
    DeviceStandIn device = new DeviceStandIn(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
    device.start();
    System.out.println("device stand-in " + device.settings + " on " + device.disk.getAbsolutePath());
    Thread.currentThread().join(); // serve until killed
  }

  public void start() throws IOException {
    listen(PACKET_PORT, this::packetConnection);
    listen(LINE_PORT, this::lineConnection);
    listen(LINE_PORT + 1, s -> uploads.add(s.getInputStream().readAllBytes()));
    startDiscovery();
  }

  public void stop() {
    synchronized (open) {
      for (java.io.Closeable c : open) {
        try {
          c.close();
        } catch (IOException e) {
          // closing anyway
        }
      }
      open.clear();
    }
    synchronized (acceptors) {
      for (Thread t : acceptors) {
        try {
          t.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      acceptors.clear();
    }
  }

  interface Handler {
    void handle(Socket s) throws IOException;
  }

  private void listen(int port, Handler handler) throws IOException {
    ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(port));
    open.add(server);
    acceptors.add(thread("accept " + port, () -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          thread("connection " + port, () -> {
            try (Socket c = s) {
              handler.handle(c);
            } catch (IOException e) {
              // the client went away
            }
          });
        } catch (IOException e) {
          return;
        }
      }
    }));
  }

  private static Thread thread(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** the info text: id, order, customer, projects, version, hostname */
  String info() {
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      host = "device";
    }
    return settings.get("id") + "\n" + settings.get("order") + "\n" + settings.get("customer") + "\n"
        + settings.get("kind") + "\n" + settings.get("version") + "\n" + host;
  }

  /** the answer to "getp", on 3534 and on 51000 alike */
  String identification() {
    return "yesmsgid=" + settings.get("id") + ";customer=" + settings.get("customer")
        + ";orderid=" + settings.get("order") + ";\n";
  }

  /** the path of the device mapped into the folder; null when it leads outside */
  File file(String devicePath) throws IOException {
    File f = new File(disk, devicePath.replace('\\', '/'));
    String base = disk.getCanonicalPath();
    String path = f.getCanonicalPath();
    return path.equals(base) || path.startsWith(base + File.separator) ? f : null;
  }

  // ---------------------------------------------------------------- discovery

  private void startDiscovery() throws IOException {
    InetAddress group = InetAddress.getByName("224.0.0.1");
    Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
    while (ifs.hasMoreElements()) {
      NetworkInterface ni = ifs.nextElement();
      boolean ipv4 = Collections.list(ni.getInetAddresses()).stream()
          .anyMatch(a -> a.getAddress().length == 4 && !a.isLoopbackAddress());
      if (!ipv4 || !ni.isUp()) {
        continue;
      }
      MulticastSocket socket = new MulticastSocket(DISCOVERY_PORT);
      socket.setNetworkInterface(ni);
      socket.joinGroup(new InetSocketAddress(group, DISCOVERY_PORT), ni);
      open.add(socket);
      thread("discovery " + ni.getName(), () -> {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
          try {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            if (new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("Report")) {
              byte[] answer = (prefix() + " " + info()).getBytes(StandardCharsets.ISO_8859_1);
              socket.send(new DatagramPacket(answer, answer.length, group, DISCOVERY_PORT));
            }
          } catch (IOException e) {
            return;
          }
        }
      });
    }
  }

  private String prefix() {
    String kind = settings.get("kind");
    return kind.contains("SPC-M") ? "JDRS" : kind.contains("MSG") ? "LMSG" : "LMSK";
  }

  // ---------------------------------------------------------------- packets on 3534

  public static final class Frame {
    public int session;
    public char mode;
    char dataType;
    public int command;
    public byte[] data;
  }

  private void packetConnection(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
    OutputStream out = new java.io.BufferedOutputStream(s.getOutputStream());
    int first = in.read();
    if (first == 0) {
      // "getp": length-prefixed text, answered without packet overhead
      int len = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
      byte[] cmd = new byte[len];
      in.readFully(cmd);
      if (new String(cmd, StandardCharsets.ISO_8859_1).startsWith("getp")) {
        out.write(identification().getBytes(StandardCharsets.ISO_8859_1));
      } else {
        out.write("no\n".getBytes(StandardCharsets.ISO_8859_1));
      }
      out.flush();
      return;
    }
    PacketSession session = new PacketSession();
    int b = first;
    while (b != -1) {
      while (b != -1 && b != 2) {
        b = in.read();
      }
      while (b == 2) {
        b = in.read();
      }
      if (b == -1) {
        return;
      }
      Frame f = readFrame(in, b);
      byte[] answer;
      if (f == null) {
        answer = frame(0, '3', 0, new byte[0]); // NACK: the client sends again
      } else if (f.mode == '5') {
        answer = frame(f.session, '5', 0, new byte[0]);
      } else if (session.lastAnswer != null && f.session == session.lastSession) {
        answer = session.lastAnswer; // a resend: the same answer again
      } else {
        byte[] data = session.execute(f, out);
        if (data == null) {
          b = in.read();
          continue; // no answer awaited
        }
        answer = frame(f.session, '2', f.command, data);
        session.lastSession = f.session;
        session.lastAnswer = answer;
      }
      out.write(answer);
      out.flush();
      b = in.read();
    }
  }

  /** reads the rest of a frame whose first session character is c1; null when its CRC is wrong */
  public static Frame readFrame(DataInputStream in, int c1) throws IOException {
    Frame f = new Frame();
    byte crc = 0;
    int c2 = in.readUnsignedByte();
    crc ^= c1;
    crc ^= c2;
    f.session = Integer.parseInt("" + (char) c1 + (char) c2, 16);
    f.mode = (char) in.readUnsignedByte();
    char reserve = (char) in.readUnsignedByte();
    f.dataType = (char) in.readUnsignedByte();
    crc ^= f.mode ^ reserve ^ f.dataType;
    int len = in.readInt();
    crc ^= xorOf(len);
    if (f.dataType == '0') {
      f.command = in.readInt();
      crc ^= xorOf(f.command);
      len -= 4;
    }
    f.data = new byte[Math.max(len, 0)];
    in.readFully(f.data);
    for (byte x : f.data) {
      crc ^= x;
    }
    int sent = Integer.parseInt("" + (char) in.readUnsignedByte() + (char) in.readUnsignedByte(), 16);
    int etx = in.readUnsignedByte();
    return etx == 3 && sent == (crc & 0xFF) ? f : null;
  }

  private static byte xorOf(int v) {
    return (byte) ((v >> 24) ^ (v >> 16) ^ (v >> 8) ^ v);
  }

  public static byte[] frame(int session, char mode, int command, byte[] data) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.write(2);
      out.writeBytes(String.format("%02x", session));
      out.write(mode);
      out.write('0');
      out.write('0');
      out.writeInt(data.length + 4);
      out.writeInt(command);
      out.write(data);
      byte crc = 0;
      byte[] b = bytes.toByteArray();
      for (int i = 1; i < b.length; i++) {
        crc ^= b[i];
      }
      out.writeBytes(String.format("%02x", crc & 0xFF));
      out.write(3);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  private static String cString(DataInputStream in) throws IOException {
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) > 0) {
      s.write(c);
    }
    return s.toString(StandardCharsets.ISO_8859_1);
  }

  private static final Pattern PROGRAM = Pattern.compile("P(\\d+)\\..*");

  /** the program indices that the PRG folder holds, in order */
  List<Integer> programs() throws IOException {
    List<Integer> list = new ArrayList<>();
    String[] names = file(ROOT + "PRG").list();
    for (String n : names == null ? new String[0] : names) {
      Matcher m = PROGRAM.matcher(n);
      if (m.matches() && !list.contains(Integer.valueOf(m.group(1)))) {
        list.add(Integer.valueOf(m.group(1)));
      }
    }
    Collections.sort(list);
    return list;
  }

  final class PacketSession {
    int lastSession = -1;
    byte[] lastAnswer;
    RandomAccessFile openFile;

    /** the answer's data (error first), or null when no answer is awaited */
    byte[] execute(Frame f, OutputStream out) throws IOException {
      DataInputStream req = new DataInputStream(new java.io.ByteArrayInputStream(f.data));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream ans = new DataOutputStream(bytes);
      int error = 0;
      ByteArrayOutputStream rest = new ByteArrayOutputStream();
      DataOutputStream r = new DataOutputStream(rest);
      synchronized (DeviceStandIn.this) {
        switch (f.command) {
          case 0x100: // serial ID
            return null;
          case 0x306: // reboot
          case 0x307: // restart
            programsEnabled = true;
            return null;
          case 0x120:
            r.writeInt(4096);
            break;
          case 0x119:
            r.writeBytes("/" + ROOT);
            break;
          case 0x114:
            r.writeBytes(info());
            break;
          case 0x109: {
            List<Integer> progs = programs();
            r.writeInt(progs.isEmpty() ? -1 : 0);
            r.writeInt(progs.size());
            for (int p : progs) {
              r.writeBytes("P" + p + "\n");
            }
            break;
          }
          case 0x110: {
            List<Integer> progs = programs();
            r.writeInt(progs.isEmpty() ? -1 : progs.get(progs.size() - 1));
            break;
          }
          case 0x111:
            r.writeInt(programs().size());
            break;
          case 0x407:
            r.writeInt(1);
            r.writeInt(0);
            r.writeInt(1000);
            r.writeInt(1);
            r.writeBytes(settings.get("project") + "\n");
            break;
          case 0x300:
            r.writeInt(programsEnabled ? programs().size() : 0);
            break;
          case 0x304:
            programsEnabled = false;
            break;
          case 0x301: // a flow that shows progress: nothing to show it on
          case 0x302:
            break;
          case 0x303:
            programsEnabled = true;
            break;
          case 0x116:
            deleteContents(file(ROOT));
            break;
          case 0x305:
            out.write(frame(f.session, '4', f.command, new byte[0])); // WAIT while the menu is built
            out.flush();
            break;
          case 0x20A: {
            int mode = req.read();
            File file = file(cString(req));
            closeFile();
            if (file == null || (mode == 0 && !file.isFile())) {
              error = 2;
            } else if (mode == 0) {
              openFile = new RandomAccessFile(file, "r");
              r.writeInt((int) file.length());
            } else {
              file.getParentFile().mkdirs();
              openFile = new RandomAccessFile(file, "rw");
              openFile.setLength(0);
            }
            break;
          }
          case 0x20B: {
            int max = req.readInt();
            byte[] buf = new byte[Math.max(0, max)];
            int n = openFile == null ? -1 : openFile.read(buf);
            if (n <= 0) {
              error = 5;
            } else {
              r.write(buf, 0, n);
            }
            break;
          }
          case 0x20C:
          case 0x20F:
            if (openFile == null) {
              error = 3;
            } else {
              openFile.write(f.data);
            }
            break;
          case 0x20D:
            closeFile();
            break;
          case 0x206: {
            File dir = file(cString(req));
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
              Arrays.sort(files, Comparator.comparing(File::getName));
              List<String> names = new ArrayList<>();
              for (File x : files) {
                names.add((x.isDirectory() ? "d" : "f") + x.getName());
              }
              r.writeBytes(String.join("\n", names));
            }
            break;
          }
          case 0x313: {
            req.read();
            File file = file(cString(req));
            error = file != null && file.delete() ? 0 : 2;
            break;
          }
          case 0x203: {
            File file = file(cString(req));
            error = file != null && (file.isDirectory() || file.mkdirs()) ? 0 : 2;
            break;
          }
          case 0x204: {
            File file = file(cString(req));
            if (file != null) {
              deleteContents(file);
            }
            error = file != null && file.delete() ? 0 : 2;
            break;
          }
          default:
            error = 1; // unknown command
        }
      }
      ans.writeInt(error);
      if (error == 0) {
        rest.writeTo(ans);
      }
      return bytes.toByteArray();
    }

    private void closeFile() throws IOException {
      if (openFile != null) {
        openFile.close();
        openFile = null;
      }
    }
  }

  static void deleteContents(File dir) {
    File[] files = dir == null ? null : dir.listFiles();
    for (File f : files == null ? new File[0] : files) {
      deleteContents(f);
      f.delete();
    }
  }

  // ---------------------------------------------------------------- line protocol on 51000

  /** the folder of the system files (hardware.ini, hardware.bin, caldata.bin, caldata.ini) */
  File systemFiles() {
    return new File(disk, "scripts/misc");
  }

  File application(String name) {
    return new File(disk, "apps/" + name + ".tgz");
  }

  private void lineConnection(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
    DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
    int len = in.readInt();
    byte[] cmd = new byte[len];
    in.readFully(cmd);
    String text = new String(cmd, StandardCharsets.ISO_8859_1);
    String arg = text.length() > 5 ? text.substring(5).trim() : "";
    synchronized (this) {
      if (text.equals("conn\n")) {
        StringBuilder sb = new StringBuilder("conn");
        for (String app : applications()) {
          sb.append(app).append('\u0001');
        }
        out.writeBytes(sb.append('\n').toString());
      } else if (text.equals("getp\n")) {
        out.writeBytes(identification());
      } else if (text.equals("hwul\n")) {
        File hw = new File(systemFiles(), "hardware.ini");
        byte[] data = hw.isFile() ? Files.readAllBytes(hw.toPath()) : new byte[0];
        out.writeInt(data.length);
        out.write(data);
      } else if (text.equals("hwdl")) {
        int firstCalibration = in.readUnsignedByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        systemFiles().mkdirs();
        Files.write(new File(systemFiles(), "hardware.ini").toPath(), data);
        Files.write(new File(systemFiles(), "firstcal").toPath(), String.valueOf(firstCalibration).getBytes());
      } else if (text.startsWith("prop")) {
        Files.write(new File(disk, "ident").toPath(), cmd);
        out.writeBytes("ok\n");
      } else if (text.startsWith("rmap ")) {
        out.writeBytes(application(arg).delete() ? "ok\n" : "error no application " + arg + "\n");
      } else if (text.startsWith("inap ") || text.startsWith("putf ")) {
        // an application archive <prefix>_<name>.tgz is kept as apps/<name>.tgz
        File target = text.startsWith("inap ")
            ? application(arg.substring(arg.indexOf('_') + 1, arg.endsWith(".tgz") ? arg.length() - 4 : arg.length()))
            : file(arg);
        byte[] data;
        try {
          data = uploads.poll(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          data = null;
        }
        if (data == null || target == null) {
          out.writeBytes("error no data\n");
        } else {
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), data);
          out.writeBytes("ok\n");
        }
      } else if (text.startsWith("getf ") || text.startsWith("geta ")) {
        File f = text.startsWith("geta ") ? application(arg) : file(arg);
        if (f != null && f.isFile()) {
          out.write(Files.readAllBytes(f.toPath()));
        }
      } else if (text.equals("rebt\n")) {
        programsEnabled = true;
        out.writeBytes("ok\n");
      } else {
        out.writeBytes("error unknown command\n");
      }
    }
    out.flush();
  }

  /** the system entry first (its version from the settings), then the applications in the folder apps/ */
  List<String> applications() {
    List<String> list = new ArrayList<>();
    list.add("system_v" + settings.get("version").replace('.', '_'));
    String[] apps = new File(disk, "apps").list();
    if (apps != null) {
      Arrays.sort(apps);
      for (String a : apps) {
        if (a.endsWith(".tgz")) {
          list.add(a.substring(0, a.length() - 4));
        }
      }
    }
    return list;
  }
}
