/*
 * The Intent carries nothing, so the static field hands the controller to the new screen. onCreate
 * lets a video or plain module controller lay out its views here and closes the screen for any
 * other or null controller. Orientation changes and pause and resume go to that same controller.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The full-screen screen that shows an ad module: the controller that started it lays its views out here,
 * follows the screen's orientation and pauses and resumes with it.
 */
public class AppModuleActivity extends Activity {

	/**
	 * Shared by every instance of this screen; each one reads whichever controller was set last.
	 */
	static AppModuleControllerBase controller;

	public static void startActivity(Context context, AppModuleControllerBase moduleController, AppAd ad) {
		controller = moduleController;
		Intent intent = new Intent(context, AppModuleActivity.class);
		// Needed because the context may not be an activity, and starting an activity from outside
		// one requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (controller instanceof AppVideoModuleController) {
			((AppVideoModuleController) controller).displayModuleInCurrentActivity(this);
		} else if (controller instanceof AppModuleController) {
			((AppModuleController) controller).displayModuleInCurrentActivity(this);
		} else {
			// With no controller of either kind there is nothing to show.
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs only when the manifest declares that the activity handles orientation changes;
		// otherwise the activity is recreated and onCreate lays it out again.
		if (controller instanceof AppVideoModuleController) {
			((AppVideoModuleController) controller).updateLayout(newConfig.orientation);
		} else if (controller instanceof AppModuleController) {
			((AppModuleController) controller).updateLayout(newConfig.orientation);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controller != null) controller.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) controller.resume();
	}

	/**
	 * Lets the controller close this screen from outside.
	 */
	public void callFinish() {
		finish();
	}
}
