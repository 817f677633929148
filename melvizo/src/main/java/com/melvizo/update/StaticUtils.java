/*
 * Static helpers for a scratch folder under the user's home and for ZIP archives: writing a list
 * of files into one archive, extracting entries into a directory and listing entry names. zipFiles
 * passes its open stream to addZipEntries, and extractFiles checks each destination with isWithin
 * before writing it. Failures print a stack trace and return false or null instead of throwing.
 */
package com.melvizo.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class StaticUtils {

	/**
	 * Uses "Update" under user.home, else tries "Update1", "Update2" and so on until one exists as
	 * a directory or can be made; that search runs only when the first mkdir fails and home is
	 * writable, otherwise the plain "Update" path is returned whether or not it exists.
	 */
	public static File getTmpDir()  {

		File userHome = new File(System.getProperty("user.home"));
		File dir = new File(userHome, "Update");
		if (!(dir.exists() && dir.isDirectory())) {
			if (!dir.mkdir() && userHome.canWrite()) {
				int count = 1;
				while (true) {
					dir = new File(userHome, "Update" + count);
					if ((dir.exists() && dir.isDirectory()) || dir.mkdir()) {
						break;
					}
					count++;
				}
			}
		}

		return dir;
	}
	

	public static boolean zipFiles(File zipFile, List <File> files) {
		if (zipFile == null) return false;
		boolean result = true;
		
		try {
			if (!zipFile.exists()) zipFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos);	
			// STORED is 0, so this sets deflate level 0 and entries are written without
			// compression.
			zos.setLevel(ZipOutputStream.STORED);
			zos.setComment("MSG Backup");
			addZipEntries(files, zos);
			zos.close();
			fos.close();
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();			
		}

		return result;
	}
	
	/**
	 * Each existing file becomes one entry named by its bare file name, so folder structure is
	 * dropped; missing files are skipped, and a repeated name makes putNextEntry throw a
	 * ZipException, which zipFiles turns into false.
	 */
	private static void addZipEntries(List <File> files, ZipOutputStream zipStream) throws IOException {
		if ((files == null) || (zipStream == null)) return;

		for (int i = 0; i < (files.size()); i++) {
			File file = files.get(i);
			if (!file.exists()) continue;
			String entryName = file.getName();
			ZipEntry zipEntry = new ZipEntry(entryName);
			zipStream.putNextEntry(zipEntry);
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				int byteCount = -1;
				byte[] buf = new byte[2048]; // Buffer size = 2K
				while ((byteCount = bis.read(buf)) > -1) {
					zipStream.write(buf, 0, byteCount);
				}
			}
			finally {
				// bis stays null if opening the file threw; the empty catch swallows the resulting
				// NullPointerException so the original exception still propagates.
				try { bis.close(); } catch (Exception e) {}
			}
			zipStream.flush();
			zipStream.closeEntry();
		}
	}
	
    /**
     * A null fileName extracts every entry, otherwise only the entry whose full name matches; no
     * parent folders are created, so nested entry names need them to exist under outDir already.
     */
    public static List<File> extractFiles(File outDir, File zipArchive, String fileName) {
    	
        List<File> result = new ArrayList<File>();

        try {
            ZipFile zipFile = new ZipFile(zipArchive, ZipFile.OPEN_READ);
            Enumeration<?> entries = zipFile.entries();
            ZipEntry entry;
            String name;

            byte[] buffer = new byte[2048]; // Buffer Size = 2K
            int bytesRead;

            while (entries.hasMoreElements()) {
            	entry = (ZipEntry) entries.nextElement();
            	name = entry.getName();
                 
                if ((fileName == null) || (fileName.equals(name))) {
            		File destFile = new File(outDir, name);

                	// directory entries and entries resolving outside outDir are skipped
                	if (!entry.isDirectory() && isWithin(outDir, destFile)) {
                		// read from zip
                		BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));

                		// write to file
                		FileOutputStream fos = new FileOutputStream(destFile);
                		BufferedOutputStream dest = new BufferedOutputStream(fos, 2048); // Buffer Size = 2K

                		// copy data
                		while ((bytesRead = is.read(buffer, 0, 2048)) != -1) {
                			dest.write(buffer, 0, bytesRead);
                		}
                		dest.flush();
                		// finish up
                		dest.close();
                		is.close();

                		result.add(destFile);
               }
            }
        }

		zipFile.close();
            }
  catch(IOException e) {
			e.printStackTrace();
			 result = null;
		}
		
		
		return result;
	}    
	
    private static boolean isWithin(File baseDir, File file) throws IOException {
        // Both paths are canonicalised, resolving ".." and links; the trailing separator stops
        // base /tmp/out from accepting /tmp/out2. An entry "../x" resolves to /tmp/x and is
        // rejected. A null base means the current directory.
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns entry names in archive order, or null if the archive cannot be read.
     */
    public static List<String> listFiles(File zipArchive) {
    	
        List<String> result = new ArrayList<String>();

        try {
            ZipFile zipFile = new ZipFile(zipArchive, ZipFile.OPEN_READ);
            Enumeration<?> entries = zipFile.entries();
            ZipEntry entry;

            while (entries.hasMoreElements()) {
            	entry = (ZipEntry) entries.nextElement();
            	result.add (entry.getName());
            }
        

		zipFile.close();
}
		catch(IOException e) {
			e.printStackTrace();
			result = null;
		}
		
		
		return result;
	}    

}
