/*
 * Events an app hears about its ad placements; each names the placement except onMediaFinished,
 * which carries just a flag.
 */
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleCached(String placement);

	void onModuleLoaded(String placement);

	void onModuleClicked(String placement);

	void onModuleClosed(String placement);

	void onModuleFailed(String placement, String error, boolean cached);

	void onMediaFinished(boolean success);
}
