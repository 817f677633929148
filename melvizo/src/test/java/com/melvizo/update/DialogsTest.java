package com.melvizo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvizo.DialogAnswerer;
import com.melvizo.util.TextEditor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;

/** The dialogs made for other programs, joined as a caller joins them, against the device stand-in. */
public class DialogsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DeviceStandIn device;
  private File disk;

  @Before
  public void startDevice() throws Exception {
    disk = tmp.newFolder("disk");
    // customer and order are checked against the ident file and the getp answer below.
    device = new DeviceStandIn(disk, "id=4711", "customer=Acme", "order=9001");
    device.start();
  }

  @After
  public void stopDevice() {
    device.stop();
  }

  private Communicator comm() {
    Communicator comm = new Communicator();
    comm.setAddress("127.0.0.1");
    return comm;
  }

  @Test
  public void hardwareConfigurationGoesToTheDeviceAndComesBack() throws Exception {
    // Two devices with one section each. The AINCARD and PNEUMATIC sections hold the matching card
    // data.
    File hardFile = tmp.newFile("hardware.ini");
    Files.write(hardFile.toPath(), ("[DEVICES]\ncount=2\n"
        + "device1.name=MB-8A\ndevice1.addr=0x300\ndevice1.sectioncount=1\n"
        + "device1.section1.name=AINCARD\ndevice1.section1.driver=0\ndevice1.section1.offset=0x10\n"
        + "device2.name=4-Channels FRONT PANEL\ndevice2.addr=0\ndevice2.sectioncount=1\n"
        + "device2.section1.name=PNEUMATIC\ndevice2.section1.mpch=2\n"
        + "device2.section1.mpch.cal1=5\ndevice2.section1.mpch.cal2=2500\n"
        + "[AINCARD]\ncount=1\ncard1.driver=0\ncard1.addr=0x310\n"
        + "[PNEUMATIC]\ncount=1\ncard1.mpch=2\ncard1.mpch.cal1=5\ncard1.mpch.cal2=2500\n"
        + "[IDENT]\nmsgID=4711\ncustomer=Acme\norderID=9001\n[URCAL]\nseqcal=3\n").getBytes("UTF-8"));
    HardwareDialog sender = new HardwareDialog(null, "Hardware", false, hardFile, tmp.newFile("caldata.ini"), comm(), true);
    // This file fills the first table with 8 rows. Receive must rebuild the same 8.
    assertEquals(8, sender.firstModel.getRowCount());
    try (DialogAnswerer answers = new DialogAnswerer().answer("after reboot", "Yes").answer("sent", "OK").start()) {
      // Send asks about the reboot first and then confirms. seen() index 1 is the confirmation.
      sender.actionPerformed(new ActionEvent(this, 0, "Send"));
      assertTrue(answers.seen().toString(), answers.seen().get(1).contains("Configuration sent to MSG"));
    }
    String sent = new String(Files.readAllBytes(new File(disk, "scripts/misc/hardware.ini").toPath()), "UTF-8");
    // Keys come back sorted within a section: card1.addr, card1.driver, then count.
    assertTrue(sent, sent.contains("[AINCARD]\ncard1.addr=0x310\ncard1.driver=0\ncount=1"));
    assertTrue(sent, sent.contains("seqcal=3"));
    // firstcal holds the first-calibration flag the device received, here 0.
    assertEquals("0", new String(Files.readAllBytes(new File(disk, "scripts/misc/firstcal").toPath())));
    // The ident line starts with prop, followed by lower-cased keys msgid, customer and orderid.
    assertTrue(new String(Files.readAllBytes(new File(disk, "ident").toPath())).startsWith("propmsgid=4711;customer=Acme;orderid=9001;"));

    // An empty file gives no devices until Receive fetches hardware.ini back from the device.
    HardwareDialog receiver = new HardwareDialog(null, "Hardware", false, tmp.newFile("empty.ini"), tmp.newFile("cd.ini"), comm(), true);
    assertEquals(0, receiver.deviceList.size());
    receiver.actionPerformed(new ActionEvent(this, 0, "Receive"));
    assertEquals(2, receiver.deviceList.size());
    assertEquals("4-Channels FRONT PANEL", receiver.deviceList.get(1).get("name"));
    assertEquals(8, receiver.firstModel.getRowCount());
    // Row 1 shows the calibration pair 5 and 2500 from the file.
    assertEquals("5", receiver.firstModel.getValueAt(1, 1));
    assertEquals("2500", receiver.firstModel.getValueAt(1, 2));
    sender.dispose();
    receiver.dispose();

    // An empty file, even one named .zip, opens with no devices.
    HardwareDialog broken = new HardwareDialog(null, "Hardware", false, tmp.newFile("broken.zip"), tmp.newFile("cd2.ini"), comm(), true);
    assertEquals(0, broken.deviceList.size());
    broken.dispose();
  }

  @Test
  public void sendToADeviceThatDoesNotAnswerSaysSo() throws Exception {
    // Stopped so the send finds no device and reports the failure in a dialog.
    device.stop();
    HardwareDialog dialog = new HardwareDialog(null, "Hardware", false, tmp.newFile("hardware.ini"), tmp.newFile("caldata.ini"), comm(), true);
    try (DialogAnswerer answers = new DialogAnswerer().answer("after reboot", "Yes").answer("Unable to", "OK").start()) {
      dialog.actionPerformed(new ActionEvent(this, 0, "Send"));
      assertTrue(answers.seen().toString(), answers.seen().contains("Unable to send configuration to MSG!"));
    }
    dialog.dispose();
  }

  @Test
  public void networkDataComesBackAsItWasSet() throws Exception {
    // Semicolon-separated fields. After OK, getData must give back exactly what setData took.
    String data = "msg1;0;10.77.0.5;255.255.255.0;10.77.0.1;1;0x300;5;1;;;;10.77.0.1;1;0x280;10;0;0;0;0;;;;";
    NetworkDialog dialog = new NetworkDialog(null, false);
    dialog.setData(data);
    DialogAnswerer.button(dialog, "OK").doClick();
    assertEquals(data, dialog.getData());
    // On tab 2, combo index 1 disables the first text field and index 2 enables it.
    JPanel card2 = (JPanel) DialogAnswerer.find(dialog, JTabbedPane.class).getComponentAt(2);
    JComboBox<?> type = DialogAnswerer.find(card2, JComboBox.class);
    type.setSelectedIndex(1);
    assertFalse(DialogAnswerer.find(card2, JTextField.class).isEnabled());
    type.setSelectedIndex(2);
    assertTrue(DialogAnswerer.find(card2, JTextField.class).isEnabled());
    dialog.dispose();
  }

  @Test
  public void customCardTakesTheFieldsAsTheyAreNow() throws Exception {
    JDialog owner = new JDialog();
    CustomPanel panel = new CustomPanel(owner);
    // getCard reads the field on each call, so the second call sees CARD-B.
    panel.nameField.setText("CARD-A");
    assertEquals("CARD-A", panel.getCard().get("name"));
    panel.nameField.setText("CARD-B");
    assertEquals("CARD-B", panel.getCard().get("name"));

    TextEditor editor = new TextEditor(owner);
    // The folder missing/ does not exist, so Save fails and reports it in a dialog.
    editor.loadFile(new File(tmp.getRoot(), "missing/card.ini"));
    try (DialogAnswerer answers = new DialogAnswerer().answer("could not be saved", "OK").start()) {
      editor.actionPerformed(new ActionEvent(this, 0, "Save"));
      assertEquals("[File could not be saved.]", answers.seen().toString());
    }
    owner.dispose();
  }

  @Test
  public void updateModeReadsIdCustomerAndOrderFromGetp() {
    // Fully qualified because this package has its own Communicator and CommParams.
    com.melvizo.comm.Communicator comm = new com.melvizo.comm.Communicator();
    com.melvizo.comm.CommParams params = new com.melvizo.comm.CommParams();
    params.connectionType = com.melvizo.comm.CommParams.DIRECT_CONN;
    params.IP = "127.0.0.1";
    comm.setCommParams(params);
    // MSGSelectDialog shows the answer as a MSG row
    com.melvizo.comm.MSG msg = new com.melvizo.comm.MSG(comm.getInfoUpdate(), "127.0.0.1");
    // The getp answer carries id 4711, order 9001 and customer Acme, as set at startup.
    assertEquals("4711 9001 Acme", msg.id + " " + msg.order + " " + msg.customer);
  }
}
