/*
 * Shows the full-screen splash layout, then a background thread sleeps for the splashTime setting,
 * starts MainActivity and finishes the splash.
 */
package com.meltalix.ebook.simpichi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class SplashActivity extends Activity {
	String earned, now_playing;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		Thread background = new Thread() {
			public void run() {

				// If the sleep throws, the exception is swallowed, and MainActivity is neither
				// started nor is the splash finished.
				try {
					sleep(Settings.getInt(getBaseContext(),
							R.integer.splashTime));
					Intent i = new Intent(getBaseContext(), MainActivity.class);
					startActivity(i);

					finish();
				} catch (Exception e) {
				}
			}
		};

		background.start();

	}
}
