/*
 * Shows the settings screen from the preferences XML and defines the preference keys as constants.
 * On creation it adds "(r)" or "(d)" to the VERSION entry's title, based on the app's signing
 * certificate.
 */
package de.elradex.hofbild;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class Preferences extends PreferenceActivity {
	public static final String ASK_FOR_EXIT = "ASK_FOR_EXIT";
	public static final String PICTURE_HEIGHT = "PICTURE_HEIGHT";
	public static final String PICTURE_WIDTH = "PICTURE_WIDTH";
	public static final String PICTURE_SPEED = "PICTURE_SPEED";
	public static final String REFRESH_ON_ORIENTATION = "REFRESH_ON_ORIENTATION";
	Context context;
	SharedPreferences prefs;
	boolean isReleaseBuild;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);
		try {
			// The first signature's bytes are read as a string, and containing "Android Debug"
			// marks a debug build. With no signatures, or if the package is not found,
			// isReleaseBuild stays false and "(d)" is shown.
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			if (packageInfo.signatures.length > 0) {
				this.isReleaseBuild = ( new String(packageInfo.signatures[0].toByteArray()).contains("Android Debug") ? false : true);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		this.context = getApplicationContext();
		PreferenceScreen prefScreen = this.getPreferenceScreen();
		// The preferences XML must define a VERSION preference, because its title is read and then
		// replaced.
		CharSequence title = prefScreen.findPreference("VERSION").getTitle();
		if (this.isReleaseBuild) {
			title = title + " (r)";
		} else {
			title = title + " (d)";
		}
		prefScreen.findPreference("VERSION").setTitle(title);
	}
	
}
