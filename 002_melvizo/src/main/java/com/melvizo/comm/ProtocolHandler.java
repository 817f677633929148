package com.melvizo.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.event.EventListenerList;

public class ProtocolHandler implements SerialPortEventListener {

  private int tcpTimeout = 10 * 1000; // 10 sec.
  private int rs232Timeout = 2 * 1000; // 2 sec.
  private boolean timeoutEnabled = true;

  private DataOutputStream out; // stream for sending data to peer
  private DataInputStream  in; // stream for receiving data from peer

  private DataPacket receivedPacket = new DataPacket();

  byte[] buff = new byte[512];

  // 0, 1, 2: stream based connections, 3: serial port
  private int connType = 0;

  private boolean dataArrived = false;

  //fields used by receivePacket method
  private byte crc = 0;
  private String tmpString;
  private int temp;
  private byte[] crcBytes;
  private boolean open = true;

  private Logger log = Logger.getLogger("com.melvizo.comm.ProtocolHandler");

  public ProtocolHandler() {}

  public void setOpen(boolean open) {
    this.open = open;
  }

  public void setListeners(EventListenerList listeners) {
  }

  public void setConnectionType(int type) {
    this.connType = type;
  }

  public void setTimeoutEnabled(boolean enabled) {
    this.timeoutEnabled = enabled;
  }

  public void setTimeout(int milis) {
    tcpTimeout = milis;
  }

  public int getTimeout() {
    return this.tcpTimeout;
  }

  public void setInputStream(InputStream in) {
    this.in = new DataInputStream(in);
  }

  public void setOutputStream(OutputStream out) {
    this.out = new DataOutputStream(out);
  }

  public void serialEvent(SerialPortEvent event) {
    switch(event.getEventType()) {
      case SerialPortEvent.OE:
      case SerialPortEvent.FE:
      case SerialPortEvent.BI:
      case SerialPortEvent.CD:
      case SerialPortEvent.CTS:
      case SerialPortEvent.DSR:
      case SerialPortEvent.RI:
      case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
        break;
      case SerialPortEvent.DATA_AVAILABLE:
        dataArrived = true;
        break;
      default:
        break;
    }
  }

  public boolean sendPing() {
    receivedPacket.reset();
    receivedPacket.mode = '5';
    receivedPacket.dataType = '1';
    receivedPacket.session = 0;
    return sendPacket(receivedPacket, receivedPacket, true);
  }

