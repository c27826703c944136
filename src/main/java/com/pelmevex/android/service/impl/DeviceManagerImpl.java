/*
 * Keeps a single shared instance that hands out the manifest, ad-source and storage managers, each
 * obtained from its own getInstance with the context stored here. It also reports the device id
 * kept by PelmeVexService.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

public class DeviceManagerImpl implements DeviceManager {
	
	String sessionId;
	
	private static DeviceManagerImpl instance;
	
	private final Context context;
	
	private DeviceManagerImpl(Context context) {
		this.context = context;
	}
	
	/**
	 * Synchronized lazy creation; the context given on the first call is kept and later arguments
	 * are ignored.
	 */
	public synchronized static DeviceManagerImpl getInstance(Context context) {
		if (instance == null)
			instance = new DeviceManagerImpl(context);
		return instance;
	}
	
	@Override
	public void finalize() throws Throwable {
		
	}


	@Override
	public ManifestManager getManifestManager() {
		return ManifestManagerImpl.getInstance(this.context);
	}
	
	@Override
	public AdSourceManager getAdSourceManager() {
		return AdSourceManagerImpl.getInstance(this.context);
	}
	
	@Override
	public StorageManager getStorageManager() {
		return StorageManagerImpl.getInstance(this.context);
	}

	@Override
	public String getDeviceId() {
		// Reads the id stored in PelmeVexService rather than computing one.
		return PelmeVexService.getStoredDeviceId();
	}

}
