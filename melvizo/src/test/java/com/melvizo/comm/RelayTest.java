package com.melvizo.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvizo.DialogAnswerer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;
import standin.RelayStandIn;

/** A send through ServerComm and the relay stand-in to the device stand-in. */
public class RelayTest {
  /**
   * Each test gets its own folders; the device's disk lives in "disk" below.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sendThroughTheRelayArrivesOnTheDevice() throws Exception {
    File disk = tmp.newFolder("disk");
    DeviceStandIn device = new DeviceStandIn(disk, "id=4711");
    device.start();
    RelayStandIn relay = new RelayStandIn("9001 - Acme - 4711@127.0.0.1", "9002 - Beta - 4712@10.77.0.2");
    relay.start();
    JDialog parent = new JDialog();
    // Set before any dialog opens so the dialogs show this label.
    MSGCommStrings.btn_OK = "Okay"; // as a loaded locale's bundle sets it
    try (DialogAnswerer answers = new DialogAnswerer().pickFirst("Select device")
        .answer("Device will be stopped", "Yes").answer("Restart now?", "No").start()) {
      File prj = tmp.newFolder("demo");
      List<File> files = SendReceiveTest.project(prj);
      CommParams params = new CommParams(); // the relay host named in CommParams
      params.connectionType = CommParams.SERVER_CONN;
      SenderCommunicator comm = new SenderCommunicator();
      comm.setParentComponent(parent);
      comm.setCommParams(params);

      List<String> devices = comm.getRemoteDevices();
      assertEquals("[127.0.0.1]", devices.toString());
      comm.setAddress(devices.get(0));
      assertEquals("default", comm.getRemoteProjectName(true));
      comm.setFileList(files);
      comm.setProjectType(-1);
      comm.downloadProgram(-1);
      assertFalse(comm.getError(), comm.isError());
      for (String name : SendReceiveTest.PROJECT) {
        assertArrayEquals(name, Files.readAllBytes(new File(prj, name).toPath()),
            Files.readAllBytes(new File(disk, "LMSG/" + name).toPath()));
      }
    } finally {
      // btn_OK is static and shared, so it is set back for the tests that run later in the same
      // JVM.
      MSGCommStrings.btn_OK = "OK";
      // ServerComm is reached through getInstance, so its connection outlives comm and is closed
      // here, before the relay stops.
      ServerComm.getInstance().closeConnenction();
      relay.stop();
      device.stop();
      parent.dispose();
    }
  }
}
