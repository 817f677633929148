package com.melvizo.comm;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LinuxMSG info class.
 */
public class MSG implements Cloneable
{
//	### Public data ###
	/** Complete name */
	public String name;

	/** ID number */
	public String id;

	/** Order number */
	public String order;

	/** Customer */
	public String customer;

	/** Projects */
	public String projects;

	/** LinuxMSG version */
	public String linuxMSGVersion;

	/** IP address */
	public String IP;

	/** Hostname */
	public String hostname;


//	### Protected data ###
	int lastNum;


	public MSG()
	{
	}


	public MSG(String MSGInfo, String IP)
	{
		if(MSGInfo.charAt(0) == '\n')
			MSGInfo = " " + MSGInfo;

		if(IP == null)
			this.IP = "192.168.11.128";
		else
			this.IP = IP;

		// Add extra space between empty rows
		while(MSGInfo.indexOf("\n\n") != -1)
			MSGInfo = MSGInfo.replaceAll("\n\n", "\n \n");

		name = MSGInfo;

		StringTokenizer st = new StringTokenizer(MSGInfo, "\n");

		if(st.countTokens() < 4)
			return;

		id = st.nextToken();

		order = st.nextToken();
		customer = st.nextToken();
		projects = st.nextToken();

		if(st.hasMoreTokens())
			linuxMSGVersion = st.nextToken();

		if(st.hasMoreTokens())
			hostname = st.nextToken();

		try
		{
			lastNum = Integer.parseInt(this.IP.substring(this.IP.lastIndexOf('.') + 1));
		}
		catch(NumberFormatException ex)
		{
			Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", ex);
		}
	}


	public String toString()
	{
		return name;
	}
}
