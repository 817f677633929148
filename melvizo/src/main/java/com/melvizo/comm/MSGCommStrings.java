/*
 * Holds the texts for the device connection and transfer dialogs as public static fields with
 * English defaults. loadLocale passes this class, the bundle base name and a locale to
 * StringsLoader.loadBundle. Because the fields are not final, any code can reassign them at any
 * time.
 */
package com.melvizo.comm;

import com.melvizo.util.StringsLoader;

import java.util.Locale;

public class MSGCommStrings
{
	/**
	 * Each literal is the value callers read unless something assigns the field a new one.
	 */
	public static String btn_Cancel = "Cancel";
	public static String btn_OK = "OK";
	public static String lbl_Application = "Application";
	public static String lbl_Customer_Name = "Customer Name";
	public static String lbl_Direct_connection_IP = "Direct connection (IP)";
	public static String lbl_Internet_server = "Internet server";
	public static String lbl_IP = "IP";
	public static String lbl_Hostname = "Hostname";
	public static String lbl_Local_network = "Local network";
	public static String lbl_MSG_ID = "Device ID";
	public static String lbl_Order_ID = "Order ID";
	public static String lbl_Serial = "Serial";
	public static String lbl_Progress = "Progress";
	public static String lbl_Message = "Message";
	public static String lbl_Status = "Status";
	public static String lbl_Current_file = "Current file";
	public static String lbl_Overall = "Overall";
	public static String msg_Connecting_to_MSG = "Connecting to device...";
	public static String msg_Enter_IP_address = "Enter IP address";
	public static String msg_You_must_select_device = "You must select device.";
	public static String msg_Unable_to_connect_to = "Unable to connect to";
	public static String msg_Stop_transfer = "Stop transfer?";
	public static String msg_Unable_to_find_host = "Unable to find host!";
	public static String ttl_Connecting = "Connecting";
	public static String ttl_Connection_type= "Connection type";
	public static String ttl_Error = "Error";
	public static String ttl_Progress = "Progress";
	public static String ttl_Stop = "Stop";
	public static String ttp_Link_Setup = "Link Setup";
	public static String ttp_Refresh = "Refresh";
	
	public static void loadLocale(Locale locale)
	{
		// Changes the default locale for the whole JVM, so other locale-sensitive code that relies
		// on the default is affected too.
		Locale.setDefault(locale);
		StringsLoader.loadBundle(MSGCommStrings.class,"com.melvizo.comm.MSGCommStrings",locale);
	}
	
	/**
	 * The private constructor keeps code outside this class from creating instances, so only the
	 * static members are used.
	 */
	private MSGCommStrings()
	{
		
	}
}
