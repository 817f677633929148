package com.melvizo.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileUtils' moving of folders. */
public class FileUtilsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(File dir, String name) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), name.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void aFileThatCannotBeMovedStaysWhereItWas() throws Exception {
    File src = tmp.newFolder("src");
    File kept = write(src, "a.txt");
    write(src, "b.txt");
    File dest = tmp.newFolder("dest");
    write(dest, "src/a.txt/in-the-way.txt"); // a.txt cannot be renamed onto this folder
    // The move goes on after a file that fails: b.txt still arrives, and a.txt stays in src.
    FileUtils.moveRecursive(src, dest, null);
    assertTrue(new File(dest, "src/b.txt").isFile());
    assertTrue(kept.isFile());
  }
}
