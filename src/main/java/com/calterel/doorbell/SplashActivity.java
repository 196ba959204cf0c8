/*
 * Shows a splash screen for three seconds on first launch, then opens MainActivity and passes on a
 * device UID when one is known. The UID comes from the starting intent's "UID" extra or, when no
 * "from" extra was given, from the title of a tapped push notification. When the app is not on its
 * first launch, the activity closes at once without waiting.
 */
package com.calterel.doorbell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before MainActivity is started.
	 */
	private final static int SPLASH_DISPLAY_TIME = 3000;

	private String UID = null;
	private String from = null;

	private App app;
	/**
	 * The delayed start is posted on this handler so that clearing its queue cancels it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		setContentView(R.layout.splash);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			UID = bundle.getString("UID");
			from = bundle.getString("from");
		}

		// Cleared on the App object each time the splash is created.
		app.isShowCallNotify = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println(intent.getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only a start without a "from" extra checks for a push click. A title containing "Call"
		// is split on spaces and its third word becomes the UID, e.g. "Door Call AB12" gives
		// "AB12"; titles with fewer than three words leave UID as it was.
		if (from == null) {
            XGPushClickedResult click = XGPushManager.onActivityStarted(this);
            if (click != null) {
                String message = click.getTitle();
                if (message != null) {
                    if (message.contains("Call")) {
                        String[] sub = message.split(" ");
                        if (sub.length >= 3) {
                            UID = sub[2];
                        }
                    }
                }
            }
		}

		// When this is false the splash finishes straight away and MainActivity is not started
		// from here.
		if (app.isFirstLaunch) {
			handler.postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					// The "UID" extra is added only when a UID was found, so MainActivity may
					// receive no extras.
					if (UID != null) {
						Bundle bundle = new Bundle();
						bundle.putString("UID", UID);
						intent.putExtras(bundle);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

					SplashActivity.this.finish();

					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				}
			}, SPLASH_DISPLAY_TIME);
		} else {
			finish();
		}
	}

	/** Leaving the splash drops the pending start; onResume posts it again. */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}
}
