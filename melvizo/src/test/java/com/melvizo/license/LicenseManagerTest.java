package com.melvizo.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvizo.DialogAnswerer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check stays in force: what is in the licence folder and is no valid licence is refused. */
public class LicenseManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aFileThatIsNoValidLicenceIsRefused() throws Exception {
    String home = System.getProperty("user.home");
    File licDir = tmp.newFolder("Melvizo");
    // Seed 1 gives the same 256 random bytes on every run, and they are no valid licence.
    byte[] garbage = new byte[256];
    new java.util.Random(1).nextBytes(garbage);
    Files.write(new File(licDir, "Inspector.slf").toPath(), garbage);
    // user.home points into the temporary folder, so Melvizo/Inspector.slf there is the licence
    // read. It is restored in finally.
    System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
    AtomicReference<String> shownId = new AtomicReference<String>();
    // A daemon thread reads the computer key shown in the License Manager and closes that dialog,
    // so checkLicense can return.
    Thread closer = new Thread(() -> {
      // the user looks at the Licence Manager, then closes it
      while (shownId.get() == null) {
        try {
          Thread.sleep(100);
          // Windows are looked at only on the event thread.
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
              if (w instanceof JDialog && w.isShowing() && "License Manager".equals(((JDialog) w).getTitle())) {
                shownId.set(DialogAnswerer.find(w, JTextField.class).getText());
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
              }
            }
          });
        } catch (Exception e) {
          return;
        }
      }
    });
    closer.setDaemon(true);
    closer.start();
    try {
      Properties licence = new LicenseManager().checkLicense("Inspector", false);
      assertNull(licence);
      assertEquals(new ComputerInfo().getComputerKey(), shownId.get());
      // The computer key shown is 32 characters long.
      assertEquals(32, shownId.get().length());
    } finally {
      System.setProperty("user.home", home);
    }
  }
}
