package com.melvizo.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvizo.DialogAnswerer;
import com.melvizo.simplesender.LDPUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;

/** Send and Receive of a project against the device stand-in, joined as SendDialog joins them. */
public class SendReceiveTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DeviceStandIn device;
  private File disk;
  private JFrame frame = new JFrame();

  /**
   * Paths relative to the project folder. Each file holds its own name, so a swapped file fails
   * the byte compare.
   */
  static final String[] PROJECT = {"MasterList.xml", "PRG/P0.xml", "PRG/P0.dpn", "PRG/P1.xml", "DEV/io.xml",
      "SYS/DEV/board.xml", "USR/notes.txt"};

  @Before
  public void startDevice() throws Exception {
    disk = tmp.newFolder("disk");
    device = new DeviceStandIn(disk, "id=4711", "kind=MSG");
    device.start();
  }

  @After
  public void stopDevice() {
    device.stop();
    frame.dispose();
  }

  /**
   * Writes PROJECT under dir, creating the subfolders, and returns the files in PROJECT order.
   * RelayTest uses it too.
   */
  static List<File> project(File dir) throws Exception {
    List<File> files = new ArrayList<File>();
    for (String name : PROJECT) {
      File f = new File(dir, name);
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), ("content of " + name).getBytes("UTF-8"));
      files.add(f);
    }
    return files;
  }

  private CommParams direct() {
    CommParams params = new CommParams();
    params.connectionType = CommParams.DIRECT_CONN;
    params.IP = "127.0.0.1";
    return params;
  }

  @Test
  public void sendThenReceiveGivesTheSameFiles() throws Exception {
    File prj = tmp.newFolder("demo");
    List<File> files = project(prj);

    try (DialogAnswerer answers = new DialogAnswerer().answer("Device will be stopped", "Yes")
        .answer("Reboot now?", "No").start()) {
      SenderCommunicator send = new SenderCommunicator();
      send.setParentComponent(frame);
      send.setCommParams(direct());
      String[] programs = send.listPrograms(true);
      // The disk starts empty, so there are no programs before the send.
      assertEquals(0, programs.length);
      send.setFileList(files);
      send.setProjectType(SenderCommunicator.LMSG);
      send.downloadProgram(-1);
      assertFalse(send.getError(), send.isError());
      // The reboot prompt must be the second dialog shown, after the stop confirmation.
      assertTrue(answers.seen().get(1).contains("Reboot now?"));
    }
    for (String name : PROJECT) {
      assertArrayEquals(name, Files.readAllBytes(new File(prj, name).toPath()),
          Files.readAllBytes(new File(disk, "LMSG/" + name).toPath()));
    }
    // After the send, programs are enabled again although the reboot was answered No.
    assertTrue(device.programsEnabled);

    SenderCommunicator list = new SenderCommunicator();
    list.setParentComponent(frame);
    list.setCommParams(direct());
    // Two programs, not three: P0.xml and P0.dpn share index 0.
    assertArrayEquals(new String[] {"P0", "P1"}, list.listPrograms(false));
    assertEquals(2, list.getRemoteMPListSize(false));
    assertEquals("default", list.getRemoteProjectName(true));
    assertTrue(list.hasUserFiles());

    // The LDP built from this folder is named received.ldp, so its files come back under
    // out/received/.
    File recvDir = tmp.newFolder("__tmp__");
    try (DialogAnswerer answers = new DialogAnswerer().answer("Device will be stopped", "Yes").start()) {
      SenderCommunicator receive = new SenderCommunicator();
      receive.setParentComponent(frame);
      receive.setCommParams(direct());
      receive.setBasePath(recvDir.getAbsolutePath());
      receive.setProgramName(recvDir.getAbsolutePath(), null);
      receive.setProjectType(0);
      receive.upload(-1);
      assertTrue(receive.isReceived());
    }
    File ldp = new File(tmp.getRoot(), "received.ldp");
    assertTrue(LDPUtils.createLDP(ldp, recvDir));
    File out = tmp.newFolder("out");
    LDPUtils.extractLDP(ldp, out, false);
    for (String name : PROJECT) {
      assertArrayEquals(name, Files.readAllBytes(new File(prj, name).toPath()),
          Files.readAllBytes(new File(out, "received/" + name).toPath()));
    }
  }

  @Test
  public void discoveryFindsTheDevice() throws Exception {
    DiscoverMSG discover = new DiscoverMSG(new JTable());
    discover.setFilter(DiscoverMSG.LMSG);
    discover.discover();
    // Discovery answers arrive on their own. Poll getMSG(0) every 100 ms for up to 5 s until the
    // first row exists.
    long end = System.currentTimeMillis() + 5000;
    MSG found = null;
    try {
      while (found == null && System.currentTimeMillis() < end) {
        Thread.sleep(100);
        try {
          found = discover.getMSG(0);
        } catch (IndexOutOfBoundsException e) {
          // not yet
        }
      }
    } finally {
      discover.close();
    }
    assertEquals("4711", found.id);
    assertEquals("MSG", found.projects);
    // The device is expected on a non-loopback IPv4 address in 10.77.0.x.
    assertTrue(found.IP.startsWith("10.77.0."));
  }

  @Test
  public void serialPortCarriesThePacketsToTheDevice() throws Exception {
    // The property points COM7 at the device's packet port over TCP. COM8 has no such mapping, so
    // getInfo gives null for it.
    System.setProperty("javax.comm.COM7", "127.0.0.1:" + DeviceStandIn.PACKET_PORT);
    CommParams params = new CommParams();
    params.connectionType = CommParams.SERIAL_CONN;
    params.serialPort = "COM7";
    Communicator comm = new Communicator();
    comm.setCommParams(params);
    assertTrue(comm.getInfo().startsWith("4711\n"));
    params.serialPort = "COM8";
    assertEquals(null, comm.getInfo());
  }

  @Test
  public void noDeviceAtTheAddressGivesNoInfo() throws Exception {
    // Stopped so nothing answers at 10.77.0.2. The failure must come once, through the message
    // handler.
    device.stop();
    List<String> errors = new ArrayList<String>();
    Communicator comm = new Communicator();
    comm.setMessageHandler((parent, message) -> errors.add(message));
    CommParams params = direct();
    params.IP = "10.77.0.2";
    comm.setCommParams(params);
    try (DialogAnswerer answers = new DialogAnswerer().start()) {
      assertEquals(null, comm.getInfo());
    }
    assertEquals("[" + MSGCommStrings.msg_Unable_to_connect_to + " 10.77.0.2]", errors.toString());
  }
}
