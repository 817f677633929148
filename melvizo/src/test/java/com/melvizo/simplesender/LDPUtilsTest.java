package com.melvizo.simplesender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDPUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void entry(ZipOutputStream zout, String name, String text) throws IOException {
    zout.putNextEntry(new ZipEntry(name));
    zout.write(text.getBytes("UTF-8"));
    zout.closeEntry();
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void extractThenCreateMeet() throws Exception {
    File ldp = tmp.newFile("demo.ldp");
    try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(ldp))) {
      // Entry roots mix backslash and slash. Both must land in the same folders.
      entry(zout, "\\project.xml", "<ProgramList/>");
      entry(zout, "\\MasterList.xml", "<MasterList><Type Value=\"MSG\"/></MasterList>");
      entry(zout, "\\PRG\\main.prg", "program");
      entry(zout, "/SYS/DEV/io.dev", "device");
      entry(zout, "/USR/notes.txt", "user");
      // An entry leading outside the target folder must not be written.
      entry(zout, "../outside.txt", "escape");
    }
    File work = tmp.newFolder("work");
    // demo.ldp extracts into work/demo, except project.xml, which becomes work/demo.xml beside it.
    List<File> files = LDPUtils.extractLDP(ldp, work, true);

    File prj = new File(work, "demo");
    assertEquals("<ProgramList/>", read(new File(work, "demo.xml")));
    assertEquals("program", read(new File(prj, "PRG/main.prg")));
    assertEquals("device", read(new File(prj, "SYS/DEV/io.dev")));
    assertEquals("user", read(new File(prj, "USR/notes.txt")));
    // SYS/APL exists after extract although no entry names it.
    assertTrue(new File(prj, "SYS/APL").isDirectory());
    assertFalse(new File(work, "outside.txt").exists());
    // Five files with true and four with false, so the flag changes the list by one.
    // ../outside.txt is counted in neither.
    assertEquals(5, files.size());
    assertEquals(4, LDPUtils.extractLDP(ldp, work, false).size());

    // what Receive collects: the subfolders, SYS/<subfolder>, MPL/ProgramList.xml and MasterList.xml
    File received = new File(prj, "MPL/ProgramList.xml");
    // Puts the program list where Receive leaves it, so createLDP packs it as the project list.
    Files.copy(new File(work, "demo.xml").toPath(), received.toPath());
    File back = new File(tmp.getRoot(), "back.ldp");
    assertTrue(LDPUtils.createLDP(back, prj));

    File again = tmp.newFolder("again");
    LDPUtils.extractLDP(back, again, true);
    for (String name : new String[] {"PRG/main.prg", "SYS/DEV/io.dev", "USR/notes.txt", "MasterList.xml", "MPL/ProgramList.xml"}) {
      assertArrayEquals(name, Files.readAllBytes(new File(prj, name).toPath()),
          Files.readAllBytes(new File(again, "back/" + name).toPath()));
    }
    // After a second extract the program list appears again as back.xml.
    assertEquals("<ProgramList/>", read(new File(again, "back.xml")));
  }

  @Test
  public void extractOfMissingOrBrokenArchiveGivesNull() throws Exception {
    File work = tmp.newFolder("work");
    // A missing file and a file that is no zip both give null, not an exception.
    assertEquals(null, LDPUtils.extractLDP(new File(work, "none.ldp"), work, false));
    File broken = tmp.newFile("broken.ldp");
    Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
    assertEquals(null, LDPUtils.extractLDP(broken, work, false));
  }
}
