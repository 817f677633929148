package com.melvizo.simplesender;

import static org.junit.Assert.assertFalse;

import com.melvizo.DialogAnswerer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;

/** Receive LDP as a user starts it from the program's window, against the device stand-in. */
public class LDPSendReceiveTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** the first component of the type in a shown window whose title begins with title (any window for null) */
  private static <T> T showing(Class<T> type, String title) throws Exception {
    // Waits up to 200 × 100 ms = 20 s for a matching window.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        T t = DialogAnswerer.find(w, type);
        // Only Dialog and Frame have titles. Any other window matches only when title is null.
        String name = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
        if (w.isShowing() && t != null && (title == null || name.startsWith(title))) {
          return t;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  @Test(timeout = 60000)
  public void cancellingTheSaveDialogAfterAReceiveEndsTheReceive() throws Exception {
    File disk = tmp.newFolder("disk");
    for (String name : new String[] {"LMSG/MasterList.xml", "LMSG/PRG/P0.xml"}) {
      new File(disk, name).getParentFile().mkdirs();
      Files.write(new File(disk, name).toPath(), name.getBytes("UTF-8"));
    }
    DeviceStandIn device = new DeviceStandIn(disk, "id=4711", "kind=MSG");
    device.start();
    String home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
    try (DialogAnswerer answers = new DialogAnswerer().answer("Device will be stopped", "Yes").start()) {
      new LDPSendReceive();
      JFrame main = showing(JFrame.class, "Melvizo LDP");
      // The click runs the whole receive and waits on the dialogs handled below, so it runs off
      // the test thread.
      Thread receive = new Thread(() -> DialogAnswerer.button(main, "Receive LDP").doClick());
      receive.start();
      JTable devices = showing(JTable.class, "Receive");
      // Rows appear only once discovery has found the device.
      while (devices.getRowCount() == 0) {
        Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(() -> devices.setRowSelectionInterval(0, 0));
      // invokeLater: the click goes on to open the save dialog, and invokeAndWait would wait for
      // it.
      SwingUtilities.invokeLater(() -> DialogAnswerer.button((JDialog) devices.getTopLevelAncestor(), "Receive").doClick());
      JFileChooser save = showing(JFileChooser.class, null);
      SwingUtilities.invokeLater(save::cancelSelection);
      // With the save dialog cancelled, the receive must end within 15 s of the 60 s test limit.
      receive.join(15000);
      assertFalse(receive.isAlive());
      main.dispose();
    } finally {
      System.setProperty("user.home", home);
      device.stop();
    }
  }
}
