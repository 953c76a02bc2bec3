/*
 * Builds the about text from three string resources plus the installed version name, joined by
 * blank lines.
 */
package com.lorririo.missingsync.cui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lorririo.missingsync.R;

/**
 * About screen: the app's title, a short description and its version name.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_about);

		String version;
		try {
			// Reads the version name of this app's own package; flag 0 asks for no extra package
			// details.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// Falls back to "?" when the package can't be found, so the text still shows.
			version = "?";
		}
		((TextView) findViewById(R.id.about_text)).setText(getText(R.string.about_text_1) + "\n\n"
				+ getText(R.string.about_text_2) + "\n\n"
				+ getText(R.string.build_version_title) + " " + version);
	}
}
