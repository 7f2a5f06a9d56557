/*
 * Serves one SQLite table whose columns match SipProfile's fields. Query and update act on the
 * whole table, or on one row when the URI carries an id segment; insert returns the new row's URI,
 * and delete always throws. The helper creates the database file and the table on the first
 * getReadableDatabase or getWritableDatabase call, not in onCreate.
 */
package com.selrivio.sipco.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selrivio.sipco.api.SipProfile;

/** The accounts table, served at SipProfile.ACCOUNT_URI and ACCOUNT_ID_URI_BASE/<id>. */
public class DBProvider extends ContentProvider {

	public static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * Same order as the CREATE TABLE statement; readers pass it to get every field SipProfile
	 * reads.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { "id",
			"display_name", "username", "data", "acc_id", "reg_uri", "realm",
			"scheme", "datatype", "transport", "proxies", "rtp_port",
			"reg_timeout", "ka_interval" };

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "sipco.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " display_name TEXT, username TEXT, data TEXT,"
						+ " acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT,"
						+ " datatype INTEGER, transport INTEGER, proxies TEXT,"
						+ " rtp_port INTEGER, reg_timeout INTEGER,"
						+ " ka_interval INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}
		};
		return true;
	}

	private static boolean hasId(Uri uri) {
		// accounts has one segment and accounts/1 has two; any second segment is taken as the id,
		// whatever it holds.
		return uri.getPathSegments().size() > 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (hasId(uri)) {
			// The caller's selection is replaced, not combined, so a selection passed with an id
			// URI is ignored.
			selection = "id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getReadableDatabase().query(ACCOUNTS_TABLE, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri argument is not read; rows always go into the accounts table.
		long id = helper.getWritableDatabase().insert(ACCOUNTS_TABLE, null,
				values);
		// insert gives -1 on failure, which becomes null here; the first row of an empty table
		// gets id 1, i.e. .../accounts/1.
		return id < 0 ? null : ContentUris.withAppendedId(
				SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (hasId(uri)) {
			selection = "id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getWritableDatabase().update(ACCOUNTS_TABLE, values,
				selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("accounts are not deleted");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
