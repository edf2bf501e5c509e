/*
 * Shows the app name and its version name from the package manager in one centred text view of
 * size 20, built in code with no layout resource.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version is empty and the text ends with "version "
			// and nothing after it.
			version = "";
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(getString(R.string.app_name) + "\nversion " + version);
		setContentView(text);
	}
}
