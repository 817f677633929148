/*
 * Reads and writes LDP project archives, which are zip files laid out as a fixed set of
 * three-letter folders, the same folders again under SYS, and a project.xml at the root.
 * extractLDP unpacks an archive into a folder named after the file and returns the files written;
 * createLDP does the reverse from such a folder. The folder list in subdirs is used by both and by
 * callers that prepare empty project folders.
 */
package com.melvizo.simplesender;

import com.melvizo.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class LDPUtils
{
	/**
	 * Every project folder name; both sides create or read each of these and the same names under
	 * SYS.
	 */
	public static final String[] subdirs = {"APL","BCD","CAG","CAS","CAT","CLA","CLM","CNS","CST","DBG","DEV",
		"DLB","DLG","DSP","EVN","EVG","ICN","LIB","MES","MHW","PRG","TSK","LYT","USR","MPL","SYS"};

	/**
	 * Returns null if the file is missing or anything fails during extraction. An existing project
	 * folder of the same name is deleted first, so each extraction starts empty.
	 */
	public static List<File> extractLDP(File file,File extractPath, boolean extractProjectFile)
	{
		if (file == null || ! file.exists()) {
			return null;
		}
		List<File> fileList = new ArrayList<File>();
		try {
			String prjName = file.getName().substring(0,file.getName().lastIndexOf('.'));
			ZipFile zipFile = new ZipFile(file);
			Enumeration entries = zipFile.entries();
			File prjdirFile = new File(extractPath,prjName);
			if (prjdirFile.exists()) {
				FileUtils.deleteRecursive(prjdirFile);
			}

			File sysDir = new File(prjdirFile,"SYS");
			sysDir.mkdirs();
			for ( int i=0; i<subdirs.length; ++i )
			{
				new File(prjdirFile,subdirs[i]).mkdirs();
				new File(sysDir,subdirs[i]).mkdirs();
			}

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				String entryName = entry.getName();
				File destFile=null;
				// The root project file goes beside the project folder, not inside it: demo.ldp
				// gives extractPath/demo.xml, written only when extractProjectFile is true.
				if ( entryName.equals("/project.xml") || entryName.equals("\\project.xml") )
				{
					destFile = new File(extractPath,prjName+".xml");
					if ( ! extractProjectFile )
						continue;
				}
				else
				{
					destFile = new File(prjdirFile,entryName.replace('\\', File.separatorChar));
					if ( ! isInside(prjdirFile, destFile) )
						continue;
				}
				if ( ! destFile.isDirectory() ) {
					File parentFile = destFile.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					// write the destination file
					FileOutputStream outStream = new FileOutputStream(destFile);
					BufferedInputStream inStream = new BufferedInputStream(zipFile.getInputStream(entry));
					try {
						int read = -1;
						byte[] buffer = new byte[2048];

						while ((read = inStream.read(buffer)) > -1)
						{
							outStream.write(buffer, 0, read);
						}
					} finally {
						try { outStream.close(); } catch (Exception e) { /* ignore */ }
						try { inStream.close(); } catch (Exception e) { /* ignore */ }
					}
					// Only written files are listed; skipped entries and directories are not.
					fileList.add(destFile);
				}
			}
			zipFile.close();
			return fileList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes each file under rootDir's subfolders and SYS subfolders as entries like /APL/name,
	 * then MPL/ProgramList.xml again at the root as project.xml, plus MasterList.xml when it
	 * exists. Entry names use the local separator. Any failure is printed and gives false.
	 */
	public static boolean createLDP(File file,File rootDir)
	{
		if (file == null)
			return false;
	
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fileout = new FileOutputStream(file);
			ZipOutputStream zout = new ZipOutputStream(fileout);
			zout.setMethod(ZipOutputStream.DEFLATED);
			zout.setLevel(Deflater.BEST_COMPRESSION);
			zout.setComment("Lmsg Program Designer project file");
			
			String prjName =rootDir.getName();
			String pathSeparator=File.separator;
			prjName = pathSeparator + prjName;
			for ( int i=0; i<subdirs.length; ++i )
			{
				String root = pathSeparator+subdirs[i]+pathSeparator;
				File directory = new File(rootDir,subdirs[i]);
				File[] files = directory.listFiles();
				addEntries(files,zout,root);
			}
			for ( int i=0; i<subdirs.length; ++i )
			{
				String root = pathSeparator+"SYS"+pathSeparator+subdirs[i]+pathSeparator;
				File directory = new File(rootDir,"SYS"+pathSeparator+subdirs[i]);
				File[] files = directory.listFiles();
				addEntries(files,zout,root);
			}
			File masterList = new File(rootDir,"MasterList.xml");
			// ProgramList.xml is always listed; addEntries skips it if it does not exist.
			File[] files = new File[1+(masterList.exists()? 1:0)];
			files[0]=new File(rootDir,"MPL"+pathSeparator+"ProgramList.xml");
			if ( masterList.exists() )
				files[1] = masterList;
			addEntries(files,zout,pathSeparator);
			zout.close();
			fileout.close();
			return true;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * A trailing separator is added so that a path like /x/demo2/f does not count as being inside
	 * /x/demo.
	 */
	private static boolean isInside(File dir, File f) throws IOException
	{
		String base = dir.getCanonicalPath();
		if ( ! base.endsWith(File.separator) )
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * A null array, which listFiles gives for a missing folder, adds nothing; directories and
	 * missing files are skipped.
	 */
	private static void addEntries(File[] files,ZipOutputStream zout,String root) throws IOException
	{
		if ( files == null || zout == null )
			return;
		for ( int i=0; i<files.length; ++i )
		{
			if ( files[i].isDirectory() || ! files[i].exists() )
				continue;
			String fileName = files[i].getName();
			// The rename applies only at the archive root, so MPL/ProgramList.xml is stored under
			// its own name as well.
			if ( root.equals(File.separator) && fileName.equals("ProgramList.xml") )
				fileName = "project.xml";
			ZipEntry entry = new ZipEntry(root+fileName);
			zout.putNextEntry(entry);
			BufferedInputStream buff = null;
			try {
				buff = new BufferedInputStream(new FileInputStream(files[i]));
				byte[] buffer = new byte[2048];
				int read = -1;
				while ((read = buff.read(buffer)) > -1)
				{
					zout.write(buffer, 0, read);
				}
			}
			finally {
				if ( buff != null )
				{
					try {
						buff.close();
					}
					catch ( IOException ex ) {
						/* ignore */
					}
				}
			}
			zout.flush();
			zout.closeEntry();
		}
	}
}
