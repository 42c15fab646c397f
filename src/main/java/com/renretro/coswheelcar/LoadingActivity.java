/*
 * Runs a splash screen that initializes CWUtils, then after 1.5 s opens LoginActivity2 and
 * finishes itself. The Timer fires on a background thread, and the Handler, created on the main
 * thread, moves the navigation onto the UI thread.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
	private Timer mTimer;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cancelled first because the timer repeats every second and would otherwise open the
			// login screen again.
			mTimer.cancel();
			Intent intent = new Intent(LoadingActivity.this, LoginActivity2.class);
			startActivity(intent);
			finish();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		CWUtils.init(this);

		mTimer = new Timer();
		
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 1500, 1000);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving within the 1.5 s opens no login screen.
		mTimer.cancel();
	}

	
}
