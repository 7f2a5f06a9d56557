/*
 * Static values set elsewhere; DataParsing builds its SOAP request from METHOD_NAME, SOAP_ACTION
 * and brand_key.
 */
package com.selrivio.sipco.ui;

/** The provisioning web service's link, method and key, and the last provisioning status. */
public class Splash {

	public static int status = 0;
	public static String userSettings_httpLink = "";
	public static String METHOD_NAME = "";
	public static String SOAP_ACTION = "";
	public static String brand_key = "";
}
