/*
 * Shows the settings screen built from the options preference XML, with each value saved by the
 * preference framework to the app's default shared preferences.
 */
package com.ralnozo.ralnozo.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ralnozo.ralnozo.R;

/**
 * The settings screen: the login, the password and the default record action.
 */
public class OptionsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	}
}
