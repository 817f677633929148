/*
 * Exercises backup and restore against a DeviceStandIn serving a temporary folder as the device's
 * files. Before each test the folder holds two application archives and two system files, and
 * Global.IP and Global.mode are set. The tests check the archive writeBackup makes, the restore
 * page's outcome as read from its labels, the temp folder lookup and the restore configuration
 * page.
 */
package com.melvizo.backuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvizo.update.StaticUtils;
import com.melvizo.wizard.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.DeviceStandIn;

/** Backup and restore through BRCommunicator and the descriptors' own steps, against the device stand-in. */
public class BackupRestoreTest {
  /**
   * A fresh folder per test, so each test starts from the same disk.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DeviceStandIn device;
  private File disk;

  @Before
  public void startDevice() throws Exception {
    disk = tmp.newFolder("disk");
    // Applications under apps, system files under scripts/misc; hardware.bin and caldata.ini are
    // absent unless a test adds them.
    write(new File(disk, "apps/measure-30.tgz"), "measure archive");
    write(new File(disk, "apps/report-31.tgz"), "report archive");
    write(new File(disk, "scripts/misc/hardware.ini"), "[DEVICES]\n");
    write(new File(disk, "scripts/misc/caldata.bin"), "calibration");
    device = new DeviceStandIn(disk, "id=4711", "version=3.1");
    device.start();
    // These statics are shared by all descriptors, so each test sets them again.
    Global.IP = "127.0.0.1";
    Global.mode = Global.RESTORE;
  }

  @After
  public void stopDevice() {
    device.stop();
  }

  private static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private String[] apps() {
    // Sorted because File.list gives no order.
    String[] names = new File(disk, "apps").list();
    Arrays.sort(names);
    return names;
  }

  /** runs the restore page as the wizard shows it and returns its status when it stops */
  private String restore(File mpb) throws Exception {
    Global.file = mpb;
    RestoreDescriptor descriptor = new RestoreDescriptor();
    Wizard wizard = new Wizard("test");
    wizard.registerWizardPanel(descriptor);
    wizard.setCurrentPanel(RestoreDescriptor.IDENTIFIER);
    // Polls the labels every 200 ms for up to 30 s until an end text shows; on time-out the last
    // labels read are returned, so the caller's check fails instead of hanging.
    long end = System.currentTimeMillis() + 30000;
    String status = "";
    while (System.currentTimeMillis() < end) {
      Thread.sleep(200);
      status = labels(descriptor.getPanelComponent());
      if (status.contains("complete") || status.contains("Canceled") || status.contains("missmatch")
          || status.contains("corrupted")) {
        break;
      }
    }
    return status;
  }

  private static String labels(Component c) {
    // Texts of every JLabel under c, depth first, one per line.
    StringBuilder sb = new StringBuilder();
    if (c instanceof JLabel) {
      sb.append(((JLabel) c).getText()).append('\n');
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        sb.append(labels(child));
      }
    }
    return sb.toString();
  }

  private File mpb(String msgId, String... apps) throws Exception {
    File f = tmp.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
      StringBuilder ini = new StringBuilder("MSGID=" + msgId + "\n");
      for (int i = 0; i < apps.length; i++) {
        // Entry names use a one-digit index from 0, "00_measure-30.tgz" first, each archive
        // holding just the name's bytes; mpb("4711", "measure-30") gives a restore.ini of
        // "MSGID=4711" and "measure-30=1".
        zip.putNextEntry(new ZipEntry("0" + i + "_" + apps[i] + ".tgz"));
        zip.write(apps[i].getBytes("UTF-8"));
        ini.append(apps[i]).append("=1\n");
      }
      zip.putNextEntry(new ZipEntry("restore.ini"));
      zip.write(ini.toString().getBytes("UTF-8"));
    }
    return f;
  }

  @Test
  public void backupThenRestoreBringsTheApplicationsBack() throws Exception {
    // Three of the four system files now exist; hardware.bin stays absent and is left out of the
    // expected list.
    write(new File(disk, "scripts/misc/caldata.ini"), "1");
    Global.file = new File(tmp.getRoot(), "device.mpb");
    assertNull(BackupFileDescriptor.writeBackup());
    assertEquals(Arrays.asList("01_measure-30.tgz", "02_report-31.tgz", "hardware.ini", "caldata.bin", "caldata.ini",
        "restore.ini"), StaticUtils.listFiles(Global.file));

    // After the backup one application and one system file go and an application is added; the
    // assertions then require both restored and the extra one gone.
    new File(disk, "apps/measure-30.tgz").delete();
    new File(disk, "scripts/misc/caldata.bin").delete();
    write(new File(disk, "apps/other-10.tgz"), "other archive");

    assertTrue(restore(Global.file).contains("Restore complete."));
    assertArrayEquals(new String[] {"measure-30.tgz", "report-31.tgz"}, apps());
    assertEquals("measure archive", new String(Files.readAllBytes(new File(disk, "apps/measure-30.tgz").toPath()), "UTF-8"));
    assertEquals("calibration", new String(Files.readAllBytes(new File(disk, "scripts/misc/caldata.bin").toPath()), "UTF-8"));
  }

  @Test
  public void restoreRefusesAnotherDeviceAndANewerVersion() throws Exception {
    // The backups differ in one point each: another device id, a higher version of an installed
    // application, no application, an empty file; the applications are checked unchanged after all
    // four.
    assertTrue(restore(mpb("1234", "measure-30")).contains("Selected restore file is not for selected MSG"));
    assertTrue(restore(mpb("4711", "measure-40")).contains("Version missmatch"));
    assertTrue(restore(mpb("4711")).contains("No application selected"));
    assertTrue(restore(tmp.newFile("not-a-backup.mpb")).contains("not a backup file"));
    assertArrayEquals(new String[] {"measure-30.tgz", "report-31.tgz"}, apps());
  }

  /**
   * The timeout fails the test if getTmpDir does not return within 10 s.
   */
  @Test(timeout = 10000)
  public void aHomeWhereNoFolderCanBeMadeDoesNotHangTheTempFolder() throws Exception {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", new File(tmp.getRoot(), "no-home").getPath());
    try {
      StaticUtils.getTmpDir();
    } finally {
      // Restored in finally so later tests see the real home folder.
      System.setProperty("user.home", home);
    }
  }

  @Test
  public void restoreConfigOffersTheFilesOfTheBackupNowChosen() throws Exception {
    RestoreConfigDescriptor config = new RestoreConfigDescriptor();
    Global.file = mpb("4711", "measure-30", "report-31");
    // Display then hide, as the wizard does when passing the page; the hide fills
    // Global.configProperties with one entry per application.
    config.aboutToDisplayPanel();
    config.aboutToHidePanel();
    assertEquals(2, Global.configProperties.size());
    Global.file = mpb("4711", "other-10");
    config.aboutToDisplayPanel();
    config.aboutToHidePanel();
    // Only the second backup's application remains, so the entries are rebuilt from the file now
    // chosen, not added to.
    assertEquals("{other-10=1}", Global.configProperties.toString());
    Global.file = tmp.newFile("not-a-backup.mpb");
    config.aboutToDisplayPanel();
    config.aboutToHidePanel();
    assertTrue(Global.configProperties.isEmpty());
    Global.file = mpb("4711", "measure-30", "report-31");
    config.aboutToDisplayPanel();
    int shown = 0;
    // Counts visible check boxes: one per application, none left over from earlier displays.
    for (Component c : ((Container) config.getPanelComponent()).getComponents()) {
      shown += c instanceof JCheckBox && c.isVisible() ? 1 : 0;
    }
    assertEquals(2, shown);
  }
}
