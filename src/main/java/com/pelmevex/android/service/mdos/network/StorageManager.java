/*
 * Fetches a DownloadSet, can be stopped, and reports its base directory and asset base path.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;

public interface StorageManager {
	void fetch(DownloadSet downloadSet);
	String baseDir();
	void stop();
	File getAssetBasePath();
}
