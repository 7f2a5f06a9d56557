/*
 * Shows the account setup screen for a single SIP profile (database id 1), where the user enters
 * an OPcode, caller ID, username and password that become a stored account. On save, the inputs
 * are validated on the UI thread. A background thread then asks DataParsing.setOPXMLData to check
 * them against the configured link: a status of 5 means success, 3 triggers fetching a replacement
 * link, method name and key before one retry, and anything else shows an error. Server-supplied
 * settings are copied into preferences and the SipProfile, which is inserted or updated before
 * returning to SipHome. The link, method and key live in three private preference files and are
 * mirrored into Splash's static fields.
 */
package com.selrivio.sipco.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivio.sipco.Iconstants.DataParsing;
import com.selrivio.sipco.R;
import com.selrivio.sipco.api.SipProfile;
import com.selrivio.sipco.db.DBProvider;
import com.selrivio.sipco.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class UserInfoActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Copies of the entered values, read in buildAccount and then used by the background save
	 * thread and setProfileAccount.
	 */
	private String username, password, branpin, callId;
	/**
	 * Static and shared between the UI thread and the save thread. The error runnables read it to
	 * choose between Wrong Brandpin and Inactive BrandPin (status 2).
	 */
	private static int status = 0;
	private Button saveButton;
	private SipProfile account;
	/**
	 * The activity itself, kept so the anonymous save thread can post dialogs and button changes
	 * back through runOnUiThread.
	 */
	private Activity showAlert;
	/**
	 * Private preference files holding the lookup link, method name and key; a status of 3
	 * rewrites them with freshly fetched values.
	 */
	private SharedPreferences sp, sp_webmethod, sp_brandkey;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Becomes true once any preference on the screen changes, so that cancel blanks the four
	 * fields.
	 */
	private boolean ispref_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		status = Splash.status;
		ispref_edit = false;
		super.onCreate(savedInstanceState);
		showAlert = this;
		setContentView(R.layout.wizard_prefs_base2);
		addPreferencesFromResource(R.xml.w_advanced_preferences2);
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Only profile id 1 is used. An id of -1 means no stored account, so the fields show
		// prompts instead of saved values.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		if (account.id != -1) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}

		sp = getApplicationContext().getSharedPreferences("opxmllink",
				MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", MODE_PRIVATE);
		sp_brandkey = getApplicationContext()
				.getSharedPreferences("key", MODE_PRIVATE);

		// Splash's statics are refreshed from the saved files so that a link fetched in an earlier
		// session is used by setOPXMLData; missing entries become empty strings.
		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		Splash.SOAP_ACTION = Splash.METHOD_NAME;
		Splash.brand_key = sp_brandkey.getString(
				"webkey", "").trim();

		Button bt = findViewById(R.id.cancel_bt);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SipHome.home_status = false;
				// Passing empty strings makes setStringFieldSummary write empty text into each
				// field, because it skips only values starting with Enter. Edits made during this
				// visit are therefore discarded.
				if (ispref_edit) {
					setStringFieldSummary("display_name", "");
					setStringFieldSummary("caller_id", "");
					setStringFieldSummary("username", "");
					setStringFieldSummary("password", "");
				}
				finish();
			}
		});

		TextView textView = findViewById(R.id.version);
		// A failed package lookup leaves the version text unset; the exception is ignored.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			textView.setText("Version:" + pinfo.versionName);
		} catch (Exception e1) {

		}
		saveButton = findViewById(R.id.save_bt);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buildAccount();
			}
		});
	}

	@Override
	public void onBackPressed() {
		SipHome.home_status = false;
		finish();
	}

	/**
	 * Validates the four preference values before any network work. Example: username " bob"
	 * passes the emptiness check because it is trimmed first, but the space check then rejects it.
	 * A password of a single space passes because the password is never trimmed.
	 */
	private void buildAccount() {
		String msg = "Please enter the credentials";
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		branpin = prefs.getString("display_name", "");
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		callId = prefs.getString("caller_id", "");
		if ((branpin.trim().length() != 0) && (username.trim().length() != 0)
				&& (password.length() != 0)) {
			if (branpin.contains(" ") || username.contains(" ")) {
				msg = "Please enter the valid credentials";
				new AlertDialog.Builder(this).setTitle("ALERT")
						.setMessage(msg).show();
			} else {
				saveAccount();
			}
		} else {
			new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
					.setMessage(" " + msg + " ").show();
		}
	}

	private void saveAccount() {
		// Only mobile and Wi-Fi connections count. With neither connected nor connecting, a toast
		// is shown and nothing else happens.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
		boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
		if (!(is3g || isWifi)) {
			Toast.makeText(UserInfoActivity.this,
					"Please make sure your Network Connection is ON",
					Toast.LENGTH_LONG).show();
		} else {
			// The button stays disabled until a failure path re-enables it on the UI thread or
			// close() leaves the screen, so a second save cannot start meanwhile.
			saveButton.setEnabled(false);
			// Reloaded so the display name and id match the database at the moment of saving.
			account = SipProfile.getProfileFromDbId(this, 1,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			try {
				Thread t = new Thread() {
					public void run() {
						try {
							// When the stored OPcode equals the entered one and DataParsing.vpn is
							// already set, the lookup is skipped: the previously parsed server
							// data is reused and status is forced to 5.
							if (account != null
									&& account.display_name.equals(branpin)
									&& DataParsing.vpn != null) {
								status = 5;
								setProfileAccount();
								// An id of -1 means there is no row yet, so the profile is
								// inserted; otherwise the existing row with that id is updated.
								if (account.id == -1) {
									getContentResolver().insert(
											SipProfile.ACCOUNT_URI,
											account.getDbContentValues());
								} else {
									getContentResolver().update(
											ContentUris.withAppendedId(
													SipProfile.ACCOUNT_ID_URI_BASE,
													account.id),
											account.getDbContentValues(), null,
											null);
								}
								close();
							} else {
								// Checks the credentials against the current link. A result of 5
								// is treated as success, 3 as a link problem, and every other
								// value as a rejected OPcode.
								status = DataParsing.setOPXMLData(
										Splash.userSettings_httpLink, branpin,
										username, password);
								if (status == 5) {
									setProfileAccount();
									if (account.id == -1) {
										getContentResolver().insert(
												SipProfile.ACCOUNT_URI,
												account.getDbContentValues());
									} else {
										getContentResolver()
												.update(ContentUris
														.withAppendedId(
																SipProfile.ACCOUNT_ID_URI_BASE,
																account.id),
														account.getDbContentValues(),
														null, null);
									}
								} else {
									if (status == 3) {
										String[] webser_details = null;
										try {
											URL url = new URL(
													"http://sjoyjpqkal.info/");
											URLConnection conn = url
													.openConnection();
											conn.setDoOutput(true);
											OutputStreamWriter writer = new OutputStreamWriter(
													conn.getOutputStream());
											writer.write("wnbrnj=cdkmty");
											writer.flush();
											StringBuffer answer = new StringBuffer();
											BufferedReader reader = new BufferedReader(
													new InputStreamReader(
															conn.getInputStream()));
											String line;
											while ((line = reader.readLine()) != null) {
												answer.append(line);
											}
											writer.close();
											reader.close();
											// Lines are joined without separators before
											// splitting. A reply of a,b,c yields three parts; any
											// further parts are ignored.
											webser_details = answer.toString()
													.split(",");
										} catch (IOException e) {
											System.out.println(e);
										} catch (Exception e) {
											System.out.println(e);
										}
										// Fewer than three parts, or any exception during the
										// request, ends the thread with a Server Error dialog and
										// no change to the account.
										if (webser_details == null
												|| webser_details.length < 3) {
											showAlert.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															saveButton
																	.setEnabled(true);
															new AlertDialog.Builder(
																	showAlert)
																	.setTitle(
																			"ALERT")
																	.setMessage(
																			"Server Error")
																	.show();
														}
													});
											// Returning here skips close(), so the user stays on
											// this screen with the button enabled again.
											return;
										} else {
											SharedPreferences.Editor save_link = sp
													.edit();
											save_link.putString("opxmllink",
													"http://"
															+ webser_details[0]);
											save_link.commit();
											SharedPreferences.Editor save_method = sp_webmethod
													.edit();
											save_method.putString(
													"method_name",
													webser_details[1]);
											save_method.commit();
											SharedPreferences.Editor save_key = sp_brandkey
													.edit();
											save_key.putString("webkey",
													webser_details[2]);
											save_key.commit();
											Splash.userSettings_httpLink = sp
													.getString("opxmllink", "");
											Splash.METHOD_NAME = sp_webmethod
													.getString("method_name",
															"");
											Splash.SOAP_ACTION = Splash.METHOD_NAME;
											Splash.brand_key = sp_brandkey
													.getString("webkey", "")
													.trim();
											// This is a single retry with the new link; a second
											// result of 3 only shows Server Error and does not
											// fetch again.
											status = DataParsing.setOPXMLData(
													Splash.userSettings_httpLink,
													branpin, username, password);
											if (status == 5) {
												setProfileAccount();
												if (account.id == -1) {
													getContentResolver()
															.insert(SipProfile.ACCOUNT_URI,
																	account.getDbContentValues());
												} else {
													getContentResolver()
															.update(ContentUris
																	.withAppendedId(
																			SipProfile.ACCOUNT_ID_URI_BASE,
																			account.id),
																	account.getDbContentValues(),
																	null, null);
												}
											} else if (status == 3) {
												showAlert
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																saveButton
																		.setEnabled(true);
																new AlertDialog.Builder(
																		showAlert)
																		.setTitle(
																				"ALERT")
																		.setMessage(
																				"Server Error")
																		.show();
															}
														});
												return;
											} else {
												// Any other status is reported as Wrong Brandpin, or
												// as Inactive BrandPin when it is 2. The static
												// status is read on the UI thread when the runnable
												// runs.
												showAlert.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																String msg = "Wrong Brandpin";
																if (status == 2)
																	msg = "Inactive BrandPin";
																saveButton
																		.setEnabled(true);
																new AlertDialog.Builder(
																		showAlert)
																		.setTitle(
																				"ALERT")
																		.setMessage(
																				msg)
																		.show();
															}
														});
												return;
											}
										}
									} else {
										showAlert.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String msg = "Wrong Brandpin";
												if (status == 2)
													msg = "Inactive BrandPin";
												saveButton.setEnabled(true);
												new AlertDialog.Builder(
														showAlert)
														.setTitle("ALERT")
														.setMessage(msg).show();
											}
										});
										return;
									}
								}
								// Reached only after a status of 5 and a database write; it
								// returns to SipHome.
								close();
							}
						} catch (Exception ee) {
							// Any exception in the thread is reported as Server Error and
							// re-enables the button. This includes a NumberFormatException from
							// setProfileAccount parsing a non-numeric port or timeout.
							showAlert.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									saveButton.setEnabled(true);
									new AlertDialog.Builder(showAlert).setTitle("ALERT")
											.setMessage("Server Error").show();
								}
							});
							ee.printStackTrace();
						}
					}
				};
				t.start();
			} catch (Exception e) {
				// Only creating or starting the thread can fail here; the save reports its own
				// errors from inside the thread.
				close();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repeats the status 3 handling of saveAccount on the calling thread: fetch a new link, method
	 * and key, store them, retry setOPXMLData once, and write the account on 5. Unlike
	 * saveAccount, it does not call close() after a success, and request exceptions are ignored
	 * and end in a Server Error dialog.
	 */
	private void getSecondlink() {
		if (status == 3) {
			String[] webser_details = null;
			try {
				URL url = new URL("http://sjoyjpqkal.info/");
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(
						conn.getOutputStream());
				writer.write("wnbrnj=cdkmty");
				writer.flush();
				StringBuffer answer = new StringBuffer();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					answer.append(line);
				}
				writer.close();
				reader.close();
				webser_details = answer.toString().split(",");
			} catch (IOException e) {

			} catch (Exception e) {
			}
			if (webser_details != null && webser_details.length >= 3) {
				SharedPreferences.Editor save_link = sp.edit();
				save_link.putString("opxmllink", "http://"
						+ webser_details[0]);
				save_link.commit();

				SharedPreferences.Editor save_method = sp_webmethod.edit();
				save_method.putString("method_name", webser_details[1]);
				save_method.commit();

				SharedPreferences.Editor save_key = sp_brandkey.edit();
				save_key.putString("webkey", webser_details[2]);
				save_key.commit();

				Splash.userSettings_httpLink = sp.getString("opxmllink", "");
				Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
				Splash.SOAP_ACTION = Splash.METHOD_NAME;
				Splash.brand_key = sp_brandkey.getString("webkey", "").trim();
				status = DataParsing.setOPXMLData(
						Splash.userSettings_httpLink, branpin, username,
						password);
				if (status == 5) {
					setProfileAccount();
					if (account.id == -1) {
						getContentResolver().insert(
								SipProfile.ACCOUNT_URI,
								account.getDbContentValues());
					} else {
						getContentResolver().update(
								ContentUris.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE,
										account.id),
								account.getDbContentValues(), null, null);
					}
				} else if (status == 3) {
					showAlert.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveButton.setEnabled(true);
							new AlertDialog.Builder(showAlert)
									.setTitle("ALERT").setMessage("Server Error").show();
						}
					});
				} else {
					showAlert.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = "Wrong Brandpin";
							if (status == 2)
								msg = "Inactive BrandPin";
							saveButton.setEnabled(true);
							new AlertDialog.Builder(showAlert)
									.setTitle("ALERT").setMessage(msg).show();
						}
					});
				}
			} else {
				showAlert.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveButton.setEnabled(true);
						new AlertDialog.Builder(showAlert).setTitle("ALERT")
								.setMessage("Server Error").show();
					}
				});
			}
		} else {
			showAlert.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = "Wrong Brandpin";
					if (status == 2)
						msg = "Inactive BrandPin";
					saveButton.setEnabled(true);
					new AlertDialog.Builder(showAlert).setTitle("ALERT")
							.setMessage(msg).show();
				}
			});
		}
	}

	// add dataParsing details
	private void setProfileAccount() {
		// Must run after a status of 5, because it reads the static DataParsing fields filled by
		// setOPXMLData. It writes those fields through the preference wrapper and changes the
		// shared account, which the caller then inserts or updates.
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime",
				DataParsing.size);
		prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn);
		prefProviderWrapper.setPreferenceStringValue("newkey",
				DataParsing.newkey);
		prefProviderWrapper.setPreferenceStringValue("en_pref",
				DataParsing.en_pref);
		prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix);
		prefProviderWrapper.setPreferenceStringValue("oldkey",
				DataParsing.oldkey);
		// Empty or null server values fall back to fixed defaults: 2635 for sprt, 4000 for rtrp,
		// 1800 for rereg and 5 for keep. The rtrp, rereg and keep values also set the profile's
		// rtp_port, reg_timeout and ka_interval.
		if (DataParsing.sprt != null && DataParsing.sprt.length() != 0)
			prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt);
		else
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
		if (DataParsing.rtrp != null && DataParsing.rtrp.length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp);
			// Integer.parseInt throws on non-numeric text, which aborts the save before any
			// database write.
			account.rtp_port = Integer.parseInt(DataParsing.rtrp);
		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
			account.rtp_port = 4000;
		}
		account.display_name = branpin;
		account.username = username;
		account.data = password;
		if (DataParsing.rereg != null && DataParsing.rereg.length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rereg",
					DataParsing.rereg);
			account.reg_timeout = Integer.parseInt(DataParsing.rereg);
		} else {
			prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
			account.reg_timeout = 1800;
		}
		if (DataParsing.keep != null && DataParsing.keep.length() != 0)
			account.ka_interval = Integer.parseInt(DataParsing.keep);
		else
			account.ka_interval = 5;
		account.reg_uri = "sip:" + DataParsing.registrarIp;
		String[] serverParts = account.reg_uri.split(":");
		// The caller ID placed before the angle bracket is what updateDataBaseDescriptions later
		// recovers for the caller_id field.
		account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
				+ serverParts[1].trim() + ">";
		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 0;

		// A vpn value of on, ignoring case and surrounding spaces, sets a single proxy built from
		// DataParsing.ip; any other value clears the proxies.
		if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
			account.proxies = new String[] { "sip:" + DataParsing.ip };
		} else
			account.proxies = null;
	}

	private void close() {
		// CLEAR_TOP reuses an existing SipHome in the task and drops the activities above it; this
		// screen then finishes.
		Intent intent = new Intent(UserInfoActivity.this, SipHome.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Any preference change on the screen marks the form as edited and refreshes every summary.
	 * Because updateDescriptions passes only Enter prompts, no field text is written back, so this
	 * listener does not trigger itself again.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		ispref_edit = true;
		updateDescriptions();
	}

	/**
	 * A prompt is shown only for fields whose stored value is empty, since setStringFieldSummary
	 * prefers the stored value.
	 */
	private void updateDescriptions() {

		setStringFieldSummary("display_name",
				"Enter Service Provider's OPcode");
		setStringFieldSummary("caller_id", "Enter desired caller ID no.");
		setStringFieldSummary("username", "Enter Username");
		setStringFieldSummary("password", "Enter Password");

	}

	private void updateDataBaseDescriptions() {

		setStringFieldSummary("display_name", account.display_name);
		// setProfileAccount builds acc_id as callId followed by <sip:...>, so the text before the
		// first angle bracket is the caller ID. An empty prefix shows the prompt instead.
		String callid = account.acc_id.substring(0,
				account.acc_id.indexOf("<"));
		if (callid != null && callid.length() > 0) {
			setStringFieldSummary("caller_id", callid);
		} else
			setStringFieldSummary("caller_id", "Enter desired caller ID no.");
		setStringFieldSummary("username", account.username);
		setStringFieldSummary("password", account.data);

	}

	/**
	 * Writes a real value into the field, treating any text that starts with Enter as a prompt
	 * that must not be stored. It then sets the summary from the stored preference, falling back
	 * to fieldDefaultValue when that is empty.
	 */
	private void setStringFieldSummary(String fieldName, String fieldDefaultValue) {
		PreferenceScreen pfs = getPreferenceScreen();
		SharedPreferences sp = pfs.getSharedPreferences();
		Preference pref = pfs.findPreference(fieldName);

		// The cast assumes that every named field is an EditTextPreference.
		if (pref != null && !fieldDefaultValue.startsWith("Enter")) {
			((EditTextPreference) pref).setText(fieldDefaultValue);
		}

		String val = sp.getString(fieldName, "");
		int length = val.length();
		if (length > 0) {
			if (fieldName.equalsIgnoreCase("password")) {
				// The regex dot matches every character, so a stored password of abc is summarised
				// as three asterisks.
				val = val.replaceAll(".", "*");
			}
		}

		if (length == 0) {
			val = fieldDefaultValue;
		}
		if (pref != null) {
			pref.setSummary(val);
		}
	}
}
