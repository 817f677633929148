package com.melvizo.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
  private static String failReason = "";

  private FileUtils() {
    // only static methods...
  }

  public static String getFailReason() {
    return failReason == null ? "" : failReason;
  }

  /**
   * Copies the given source file to the given destination file. An existing destination file
   * is overwritten.
   *
   * @param source The source file.
   * @param destination The file to which the source file should be copied.
   */
  public static boolean copyFile(File source, File destination) {
    boolean retval = false;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    FileChannel fcin = null;
    FileChannel fcout = null;
    failReason = "";
    if (source == null || destination == null || !source.exists()) {
      return false;
    } else if (source.equals(destination)) {
      return true;
    } else {
      try {
        if (!destination.exists()) {
          if (!destination.createNewFile()) {
            failReason = "Unable to create file: " + destination;
            return false;
          }
        }
        fis = new FileInputStream(source);
        fos = new FileOutputStream(destination);
        fcin = fis.getChannel();
        fcout = fos.getChannel();
        fcin.transferTo(0, fcin.size(), fcout);
        retval = true;
      } catch (IOException e) {
        failReason = e.getMessage();
      } finally {
        closeStream(fcin);
        closeStream(fcout);
        closeStream(fis);
        closeStream(fos);
      }
    }
    return retval;
  }

  private static void closeStream(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException ioex) {
      // IGNORE
    }
  }

  public static void copyRecursive(File f, final File fDestDir, final String newFileName) {
    if (!fDestDir.exists()) {
      fDestDir.mkdirs();
    }
    if (fDestDir.isDirectory()) {
      File fDest;
      if (newFileName == null) {
        fDest = new File(fDestDir, f.getName());
      } else {
        fDest = new File(fDestDir, newFileName);
      }
      if (f.isFile()) {
        copyFile(f, fDest);
        fDest.setLastModified(f.lastModified());
      } else {
        fDest.mkdirs();
        File[] fList = f.listFiles();
        if (fList != null) {
          for (int i = 0; i < fList.length; i++) {
            copyRecursive(fList[i], fDest, null);
          }
        }
      }
    } else {
      System.err.println(FileUtils.class + ", copyRecursive(" + f + ", " + fDestDir + "), dest dir is not dir!");
    }
  }

  public static File moveRecursive(File f, final File fDestDir, final String newFileName) {
    File fDest = null;
    if (!fDestDir.exists()) {
      fDestDir.mkdirs();
    }
    if (fDestDir.isDirectory()) {
      if (newFileName == null) {
        fDest = new File(fDestDir, f.getName());
      } else {
        fDest = new File(fDestDir, newFileName);
      }
      if (f.isFile()) {
        f.renameTo(fDest);
      } else if (f.isDirectory()) {
        fDest.mkdirs();
        File[] fList = f.listFiles();
        for (int i = 0; i < fList.length; i++) {
          moveRecursive(fList[i], fDest, null);
        }
        deleteRecursive(f);
      }
    } else {
      System.err.println(FileUtils.class + ", moveRecursive(" + f + ", " + fDestDir + "), dest dir is not dir!");
    }
    return fDest;
  }

  public static boolean dirsEquals(File fDir1, File fDir2) {
    return dirsEquals(fDir1, fDir2, false);
  }

  public static boolean dirsEquals(File fDir1, File fDir2, boolean ignoreTime) {
    boolean result = true;
    File[] files1 = fDir1.listFiles();
    File[] files2 = fDir2.listFiles();
    if (files1 == null || files2 == null || files1.length != files2.length) {
      return false;
    }
    for (int i = 0; i < files1.length && result; i++) {
      if (!files1[i].getName().equals(files2[i].getName()) || !(files1[i].isDirectory() || (files1[i].length() == files2[i].length())) || !(ignoreTime || (files1[i].lastModified() == files2[i].lastModified()))) {
        result = false;
      } else {
        if (files1[i].isDirectory()) {
          result = dirsEquals(files1[i], files2[i], ignoreTime);
        } else {
          try {
            BufferedInputStream fis1 = new BufferedInputStream(new FileInputStream(files1[i]));
            BufferedInputStream fis2 = new BufferedInputStream(new FileInputStream(files2[i]));
            int c1, c2;
            c1 = fis1.read();
            c2 = fis2.read();
            while (c1 != -1 && c2 != -1 && result) {
              if (c1 != c2) {
                result = false;
              }
              c1 = fis1.read();
              c2 = fis2.read();
            }
            fis1.close();
            fis2.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  public static boolean renameTo(File fileSrc, File fileDest) {
    boolean result = fileSrc.renameTo(fileDest);
    if (!result) {
      System.gc();
      result = fileSrc.renameTo(fileDest);
      System.gc();
    }
    return result;
  }

  public static boolean deleteRecursive(File file) {
    return deleteRecursive(file, false);
  }

  public static boolean deleteRecursive(File file, boolean leaveDirs) {
    if (!file.exists()) {
      return true;
    }
    if (file.isDirectory()) {
      File[] fls = file.listFiles();
      if (fls != null) {
        for (int i = 0; i < fls.length; i++) {
          deleteRecursive(fls[i]);
        }
      }
      if (leaveDirs) {
        return true;
      }
    }
    boolean result = file.delete();
    if (!result) {
      System.gc();
      result = file.delete();
      System.gc();
    }
    return result;
  }
}
