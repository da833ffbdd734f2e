package com.torbezo.trustaccess.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.torbezo.trustaccess.tools.LanguageManager;

/**
 * Base of the app's AppCompat screens: applies the language chosen in the settings, as every
 * other activity does in attachBaseContext. onCreate and onActivityResult stay protected.
 */
public class AppCompatBaseActivity extends AppCompatActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// The chosen language is applied to the context before the activity attaches it, so
		// resources load in that language.
		super.attachBaseContext(LanguageManager.attachBaseContext(newBase));
	}
}
