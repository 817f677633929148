package com.melvizo.comm;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSG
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
  
  public MSG( String n, String IP)
  {
    if( n.charAt( 0) == '\n')
    {
      n = " " + n;
    }
    if( IP == null)
    {
      this.IP = "192.168.11.128";
    }
    else
    {
      this.IP = IP;
    }
    while( n.indexOf( "\n\n") != -1)
    {
      n = n.replaceAll( "\n\n", "\n \n");
    }
    
    name = n;

    StringTokenizer st = new StringTokenizer( n, "\n");
    if( st.countTokens() < 4)
    {
      return;
    }

    id = st.nextToken();
    order = st.nextToken();
    customer = st.nextToken();
    projects = st.nextToken();
    if( st.hasMoreTokens())
    {
      linuxMSGVersion = st.nextToken();
    }
    if( st.hasMoreTokens())
    {
      hostname = st.nextToken();
    }

    try
    {
      lastNum = Integer.parseInt( this.IP.substring( this.IP.lastIndexOf( '.')+1));
    }
    catch( NumberFormatException e)
    {
      Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", e);
    }
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
