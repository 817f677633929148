/*
 * Splits a newline-separated device description into its fields and keeps the full text for
 * toString.
 */
package com.melvizo.comm;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSG implements Cloneable
{
	public String name;
	public String IP;
	public String id;
	public String order;
	public String customer;
	public String projects;
	public String linuxMSGVersion;
	public String hostname;
	int lastNum;
	
	public MSG()
	{
		
	}
	
	public MSG(String name, String msgIP)
	{
		// StringTokenizer skips empty tokens, so a leading newline or a blank line gets a space to
		// keep each field in its position.
		if(name.charAt(0)=='\n')
		{
			name = " " + name;
		}
		
		if(msgIP==null)
		{
			IP = "192.168.11.128";
		}
		else 
		{
			IP = msgIP;
		}
		// Matches don't overlap: one pass turns "\n\n\n" into "\n \n\n", so the loop repeats until
		// no pair is left.
		while(name.indexOf("\n\n") != -1)
		{
			name = name.replaceAll("\n\n", "\n \n");
		}
		this.name = name;
		StringTokenizer st = new StringTokenizer(name,"\n");
		// With fewer than four lines, the parsed fields stay null and lastNum stays 0.
		if(st.countTokens() < 4)
		{
			return;
		}
		id = st.nextToken();
		order = st.nextToken();
		customer = st.nextToken();
		projects = st.nextToken();
		if(st.hasMoreTokens())
		{
			linuxMSGVersion = st.nextToken();
		}
		if(st.hasMoreTokens())
		{
			hostname = st.nextToken();
		}
		try
		{
			lastNum = Integer.parseInt(IP.substring(IP.lastIndexOf('.') + 1));
		}
		catch(NumberFormatException ex)
		{
			Logger.getLogger(getClass().getName()).log(Level.FINE,"Exception",ex);
		}
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
}
