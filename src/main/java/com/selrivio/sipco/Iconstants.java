/*
 * Posts a SOAP request to a provisioning link and copies the text of known reply elements into
 * DataParsing's static fields, which callers read after it returns. The request carries Splash's
 * METHOD_NAME and brand_key plus the caller's brandpin, username and password. Splash's
 * METHOD_NAME, SOAP_ACTION and brand_key must be set first, since they go straight into the
 * envelope and the SOAPAction header.
 */
package com.selrivio.sipco;

import android.text.TextUtils;
import android.util.Xml;

import com.selrivio.sipco.ui.Splash;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Iconstants {

	/** Asks the operator's provisioning web service for an account's settings. */
	public static class DataParsing {

		/**
		 * Each holds the text of the same-named element from the latest reply, or null when that
		 * reply had none.
		 */
		public static String size, vpn, newkey, en_pref, prefix, oldkey, sprt,
				rtrp, rereg, keep, registrarIp, ip;

		/**
		 * Sends a SOAP request for the account to the service at link and keeps
		 * the settings it answers. Returns the service's status: 5 provisioned,
		 * 2 inactive OPcode, another number a wrong one; 3 when the service
		 * can't be reached or gives no status.
		 */
		public static int setOPXMLData(String link, String brandpin,
				String username, String password) {
			// Stays 3 when the reply carries no status element, even if it carries settings.
			int status = 3;
			// Cleared before the request so a missing tag or a failed call never leaves the
			// previous account's value behind.
			size = vpn = newkey = en_pref = prefix = oldkey = null;
			sprt = rtrp = rereg = keep = registrarIp = ip = null;
			try {
				String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soap:Body><" + Splash.METHOD_NAME + ">"
						+ param("key", Splash.brand_key)
						+ param("brandpin", brandpin)
						+ param("username", username)
						+ param("password", password) + "</"
						+ Splash.METHOD_NAME + "></soap:Body></soap:Envelope>";
				HttpURLConnection conn = (HttpURLConnection) new URL(link)
						.openConnection();
				// Turning on output makes HttpURLConnection send the body with POST rather than
				// GET.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", Splash.SOAP_ACTION);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// An HTTP error answer such as 500 makes this throw, and the catch turns that into
				// 3.
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser
						.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					switch (parser.getName()) {
					// A status that is not an integer throws NumberFormatException, which also
					// ends in 3.
					case "status": status = Integer.parseInt(parser.nextText().trim()); break;
					case "size": size = parser.nextText(); break;
					case "vpn": vpn = parser.nextText(); break;
					case "newkey": newkey = parser.nextText(); break;
					case "en_pref": en_pref = parser.nextText(); break;
					case "prefix": prefix = parser.nextText(); break;
					case "oldkey": oldkey = parser.nextText(); break;
					case "sprt": sprt = parser.nextText(); break;
					case "rtrp": rtrp = parser.nextText(); break;
					case "rereg": rereg = parser.nextText(); break;
					case "keep": keep = parser.nextText(); break;
					case "registrarIp": registrarIp = parser.nextText(); break;
					case "ip": ip = parser.nextText(); break;
					}
				}
				in.close();
			} catch (Exception e) {
				// Fields read before the failure keep their values even though 3 is returned.
				return 3;
			}
			return status;
		}

		private static String param(String name, String value) {
			// htmlEncode escapes &, <, > and quotes, so the password s&c<ret travels as
			// s&amp;c&lt;ret and parses back unchanged.
			return "<" + name + ">" + TextUtils.htmlEncode(value) + "</" + name
					+ ">";
		}
	}
}
