/*
 * Saves the URL of an incoming VIEW intent in the shared Plugin holder, then starts the package's
 * own launch activity and finishes itself. The static sActivity field carries this activity from
 * onCreate to the static handler, which clears it once the launch and finish succeed.
 */
package com.obririx.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class IntentReceiveActivity extends Activity
{
	private static Activity sActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		// Keep the URL that opened the app so it can be read later
		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
		{
			Plugin.getInstance().setInitializeUrl(intent.getData().toString());
		}
		
		sActivity = this;
		// After 10 ms, mMoveActivityHandler reads the sActivity set just above to start the launch
		// activity.
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	// Starts the app's launch activity and closes this one
	@SuppressLint("HandlerLeak")
	private static Handler mMoveActivityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			PackageManager packageManager = sActivity.getPackageManager();
	        Intent intent = packageManager.getLaunchIntentForPackage(sActivity.getPackageName());

			try {
				sActivity.startActivity(intent);
				sActivity.finish();
				sActivity = null;
			} catch (Exception e) {
				return;
			}
		}
	};

	/**
	 * Empty override, so the back key does nothing while this screen is shown.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
}