  public boolean sendPacket(DataPacket packet, DataPacket response, boolean waitForAnswer) {

    dataArrived = false;
    int attempts = 0;
    int maxAttempts = 3;

    headerLoop:
    while(attempts < maxAttempts && open){
   if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Sending command 0x" + Integer.toHexString(packet.command));
      if(!sendPacket(packet)) return false;

      attempts++;

      if(waitForAnswer){
        if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Packet sent, waiting for confirmation.");

        if(response == null) response = receivedPacket;


        wait:
        while(open){
          response.reset();

          if((connType == 0) || (connType == 1) || connType == 2){
            if(!receivePacket(response)){
             System.out.println("Not received.");
              continue headerLoop;
            }
          }else if(connType == 3){
            int timeout = 0;
            if(timeoutEnabled) timeout = rs232Timeout;
            else timeout = 60000;
            for(int seconds = 0; seconds <= timeout && dataArrived != true; seconds += 10) {
              try{ Thread.sleep(10); }catch(InterruptedException e) {
               Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
              }
            }

            if(!dataArrived) {
              System.out.println("!!! response not received");
              continue headerLoop;
            }
            if(!receivePacket(response)) {
              continue headerLoop;
            }
          }

        if(response.session == packet.session && response.mode == '2'){
          packet.session = ((packet.session + 1) % 256);
         if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Answer received.");
          return true;
        }else if(response.session == packet.session && response.mode == '4'){
         if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Wait received, waiting again.");
          response.reset();
          continue wait;
        }else if(response.mode == '3'){
         if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "NACK received, sending again.");
          continue headerLoop;
        }else if(response.mode == '5'){ //ping response
         if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Ping response.");
          return true;
        }else{
         if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Wrong session or mode.");
          continue headerLoop;
        }
        }
      }else{
        packet.session = ((packet.session + 1) % 256);
       if(log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "Not waiting for answer.");
        return true;
      }
    }
    return false;
  }

  private boolean sendPacket(DataPacket packet){

    if(out == null) return false;

    try{

      if(connType == 3){
        for(int i = 0; i < 6; i++) out.write(2);
      }

      //write sync byte at begginning
      out.write(2);

      byte crc = 0;
      String session = "";
      if(packet.session < 16) session = "0" + Integer.toHexString(packet.session);
      else session = Integer.toHexString(packet.session);
      byte[] crcSession = session.getBytes();
      crc = (byte)(crc ^ crcSession[0]);
      crc = (byte)(crc ^ crcSession[1]);

      //write 2 bytes of session
      out.writeBytes(session);

      //write mode + crc byte
      out.write(packet.mode);
      crc = (byte)(crc ^ (byte)packet.mode);

      //write reserved field + crc byte
      out.write(packet.reserve);
      crc = (byte)(crc ^ (byte)packet.reserve);

      //send data type byte + crc byte
      out.write(packet.dataType);
      crc = (byte)(crc ^ (byte)packet.dataType);

      if(packet.dataType == '0'){
        //send data length + size in crc
        out.writeInt(packet.size() + 4);
        for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)((packet.size() + 4) >> (3 - i) * 8 & (byte)0xFF));

        //send command + its length into crc
        out.writeInt(packet.command);
        for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)(packet.command >> (3 - i) * 8 & (byte)0xFF));

        //compute total crc
        crc = packet.computeCRC(crc);

        //send packet data
        packet.writeTo(out);
      }else{
        //send data size and compute its contribution to crc
        out.writeInt(packet.size());

        for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)(packet.size() >> (3 - i) * 8 & (byte)0xFF));

        //inlude other data bytes in total crc value
        crc = packet.computeCRC(crc);

        //send bytes
        packet.writeTo(out);
      }

      //send crc
      String test = "";
      int compcrc = (int)(crc & 0xFF);
      if(compcrc < 0x10) test = "0" + Integer.toHexString(compcrc);
      else test = Integer.toHexString(compcrc);

      out.writeBytes(test);

      //and trailor byte
      out.write(3);

      if(connType == 3){
        for(int i = 0; i < 7; i++) out.write(2);
      }

      out.flush();
      return true;

    }catch(Exception e){
     log.log(Level.FINE, "Exception on sending packet", e);
    }

    return false;
  }

  public boolean receivePacket(DataPacket packet) {

    if(in == null) return false;

    try{
      if(timeoutEnabled){
        if(!(in.available() >= 9)){
          if(!waitForData(9)) {
            return false;
          }
        }
      }

      //read first byte
      temp = in.read();

      if(temp == -1){
        return false;
      }

      //look for the sync byte
      do{
        if(temp == 2){
          //skip repeated sync bytes, first other byte starts the session number
          temp = in.read();
          do{
            if(temp != 2 && temp != -1){
              if(!waitForData(8)) {
                return false;
              }

              crc = 0;

              //read session number
              tmpString = "" + (char)temp;
              tmpString += (char)in.read();
              crcBytes = tmpString.getBytes();
              crc = (byte)(crc ^ crcBytes[0]);
              crc = (byte)(crc ^ crcBytes[1]);
              packet.session = Integer.parseInt(tmpString, 16);

              //read reply mode
              packet.mode = (char)in.read();

              //read reserved byte
              packet.reserve = (char)in.read();

              //read data type
              packet.dataType = (char)in.read();

              //compute used values in crc
              crc = (byte)(crc ^ packet.mode);
              crc = (byte)(crc ^ packet.reserve);
              crc = (byte)(crc ^ packet.dataType);

              //read the size of the data presented in reply
              if(packet.dataType == '0'){
                temp = in.readInt() - 4;
                for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)((temp + 4) >> (3 - i) * 8 & (byte)0xFF));
                packet.command = in.readInt();
                for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)(packet.command >> (3 - i) * 8 & (byte)0xFF));
              }else{
                temp = in.readInt();
                for(int i = 0; i < 4; i++) crc = (byte)(crc ^ (byte)(temp >> (3 - i) * 8 & (byte)0xFF));
              }

              //start reading the data bytes
              int test = 0;
              while(temp > 0){

                test = (temp < 512)?temp:512;

                if(!waitForData(test)) {
                  return false;
                }

                int read = in.read(buff, 0, test);
                temp -= read;
                packet.write(buff, 0, read);
              }

              //compute crc value for data bytes
              crc = packet.computeCRC(crc);

              // wait for the crc bytes and the trailer byte
              if(!waitForData(3)) {
                return false;
              }

              //read crc value, trailer byte and compare them.
              tmpString = "" + (char)in.read();
              tmpString += (char)in.read();
              temp = Integer.parseInt(tmpString, 16);
              if(in.read() == 3 && (int)(crc & 0xFF) == temp) return true;
              else                        return false;
            }
            temp = in.read();
            if(temp == -1){
              return false;
            }
          }while(!timeoutEnabled || in.available() >= 8 || waitForData(8));
          return false;
        }

        if(timeoutEnabled){
          if(!(in.available() >= 9)){
            if(!waitForData(9)) {
              return false;
            }
          }
        }
        temp = in.read();
      }while(temp != -1);

      return false;

   }catch(Exception e){
    Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
   }

    return false;
  }

  private boolean waitForData(int byteCount) {
    int milis = 0;

    try {
      while (milis <= tcpTimeout && in.available() < byteCount) {
        try{ Thread.sleep(10); }catch(InterruptedException e) {
          Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
        }
        milis += 10;
      }
      if (in.available() < byteCount) {
        System.out.println("TIMED OUT");
        return false;
      }
      else return true;
    }
    catch (Exception e) {
      Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
    }

    return false;
  }

}
