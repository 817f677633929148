/*
 * Static helpers for copying, moving, comparing and deleting files and directory trees.
 * copyRecursive and moveRecursive walk a tree depth first, copying single files through copyFile
 * or moving them with File.renameTo, while dirsEquals walks two trees in step and compares names,
 * sizes, optional timestamps and bytes. copyFile records why it failed in the static failReason,
 * which only copyFile resets and which getFailReason reads, so the value is shared by all callers.
 * renameTo and deleteRecursive retry a failed rename or delete once after requesting garbage
 * collection.
 */
package com.melvizo.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Einfache Utility-Klasse für File-Operationen.
 */
public class FileUtils {
  
  /**
   * Holds an IOException message or a create-failure text; getMessage may yield null, which
   * getFailReason turns into an empty string.
   */
  private static String failReason = "";
  
  private FileUtils() {
  }
  
  /**
   * @return Grund für den Abbruch der letzten Operation
   *         oder einen leeren String, wenn nicht zutrifft,
   *         oder es noch keine Operation gab.
   */
  public static String getFailReason() {
    return failReason == null ? "" : failReason;
  }
  
  /**
   * @return Ob Source kopiert wurde oder nicht
   */
  public static boolean copyFile(File source, File target) {
    boolean result = false;
    
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    
    // Cleared first so a reason from an earlier call is not reported; the early returns for null
    // or missing input leave it empty.
    failReason = "";
    if(source == null || target == null || !source.exists()) {
      return false;
    } else if(source.equals(target)) {
      return true;
    }
    
    try {
      // A missing target is created up front so a failure to create it gets its own reason text;
      // FileOutputStream then truncates any existing content.
      if(!target.exists()) {
        boolean ressult = target.createNewFile();
        if(!ressult) {
          failReason = "Unable to create file: " + target;
          return false;
        }
      }
      
      inputStream = new FileInputStream(source);
      outputStream = new FileOutputStream(target);
      
      inChannel = inputStream.getChannel();
      outChannel = outputStream.getChannel();
      
      long size = inChannel.size(), done = 0, moved;
      // transferTo may move fewer bytes than asked, so the loop resumes at offset done; e.g. a 10
      // MB file moved as 8 MB then 2 MB takes two passes, and a pass that moves nothing ends the
      // loop.
      while(done < size && (moved = inChannel.transferTo(done, size - done, outChannel)) > 0) {
        done += moved;
      }
      
      result = true;
    } catch(IOException exc) {
      failReason = exc.getMessage();
    } finally {
      // Channels are closed before their streams; closeStream ignores nulls and swallows close
      // errors so every close is attempted.
      closeStream(inChannel);
      closeStream(outChannel);
      
      closeStream(inputStream);
      closeStream(outputStream);
    }
    
    return result;
  }
  
  private static void closeStream(Closeable streamable) {
    try {
      if(streamable != null) {
        streamable.close();
      }
    } catch(IOException exc) {
    }
  }
  
  /**
   * @param name The name under wich source will be copied. Null-Value signals no renaming.
   */
  public static void copyRecursive(File source, File destDir, String name) {
    if(!destDir.exists()) {
      destDir.mkdirs();
    }
    
    if(!destDir.isDirectory()) {
      System.err.println(FileUtils.class + ", copyRecursive(" + source + ", " + destDir + "), dest dir is not dir!");
      return;
    }
    
    File destFile;
    // The new name applies only to the top entry; children keep their own names because the
    // recursive call passes null.
    if(name == null) {
      destFile = new File(destDir, source.getName());
    } else {
      destFile = new File(destDir, name);
    }
    
    if(source.isFile()) {
      copyFile(source, destFile);
      // The copy takes over the source's modification time, which lets dirsEquals without
      // ignoreTime treat the trees as equal.
      destFile.setLastModified(source.lastModified());
    } else {
      // Anything that is not a file is treated as a directory; listFiles returns null for a
      // non-directory or on an I/O error, and then nothing is copied into it.
      destFile.mkdirs();
      File[] children = source.listFiles();
      if(children != null) {
        for(int i = 0; i < children.length; i++) {
          copyRecursive(children[i], destFile, null);
        }
      }
    }
  }
  
