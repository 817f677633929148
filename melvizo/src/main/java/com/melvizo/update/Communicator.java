/*
 * Talks to a device over TCP: it connects on a background thread while a connect dialog waits,
 * sends length-prefixed text commands, and reads back newline-terminated replies or
 * length-prefixed data blocks. Each command is framed as a 4-byte big-endian length followed by
 * the command bytes, then flushed. Most operations open the connection themselves and close it
 * when done. The socket, the four streams and the open flag are shared with the Connector thread,
 * which sets them, and are cleared by closeConnenction. sendFile works apart from all of this on
 * its own socket at port + 1, and reports progress to an optional ProgressDialog.
 */
package com.melvizo.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Communicator {
  private Socket socket;
  private DataOutputStream dos;
  private DataInputStream dis;
  private BufferedInputStream in;
  private BufferedOutputStream out;

  /**
   * Matches a dotted-quad literal and captures each of the four parts, so getAddress can build the
   * address bytes without a name lookup.
   */
  private static Pattern ipPattern =
            Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

  private String IP  = "192.168.11.128";
  private int port = 51000;
  private boolean open = false;
  private ConnectDialog cd;
  private ProgressDialog pd;

  /**
   * When set, sendFile pauses 100 ms after each chunk of up to 1024 bytes.
   */
  private boolean slowMode = false;

  public Communicator() {}
  public void setAddress(String addr){IP = addr;}
  public String getIPAddress() {return IP;}
  public void setSlowMode(boolean state) {slowMode = state;}

  /**
   * Starts Connector and gives it 200 ms; the connect dialog is shown only if the flag is still
   * false after that pause. The result is read from open once showDialog returns, and a connection
   * that is already open is reused as it is.
   */
  public boolean openConnection() {
    if (open)
      return true;

    Connector c = new Connector();
    cd = new ConnectDialog(null, c);
    c.start();
    try {Thread.sleep(200);}catch(Exception ex){}
    if (!open) {
      cd.showDialog(true);
    }
    if (open)
      return true;
    else
      return false;
  }

  public void setProgressDialog(ProgressDialog dialog) {this.pd = dialog;}

  /**
   * Closing the buffered streams also covers dis and dos, which only wrap them. Nothing happens
   * when no connection is open.
   */
  public void closeConnenction() {
    if (open) {
      closeStream(in);
      closeStream(out);
      try {
        socket.close();
      } catch (IOException ex) {}
      open = false;
    }
  }

  public boolean isConnected() {return open;}

  public List<String> listApplications() {
    List<String> list = new ArrayList<String>();
    String s = sendCommand("conn\n");
    if(s == null || s.length() == 0)
      return list;

    // names follow a 4 character header and are each terminated by a 0x01 byte
    int start = 4;
    int index = 0;
    while((index = s.indexOf(1,index)) != -1) {
      list.add(s.substring(start,index));
      start = ++index;
    }
    return list;
  }

  public String sendCommand(String command) {
    return sendCommand(command,true);
  }
  /**
   * For "conn\n" it sends the int 5 and then the 5 bytes. The reply is read up to '\n', and null
   * comes back when the connection can't be opened or the read throws. Passing close=false keeps
   * the socket open for further reads or writes.
   */
  public String sendCommand(String command, boolean close) {
    if (!openConnection())
      return null;
    String response = null;
    write(command.length());
    write(command);
    flush();
    try {
      response = readLine();
    }catch (IOException ex) {
    } finally {if (close) closeConnenction(); }
    return response;
  }

  /**
   * Every write helper does nothing while no connection is open and swallows I/O errors. The
   * boolean ones report success only as far as the buffer accepted the bytes.
   */
  public boolean writeByte(byte b){
    if(open){
       try {
          out.write(b);
           return true;
       } catch (IOException ex) {}
    }
    return false;
 }

  /**
   * dos wraps out, so the int length and the bytes that follow share one buffer and keep their
   * order.
   */
  public void write(int i){
    if(open){
      try {
        dos.writeInt(i);
      } catch (IOException ex) {}
    }
  }

  public boolean write(String s) {
    byte[] b = s.getBytes();
    if(open){
      try {
        out.write(b,0,b.length);
        return true;
      } catch (IOException ex) {}
    }
    return false;
  }

  /**
   * Has no open check; any exception, including one raised while out is still unset, is ignored.
   */
  public void write(byte[] buffer, int offset, int count) {
     try {
        out.write(buffer,offset,count);
     } catch (Exception ex) {}
  }

  /**
   * Sends "hwul\n"; the reply is a 4-byte length followed by exactly that many bytes. The
   * connection is closed before the file is written, and an empty reply leaves the file untouched
   * and returns false.
   */
  public boolean receiveHWIni(File output) {
    if (!openConnection())
      return false;
    String s = "hwul\n";
    write(s.length());
    write(s);
    flush();
    try {
      int bytes = readInt();
      byte[] input = readBytes(bytes);

      closeConnenction();
      if (input.length == 0)
        return false;
      FileOutputStream fos = new FileOutputStream(output);
      fos.write(input);
      fos.close();
      return true;
    }catch(Exception e) {
      e.printStackTrace();
      closeConnenction();
      return false;
    }
  }

  /**
   * Frame: length 4 and "hwdl", then one unit byte keeping only the low 8 bits of unitID (300
   * becomes 44). After that comes the file length as an int, then the file contents in 512-byte
   * chunks.
   */
  public boolean sendHWIni(File file, int unitID) {
    if (!openConnection())
      return false;
    write(4);
    write("hwdl");
    writeByte((byte)unitID);
    flush();
    write((int)file.length());
    byte buffer[] = new byte[512];
    FileInputStream fis = null;
    boolean result;

    try {
      fis  = new FileInputStream(file);
      int count;
      while ((count = fis.read(buffer,0,512)) != -1) {
        out.write(buffer,0,count);
      }
      out.flush();
      result = true;
    } catch (IOException ex) {
      result = false;
    } finally {
      closeStream(fis);
    }
    closeConnenction();
    return result;
  }

  /**
   * Uses the current connection and reads 512 bytes at a time until end of stream, so the peer
   * must close its side to end the transfer. Progress is updated after each read. Returns the
   * number of bytes written, or -1 when not connected, the file can't be opened, or a read or
   * write fails.
   */
  public long receiveFile(File file) {
    byte buffer[] = new byte[2048];
    int bytes = 0;
    long totalBytes = -1;
    if(open){
      BufferedOutputStream fos = null;
      try{
        fos = new BufferedOutputStream(new FileOutputStream(file));
      }catch(IOException ex){
        JOptionPane.showMessageDialog(null, "Unable to open file!",
                                       "Error", JOptionPane.ERROR_MESSAGE);
        return -1;
      }
      totalBytes = 0;
      try{
       while((bytes) != -1){
        bytes = in.read(buffer,0,512);
        if(bytes > 0){
          totalBytes += bytes;
          fos.write(buffer, 0, bytes);
        }
        if(pd != null) pd.setValue((int)totalBytes);
       }
       fos.flush();
       if(pd != null) pd.setValue(pd.getMaximum());
      }catch(IOException ex){
        totalBytes = -1;
      }finally{
        closeStream(fos);
      }
    }
    return totalBytes;
  }

  /**
   * The local socket and out hide the fields of the same name, so the command connection is left
   * as it is. Errors during the transfer are ignored, and the caller gets no result.
   */
  public void sendFile(File fileToSend){
    BufferedOutputStream out;
    Socket socket = null;
    try{
      InetAddress add = getAddress(IP);
      // file data goes over the port next to the command port
      socket = new Socket(add,port + 1);
      out = new BufferedOutputStream(socket.getOutputStream());
    }catch(UnknownHostException ex){
       JOptionPane.showMessageDialog(null, "Unable to find host!",
                                       "Error", JOptionPane.ERROR_MESSAGE);
       return;
    }catch(IOException ex){
       JOptionPane.showMessageDialog(null, "Unable to connect!",
                                      "Error", JOptionPane.ERROR_MESSAGE);
       return;
     }

    if(pd != null) {
      pd.setValue(0);
      pd.setMaximum((int)fileToSend.length() + 2);
    }

    byte buffer[] = new byte[2048];
    int bytes = 0;
    int value = 0;
    FileInputStream fis = null;
    try{
      fis = new FileInputStream(fileToSend);
      while((bytes = fis.read(buffer,0,1024)) != -1){
        out.write(buffer,0,bytes);
        if(slowMode) try{Thread.sleep(100);}catch(InterruptedException ex){}
        value += bytes;
        if(pd != null) pd.setValue(value);
      }
    }catch(Exception ex){
    }finally{
      closeStream(fis);
      if(socket != null) {
        try{
          out.close();
          socket.close();
        }catch(IOException ex1){}
      }
    }
  }

  /**
   * Bytes are collected up to '\n' or end of stream, with the newline left out, and decoded in the
   * default charset. A reply must fit in the 2000-byte buffer.
   */
  public String readLine() throws IOException {
    int b;
    int len = 0;
    byte buf[] = new byte[2000];
    while ((b = in.read()) != -1 && b != '\n') {
      buf[len++] = (byte) b;
    }
    return new String(buf,0,len);
  }
  public int readInt() throws IOException {
    return dis.readInt();
  }

  /**
   * Does a single read of at most 100 bytes, so the result depends on how much had already
   * arrived.
   */
  public byte[] readBytes() throws IOException {
    byte buffer[] = new byte[100];
    int size = in.read(buffer,0,buffer.length);
    // the last byte received is dropped
    byte copy[] = new byte[size - 1];
    System.arraycopy(buffer, 0, copy, 0, size - 1);
    return copy;
  }

  /**
   * Keeps reading because read can return fewer bytes than asked. For length 5000 that means at
   * least three reads of up to 2048 bytes; if the stream ends before that, an EOFException is
   * thrown.
   */
  public byte[] readBytes(int length) throws IOException {
    if (length < 0)
      throw new IOException("Invalid length: " + length);
    byte chunk[] = new byte[2048];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, chunk.length));
    int remaining = length;
    while (remaining > 0) {
      int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (count == -1)
        throw new EOFException();
      buf.write(chunk, 0, count);
      remaining -= count;
    }
    return buf.toByteArray();
  }

  public void flush() {
    try{
      out.flush();
    }catch(IOException ex1){}
  }

  /**
   * Only on a 1.5 runtime is a dotted quad turned straight into bytes and given the host name
   * "device"; every other host string goes through getByName. The (byte) cast maps 192 to -64,
   * which is the same bit pattern.
   */
  public static InetAddress getAddress(String host) throws UnknownHostException {
    InetAddress addr = null;
    if (System.getProperty("java.version").startsWith("1.5")) {
      Matcher matcher = ipPattern.matcher(host);
      if (matcher.matches()) {
        byte[] ipbytes = new byte[] {(byte) Integer.parseInt(matcher.group(1)),
                                       (byte) Integer.parseInt(matcher.group(2)),
                                       (byte) Integer.parseInt(matcher.group(3)),
                                       (byte) Integer.parseInt(matcher.group(4))};
        addr = InetAddress.getByAddress("device", ipbytes);
      }
      else
        addr = InetAddress.getByName(host);
    }
    else
      addr = InetAddress.getByName(host);
    return addr;
  }

   private void closeStream(Closeable stream) {
    if(stream != null) {
      try{
        stream.close();
      }catch(IOException ex2){}
    }
  }

  /**
   * Sets open only after every stream is assigned. On failure it hides the dialog and shows an
   * error unless the thread was interrupted; an interrupted failure falls through and hides the
   * dialog again.
   */
  class Connector extends Thread {
    public Connector() {
    }
    public void run() {
      try {
        InetAddress add = getAddress(IP);
        socket = new Socket(add, port);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        dis = new DataInputStream(in);
        dos = new DataOutputStream(out);
        open = true;
      } catch (UnknownHostException ex) {
        cd.showDial(false); cd.showDialog(false);
        if(!isInterrupted()) {
          JOptionPane.showMessageDialog(null, "Unable to find host!",
                                        "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }catch(IOException ex) {
        cd.showDial(false); cd.showDialog(false);
        if(!isInterrupted()) {
          JOptionPane.showMessageDialog(null, "Unable to connect!",
                                        "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      cd.showDial(false);
      cd.showDialog(false);
    }
  }
}
