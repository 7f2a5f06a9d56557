/*
 * Robolectric tests of the account screen, reached through the manifest's launcher entry. A local
 * HTTP server from StandInServices plays both the lookup and the provisioning service, and the JVM
 * proxy properties send the app's plain-HTTP requests to it whatever host they name. Each test
 * fills the preferences, clicks Save, and checks alerts, toasts, the started activity, the
 * accounts table read through DBProvider, and the shared preferences. Several tests expect the
 * saved account at id 1 or none at all, so they rely on each test starting with an empty table.
 */
package com.selrivio.sipco.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.selrivio.sipco.Iconstants.DataParsing;
import com.selrivio.sipco.R;
import com.selrivio.sipco.api.SipProfile;
import com.selrivio.sipco.db.DBProvider;
import com.selrivio.sipco.stubs.StandInServices;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	private static HttpServer services;

	@BeforeClass
	public static void startServices() throws Exception {
		services = StandInServices.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With these set, HttpURLConnection sends http requests to this port as proxy requests;
		// the server matches contexts by path, so /provisioning reaches the provisioning handler
		// and every other path gets the lookup answer.
		System.setProperty("http.proxyPort", "" + services.getAddress().getPort());
	}

	@AfterClass
	public static void stopServices() {
		services.stop(0);
	}

	private final Context context = RuntimeEnvironment.getApplication();

	/** The app's start: the activity that the manifest's launcher entry names. */
	private UserInfoActivity launch() throws Exception {
		// The activity class is taken from the launcher entry rather than named, so the tests also
		// fail if the manifest launches something that is not a UserInfoActivity, because
		// asSubclass throws ClassCastException. setup() runs the activity through create, start
		// and resume.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(UserInfoActivity.class), intent).setup().get();
	}

	/**
	 * Sets the preference's text directly, without opening its dialog.
	 */
	private static void enter(UserInfoActivity activity, String key, String value) {
		((EditTextPreference) activity.findPreference(key)).setText(value);
	}

	private static String summary(UserInfoActivity activity, String key) {
		// Prefixing "" turns a null summary into the string null rather than throwing.
		return "" + activity.findPreference(key).getSummary();
	}

	private static String alert() {
		// Reads the most recently shown dialog, so each check must follow a step that shows a new
		// one.
		return "" + shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/** Enters the account, presses Save and waits until the screen finishes or Save is enabled again. */
	private static void save(UserInfoActivity activity, String opcode, String user, String password)
			throws Exception {
		enter(activity, "display_name", opcode);
		// The caller ID is the same in every save; it reappears at the head of acc_id.
		enter(activity, "caller_id", "5551234");
		enter(activity, "username", user);
		enter(activity, "password", password);
		Button save = activity.findViewById(R.id.save_bt);
		save.performClick();
		// Polls for up to 200 × 50 ms = 10 s, idling the main looper each round so results posted
		// from the request's thread run. It depends on Save being disabled while the request runs;
		// otherwise it stops at once.
		for (int i = 0; i < 200 && !activity.isFinishing() && !save.isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private SipProfile account() {
		// Id 1 is the first autoincrement id of an empty table.
		return SipProfile.getProfileFromDbId(context, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
	}

	@Test
	public void launcherOpensTheAccountScreenWithItsPrompts() throws Exception {
		UserInfoActivity activity = launch();
		assertEquals("Enter Service Provider's OPcode", summary(activity, "display_name"));
		assertEquals("Enter desired caller ID no.", summary(activity, "caller_id"));
		assertEquals("Enter Username", summary(activity, "username"));
		assertEquals("Enter Password", summary(activity, "password"));
		assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		assertEquals("Save", ((Button) activity.findViewById(R.id.save_bt)).getText().toString());
		assertEquals("Cancel", ((Button) activity.findViewById(R.id.cancel_bt)).getText().toString());
	}

	@Test
	public void storedAccountIsShown() throws Exception {
		SipProfile stored = new SipProfile();
		stored.display_name = "acme";
		stored.username = "alice";
		stored.data = "pw12";
		stored.acc_id = "777<sip:alice@sip.acme.example>";
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, stored.getDbContentValues());
		UserInfoActivity activity = launch();
		assertEquals("acme", summary(activity, "display_name"));
		// acc_id keeps the caller ID in front of the SIP address, and the screen shows only that
		// prefix, 777; the password shows one asterisk per character, so pw12 gives four.
		assertEquals("777", summary(activity, "caller_id"));
		assertEquals("alice", summary(activity, "username"));
		assertEquals("****", summary(activity, "password"));
	}

	@Test
	public void editedFieldsShowTheirValues() throws Exception {
		UserInfoActivity activity = launch();
		enter(activity, "username", "bob");
		enter(activity, "password", "abc");
		assertEquals("bob", summary(activity, "username"));
		assertEquals("***", summary(activity, "password"));
	}

	@Test
	public void cancelAndBackLeaveTheScreen() throws Exception {
		UserInfoActivity activity = launch();
		// Set to true first, so the false afterwards proves that Cancel, and below Back, clears
		// it.
		SipHome.home_status = true;
		activity.findViewById(R.id.cancel_bt).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(false, SipHome.home_status);

		activity = launch();
		SipHome.home_status = true;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(false, SipHome.home_status);
	}

	@Test
	public void saveChecksTheCredentialsAndTheNetwork() throws Exception {
		UserInfoActivity activity = launch();
		Button save = activity.findViewById(R.id.save_bt);
		save.performClick();
		assertEquals(" Please enter the credentials ", alert());
		// An OPcode with a space fails validation before any network check, with a different alert
		// from the one for empty fields.
		enter(activity, "display_name", "ac me");
		enter(activity, "username", "alice");
		enter(activity, "password", "pw");
		save.performClick();
		assertEquals("Please enter the valid credentials", alert());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		enter(activity, "display_name", "acme");
		save.performClick();
		assertEquals("Please make sure your Network Connection is ON", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a wifi-only device
		// Cleared so the next assertion can pass only on a toast shown by the second click.
		ShadowToast.reset();
		save.performClick();
		assertEquals("Please make sure your Network Connection is ON", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveProvisionsANewAccountThroughTheLookupService() throws Exception {
		UserInfoActivity activity = launch();
		save(activity, "acme", "alice", "s&c<ret");
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());

		int port = services.getAddress().getPort();
		assertEquals("http://127.0.0.1:" + port + "/provisioning",
				context.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).getString("opxmllink", ""));
		assertEquals(StandInServices.METHOD, context.getSharedPreferences("method_name", Context.MODE_PRIVATE).getString("method_name", ""));
		assertEquals(StandInServices.KEY, context.getSharedPreferences("key", Context.MODE_PRIVATE).getString("webkey", ""));

		SipProfile account = account();
		assertEquals(1, account.id);
		assertEquals("acme", account.display_name);
		assertEquals("alice", account.username);
		assertEquals("s&c<ret", account.data);
		assertEquals("5551234<sip:alice@sip.acme.example>", account.acc_id);
		assertEquals("sip:sip.acme.example", account.reg_uri);
		assertEquals(4100, account.rtp_port);
		assertEquals(600, account.reg_timeout);
		assertEquals(15, account.ka_interval);
		assertArrayEquals(new String[] { "sip:203.0.113.10" }, account.proxies);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("20", settings.getString("ptime", ""));
		assertEquals("on", settings.getString("vpn", ""));
		assertEquals("00", settings.getString("pref", ""));
		assertEquals("5070", settings.getString("sprt", ""));
		assertEquals("n7a", settings.getString("newkey", ""));

		// A new launch reads the stored row back into the summaries.
		assertEquals("acme", summary(launch(), "display_name"));
	}

	@Test
	public void savingTheSameOpcodeAgainUpdatesRowOne() throws Exception {
		save(launch(), "beta", "bob", "first");
		SipProfile account = account();
		// beta provisions with no proxies, so the column is NULL and proxies stays null.
		assertNull(account.proxies);
		assertEquals(4000, account.rtp_port);
		assertEquals(1800, account.reg_timeout);
		assertEquals(5, account.ka_interval);
		assertEquals("2635", PreferenceManager.getDefaultSharedPreferences(context).getString("sprt", ""));

		UserInfoActivity activity = launch();
		// Same OPcode again: the row at id 1 is updated, so the table still holds one row.
		save(activity, "beta", "bob", "second");
		assertTrue(activity.isFinishing());
		assertEquals("second", account().data);
		try (Cursor rows = context.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
			assertEquals(1, rows.getCount());
		}

		for (Field setting : DataParsing.class.getFields()) { // a new start holds no settings yet
			// getFields lists DataParsing's twelve public static strings, and set(null, null)
			// clears each; the third save must therefore provision again, as the beta reg_uri and
			// ptime 30 show.
			setting.set(null, null);
		}
		activity = launch();
		save(activity, "beta", "bob", "third");
		assertTrue(activity.isFinishing());
		assertEquals("third", account().data);
		assertEquals("sip:sip.beta.example", account().reg_uri);
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(context).getString("ptime", ""));
	}

	@Test
	public void provisioningErrorsAlertAndEnableSave() throws Exception {
		UserInfoActivity activity = launch();
		Button save = activity.findViewById(R.id.save_bt);
		save(activity, "gamma", "carol", "pw");
		assertTrue(save.isEnabled());
		assertEquals("Inactive BrandPin", alert());
		save(activity, "zeta", "carol", "pw");
		assertTrue(save.isEnabled());
		assertEquals("Wrong Brandpin", alert());

		// Cleared so the next save cannot reuse the stored link and must go through the proxy,
		// which now fails.
		context.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit().clear().commit();
		int closedPort;
		// The socket is closed on leaving the block, so nothing listens on its port and
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", "" + closedPort);
		try {
			activity = launch();
			save(activity, "acme", "alice", "pw");
			assertTrue(((Button) activity.findViewById(R.id.save_bt)).isEnabled());
			assertEquals("Server Error", alert());
		} finally {
			System.setProperty("http.proxyPort", "" + services.getAddress().getPort());
		}
		// The failed save stores nothing, so no row exists at id 1.
		assertEquals(-1, account().id);
	}
}
