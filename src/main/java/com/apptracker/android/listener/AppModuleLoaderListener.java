/*
 * Reports of a module load finishing, with its error message, and displaying.
 */
package com.apptracker.android.listener;

public interface AppModuleLoaderListener {
	void onModuleCompleted(String errorMessage, boolean cache, boolean modal);

	void onModuleDisplayed(boolean moduleVisible);
}
