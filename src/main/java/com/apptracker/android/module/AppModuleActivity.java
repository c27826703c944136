package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The full-screen screen that shows an ad module. Issue 9 completes it: for now it holds what the
 * controllers call, so the SDK compiles.
 */
public class AppModuleActivity extends Activity {

	static AppModuleControllerBase controller;

	public static void startActivity(Context context, AppModuleControllerBase moduleController, AppAd ad) {
		controller = moduleController;
		Intent intent = new Intent(context, AppModuleActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void callFinish() {
		finish();
	}
}