  /**
   * @param name The name under wich source will be moved. Null-Value signals no renaming
   * @return Destination File
   */
  public static File moveRecursive(File source, File destDir, String name) {
    File destFile = null;
    
    if(!destDir.exists()) {
      destDir.mkdirs();
    }
    
    if(!destDir.isDirectory()) {
      System.err.println(FileUtils.class + ", moveRecursive(" + source + ", " + destDir + "), dest dir is not dir!");
      return destFile;
    }
    
    if(name == null) {
      destFile = new File(destDir, source.getName());
    } else {
      destFile = new File(destDir, name);
    }
    
    // A file is renamed into place; a directory is rebuilt at the destination, its children moved
    // one by one, and then deleted, which succeeds only once it is empty. A source that is neither
    // is left alone and the computed destination is still returned.
    if(source.isFile()) {
      source.renameTo(destFile);
    } else if(source.isDirectory()) {
      destFile.mkdirs();
      File[] children = source.listFiles();
      for(int i = 0; i < children.length; i++) {
        moveRecursive(children[i], destFile, null);
      }
      source.delete();
    }
    
    return destFile;
  }
  
  /**
   * Compare Files (Size, content and modification date)
   * @return If Files are equal
   */
  public static boolean dirsEquals(File dir1, File dir2) {
    return dirsEquals(dir1, dir2, false);
  }
  
  /**
   * Compare Files (Size and content)
   * @param ignoreTime if File.lastModified dates are not compared
   * @return If Files are equal
   */
  public static boolean dirsEquals(File dir1, File dir2, boolean ignoreTime) {
    boolean result = true;
    
    File[] fileList1 = dir1.listFiles();
    File[] fileList2 = dir2.listFiles();
    
    // Both listings must exist and have the same length; two paths that both list as null compare
    // equal, while one null against a listing compares unequal.
    if(fileList1 != null && fileList2 != null && fileList1.length == fileList2.length) {
      // Sorting by pathname lines up entries with the same name at the same index, so the pairwise
      // name check below catches any mismatch.
      Arrays.sort(fileList1);
      Arrays.sort(fileList2);
      for(int i = 0; i < fileList1.length && result; i++) {
        // Directories skip the length check; files must match in length, and in modification time
        // unless ignoreTime is set.
        if(!(fileList1[i].getName().equals(fileList2[i].getName())
             && (fileList1[i].isDirectory() || fileList1[i].length() == fileList2[i].length())
             && (ignoreTime || fileList1[i].lastModified() == fileList2[i].lastModified()))
        ) {
          result = false;
        } else {
          if(fileList1[i].isDirectory()) {
            result = dirsEquals(fileList1[i], fileList2[i], ignoreTime);
          } else {
            try (BufferedInputStream inStream1 = new BufferedInputStream(new FileInputStream(fileList1[i]));
                 BufferedInputStream inStream2 = new BufferedInputStream(new FileInputStream(fileList2[i]))) {
              int byte1 = inStream1.read();
              int byte2 = inStream2.read();
              // Equal lengths mean both streams end together; the loop stops at the first
              // differing byte because result turns false.
              while(byte1 != -1 && byte2 != -1 && result) {
                if(byte1 != byte2) {
                  result = false;
                }
                byte1 = inStream1.read();
                byte2 = inStream2.read();
              }
            } catch(IOException exc) {
              exc.printStackTrace();
              result = false;
            }
          }
        }
      } // for
    } else if(fileList1 != null || fileList2 != null) {
      result = false;
    }
    
    return result;
  }
  
  /**
   * Workaround für unklare Bedingungen in denen renameTo scheitert.
   * 
   * @return Ergebnis der Operation
   */
  public static boolean renameTo(File sourceFile, File targetFile) {
    boolean result = sourceFile.renameTo(targetFile);
    if(!result) {
      // The second attempt follows a garbage-collection request, and its result is the one
      // returned.
      System.gc();
      result = sourceFile.renameTo(targetFile); // Noch einmal, kann nach GC erfolgreich sein
      System.gc();
    }
    
    return result;
  }
  
  public static boolean deleteRecursive(File file) {
    return deleteRecursive(file, false);
  }
  
  /**
   * childsOnly matters only for directories: a plain file is deleted even when it is true.
   */
  public static boolean deleteRecursive(File dir, boolean childsOnly) {
    boolean result;
    
    if(!dir.exists()) {
      result = true;
    } else {
      if(dir.isDirectory()) {
        File[] children = dir.listFiles();
        if(children != null) {
          for(int i = 0; i < children.length; i++) {
            // Children are deleted in full first; the return value reflects only the delete of dir
            // itself, or is true under childsOnly even if a child remained.
            deleteRecursive(children[i]);
          }
        }
        if(childsOnly) {
          result = true;
          return result;
        }
      }
      result = dir.delete();
      if(!result) {
        System.gc();
        result = dir.delete(); // Noch einmal, kann nach GC erfolgreich sein
        System.gc();
      }
    }
    
    return result;
  }

}
