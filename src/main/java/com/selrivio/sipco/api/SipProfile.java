/*
 * Converts one SIP account between a row of the provider's accounts table and public fields.
 * getProfileFromDbId reads a row through the content resolver, and getDbContentValues gives the
 * values to insert or update. Proxies live in one text column joined with "|": {"sip:a","sip:b"}
 * is stored as sip:a|sip:b and split back into the same two entries, so no proxy may itself
 * contain "|".
 */
package com.selrivio.sipco.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/** A SIP account, as a row of DBProvider's accounts table. */
public class SipProfile {

	public static final String AUTHORITY = "com.selrivio.sipco.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY
			+ "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://"
			+ AUTHORITY + "/accounts/");

	/**
	 * -1 marks a profile with no stored row; getProfileFromDbId leaves it when nothing matches.
	 */
	public long id = -1;
	public String display_name = "", username = "", data = "", acc_id = "",
			reg_uri = "", realm = "", scheme = "";
	public int datatype, transport, rtp_port, reg_timeout, ka_interval;
	public String[] proxies;

	/** The account stored under id, or one with id -1 when there is none. */
	public static SipProfile getProfileFromDbId(Context ctx, long id,
			String[] projection) {
		SipProfile profile = new SipProfile();
		// The projection must include every column read below, because getAsInteger gives null for
		// an absent or NULL column and unboxing that into an int field throws.
		Cursor c = ctx.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id),
				projection, null, null, null);
		if (c == null) {
			return profile;
		}
		try {
			if (c.moveToFirst()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				profile.id = cv.getAsLong("id");
				profile.display_name = cv.getAsString("display_name");
				profile.username = cv.getAsString("username");
				profile.data = cv.getAsString("data");
				profile.acc_id = cv.getAsString("acc_id");
				profile.reg_uri = cv.getAsString("reg_uri");
				profile.realm = cv.getAsString("realm");
				profile.scheme = cv.getAsString("scheme");
				profile.datatype = cv.getAsInteger("datatype");
				profile.transport = cv.getAsInteger("transport");
				String proxy = cv.getAsString("proxies");
				// split takes a regular expression, so the bar is escaped to mean a literal "|".
				profile.proxies = proxy == null ? null : proxy.split("\\|");
				profile.rtp_port = cv.getAsInteger("rtp_port");
				profile.reg_timeout = cv.getAsInteger("reg_timeout");
				profile.ka_interval = cv.getAsInteger("ka_interval");
			}
		} finally {
			c.close();
		}
		return profile;
	}

	/**
	 * The id is left out, so an insert gets a fresh autoincrement id and an update keeps the row's
	 * id.
	 */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("display_name", display_name);
		cv.put("username", username);
		cv.put("data", data);
		cv.put("acc_id", acc_id);
		cv.put("reg_uri", reg_uri);
		cv.put("realm", realm);
		cv.put("scheme", scheme);
		cv.put("datatype", datatype);
		cv.put("transport", transport);
		cv.put("proxies", proxies == null ? null : TextUtils.join("|", proxies));
		cv.put("rtp_port", rtp_port);
		cv.put("reg_timeout", reg_timeout);
		cv.put("ka_interval", ka_interval);
		return cv;
	}
}
