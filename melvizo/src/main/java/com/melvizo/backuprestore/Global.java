package com.melvizo.backuprestore;

import java.io.File;
import java.util.Properties;

/** 
 * Global variables and methods for customer wizard
 * contains the user's response for later use
 * and some helper methods
 * Stores configuration file too
 */

public class Global {

	// available mode for wizard
	public final static int BACKUP = 1;
	public final static int RESTORE = 2;
	public final static int SYSTEM = 3;

	
	// wizard mode
	public static int mode;
	// IP address of MSG
	public static String IP;
	// file for backup or restore
	public static File file;	
	// configuration Properties
	static Properties configProperties;

	private Global(){}
	
	/**
	 * @return true if mode == BACKUP
	 */
	public static boolean isBackup(){
		if(mode == BACKUP)
			return true;
		return false;
	}

	/**
	 * @return true if mode == SYSTEM
	 */
	public static boolean isSystem(){
		if(mode == SYSTEM)
			return true;
		return false;
	}
}
