package com.melvizo.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class CustomFileFilter extends FileFilter implements java.io.FileFilter {

	private Set<String> filterSet;
	private String description = "Files";
	private boolean acceptDirs;
	
	
	public CustomFileFilter (String extensions, String desc)
	{
		this (extensions, desc, true);
	}
	
	public CustomFileFilter (String extensions, String desc, boolean acceptDirectories)
	{
		filterSet = getExtensions(extensions);
		description = desc;
		acceptDirs = acceptDirectories;
	}
	
	private Set<String> getExtensions(String extensions)
	{
		Set<String> set = new HashSet<String>();

		StringTokenizer st = new StringTokenizer (extensions, " ");
		while (st.hasMoreTokens()) {
			String old = st.nextToken();
			set.add(old);
		}
		
		return set;
	}
	
	public boolean accept(File f) {
		if (acceptDirs && (f.isDirectory()))
			return true;
		String ext = getExtension(f);
		if (f.isFile() && (ext != null) && (filterSet.contains(ext))) return true;
		return false;
	}

	public String getDescription() {
		return description;
	}
	
	private String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i+1).toLowerCase();
		}
		return ext;
	}
	
}
