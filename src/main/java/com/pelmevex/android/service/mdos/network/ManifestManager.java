/*
 * Provides a Manifest and per-creative assets, configured with an app id, server URI, asset base
 * path and AdSourceManager, and run through start, reset and stop.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;

import java.io.File;
import java.util.Map;

public interface ManifestManager {
	Map<String, Asset> getAssetsForCreativeId(String stringOrNeg);
	void setAppId(String appId);
	void setAdSourceManager(AdSourceManager instance);
	Manifest getManifest();
	void setAssetBasePath(File assetBasePath);
	void start();
	void reset();
	void stop();
	void setServerURI(String serverURI);
}
