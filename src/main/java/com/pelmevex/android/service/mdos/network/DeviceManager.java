/*
 * Gives access to the ad source, manifest and storage managers and a device identifier.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.DeviceManagerLocal;

public interface DeviceManager extends DeviceManagerLocal {
	
	AdSourceManager getAdSourceManager();
	
	ManifestManager getManifestManager();
	
	StorageManager getStorageManager();
	
	String getDeviceId();
}
