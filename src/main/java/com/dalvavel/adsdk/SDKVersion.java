package com.dalvavel.adsdk;

/**
 * 
 * Dalvavel AdSDK Version
 * 
 */
public class SDKVersion {
	
	/**
	 * 
	 * Current SDK Version
	 * 
	 */
	public static final String VERSION = "2.0.1";
}
