/*
 * An empty activity carrying a static home_status flag shared across screens.
 */
package com.selrivio.sipco.ui;

import android.app.Activity;

/** The home screen that the account screen opens once the account is saved. */
public class SipHome extends Activity {

	public static boolean home_status = false;
}
