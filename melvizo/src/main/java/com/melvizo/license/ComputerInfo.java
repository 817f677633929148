/*
 * Produces a machine key as the uppercase hex MD5 of a machine identifier and checks supplied keys
 * against those hashes. Identifiers come from the native compinfo library as newline-separated
 * text, cached on first use. When the first identifier is blank, the first MAC address printed by
 * ipconfig /all takes its place. Trial expiry and remaining counts are left to native methods.
 */
package com.melvizo.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  final class ComputerInfo {
	
	static {
		// Runs at class initialization; if the library cannot be loaded, the class cannot be used.
		System.loadLibrary("compinfo");
	}

	private native String getComputerId();

	public native boolean hasExpired(String serialKey, String fileName,
			int trialDays, boolean relativeToComputerId);

	public native int getNumLeft(String serialKey, String fileName,
			int maxDays, boolean relativeToComputerId);
	
	/**
	 * Cached on first use by getComputerKey or check; only the first entry is ever replaced by the
	 * MAC fallback.
	 */
	private String[] ids;

	/**
	 * 
	 * @return A 32-character hexadecimal string that is unique to the host computer
	 */
	public final String getComputerKey() {
		MessageDigest md5;
		String key = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			if (ids == null) ids = getComputerId().split("\\n");
			if (ids[0].trim().length() == 0) ids[0] = getId();
			// Only the first id feeds the key, while check accepts a match against any non-blank
			// id.
			String id = ids[0].trim();
			if (id.length() > 0) {
				// The 16-byte digest becomes 32 hex digits; an empty id yields an empty key, and a
				// missing MD5 algorithm yields null.
				key = toHexString(md5.digest(id.getBytes())).toUpperCase();
			} else key = "";
		} catch (NoSuchAlgorithmException e) {
		}
		return key;
	}
	
	private final String getId() {
		System.out.println("License Manager: Using ipconfig.");
		String windir = System.getenv("windir");
		String ipconfig = windir + File.separator + "System32" + File.separator + "ipconfig.exe /all";
		String mac = "";
		try {
			// Only standard output is read, and the first matching line wins; the result is empty
			// if nothing matches or the command fails.
			Process p = Runtime.getRuntime().exec(ipconfig);
			BufferedReader input = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				Matcher m = macPattern.matcher(line);
				if (m.find()) {
					mac = m.group();
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return mac;
	}
	
	
	/**
	 * Matches six two-digit hex groups joined by colons or hyphens at the very end of a line.
	 */
	private Pattern macPattern = Pattern.compile("([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$");
	
	/**
	 * Returns whether the key equals the MD5 hash of any of the computer's ids.
	 */
	public final boolean check(String key) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			if (ids == null) ids = getComputerId().split("\\n");
			if (ids[0].trim().length() == 0) ids[0] = getId();
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].trim().length() > 0) {
					if (key.equals(toHexString(md.digest(ids[i].trim().getBytes())).toUpperCase()))
						return true;
				}
			}
		} catch (NoSuchAlgorithmException e) {
		}
		return false;
	}

	private final String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(toHexString(b[i]));
		}
		return sb.toString();
	}

	private final String toHexString(byte b) {
		// Values 0 to 15 get a leading zero so every byte yields two digits; the mask maps
		// negative bytes to 80 through ff, so -1 gives ff.
		if (b >= 0 && b <= 0xf) return "0" + Integer.toHexString(b & 0x00ff);
		else return Integer.toHexString(b & 0x00ff);
	}
}
