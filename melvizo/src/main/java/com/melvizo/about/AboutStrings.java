/*
 * Holds the English default texts for the about dialogs as public static fields that are not
 * final, so they can be replaced at run time. loadLocale passes this class, the bundle base name
 * and a locale to StringsLoader.loadBundle. Dialogs such as MoreDialog read these fields when they
 * are built, so they show whatever values are set at that moment.
 */
package com.melvizo.about;

import com.melvizo.util.StringsLoader;

import java.util.Locale;

public class AboutStrings {

	public static String lbl_About = "About";
	public static String lbl_More_About = "More About";
	public static String lbl_System_Info = "System Info";
	public static String btn_OK = "OK";
	public static String lbl_serialHeader = "Serial number:";
	public static String lbl_orderIdHeader = "Order ID:";
	public static String lbl_contactHeader = "Contact:";
	public static String lbl_customerHeader = "Customer:";
	public static String lbl_Version = "Version:";
	public static String lbl_Allocated_Memory = "Allocated Memory";
	public static String lbl_Free_Memory = "Free Memory";
	public static String lbl_MAX_JVM_Memory = "MAX JVM  Memory";
	public static String btn_Update = "Update";
	public static String btn_Force_GC = "Force GC";
	public static String lbl_System_Properties = "System Properties";
	public static String lbl_Memory = "Memory";
	public static String lbl_Name = "Name";
	public static String lbl_Value = "Value";

	public static void loadLocale(Locale locale) {
		StringsLoader.loadBundle(AboutStrings.class,
				"com.melvizo.about.AboutStrings", locale);
	}

	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private AboutStrings(){}
}
