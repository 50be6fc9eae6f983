/*
 * Shows a full-screen splash and leaves it after a timeout or a user interruption. A background
 * thread polls the shared running flag every 100 ms. Stopping the activity, a key press or a touch
 * clears the flag and ends the wait early. On a normal launch the thread then starts the main
 * activity from the application features and finishes; when opened from the menu (10 s timeout
 * instead of 2 s) it only finishes, returning to the caller.
 */
package no.priteria.routeplanner.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import no.priteria.routeplanner.common.ApplicationFeatures;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;

public class SplashActivity extends Activity {

	private static final String TAG = "TrackedActivity";

	private static final String PACKAGE_NAME = SplashActivity.class.getPackage().getName();
	public static final String BUNDLE_START_FROM_MENU = PACKAGE_NAME + ".StartedFromMenu";

	/**
	 * Written by the UI callbacks below and read by the splash thread. Clearing it makes the wait
	 * loop exit at its next check.
	 */
	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Hides the navigation bar for API level 14 and above
			View root = getWindow().getDecorView();
			root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		int timeout = 2000;
		boolean mainAsDefault = true;

		Intent launchedFromMainActivity = getIntent();
		// A true value means the splash was opened from the menu, so no main activity is started
		// afterwards.
		boolean isLaunchedFromMenu = launchedFromMainActivity.getBooleanExtra(BUNDLE_START_FROM_MENU, false);
		if (isLaunchedFromMenu) {
			mainAsDefault = false;
			timeout = 10000;
		}

		running = true;

		final int tmpTimeout = timeout;
		final boolean tmpMainIsDefault = mainAsDefault;

		// Start activity after timeout
		Thread splashTread = new Thread() {
			public void run() {
				try {
					int waited = 0;
					// With the 2000 ms timeout the loop runs at most 20 rounds of 100 ms. A
					// cleared flag ends it within about 100 ms, and the thread then continues to
					// the launch step.
					while (running && (waited < tmpTimeout)) {
						waited += 100;
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					// An interrupt takes the same exit as a finished wait: start the main activity
					// if that is the default, then finish.
					if (tmpMainIsDefault) {
						ApplicationFeatures app = CommonInfo.getInstance().getApplicationFeatures();
						Intent intent = new Intent(getApplicationContext(), app.getMainActivity());
						startActivity(intent);
						SplashActivity.this.finish();
					} else {
						SplashActivity.this.finish();
					}
					return;
				} catch (Throwable e) {
					// Any other error still launches and finishes as usual before being rethrown,
					// so the user is not left on the splash screen.
					if (tmpMainIsDefault) {
						ApplicationFeatures app = CommonInfo.getInstance().getApplicationFeatures();
						Intent intent = new Intent(getApplicationContext(), app.getMainActivity());
						startActivity(intent);
					}
					SplashActivity.this.finish();
					throw e;
				}
				if (tmpMainIsDefault) {
					ApplicationFeatures app = CommonInfo.getInstance().getApplicationFeatures();
					Intent intent = new Intent(getApplicationContext(), app.getMainActivity());
					startActivity(intent);
					SplashActivity.this.finish();
				} else {
					SplashActivity.this.finish();
				}
			}
		};

		splashTread.start();
	}

	@Override
	protected void onStop() {
		// Leaving the screen ends the wait early. On a normal launch the main activity is still
		// started once the thread notices.
		running = false;
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Interrupt splash activity on key press
		running = false;
		// Returning true consumes every key, including back, so a key press only shortens the
		// splash.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Interrupt splash activity on touch
		running = false;
		return true;
	}

}
