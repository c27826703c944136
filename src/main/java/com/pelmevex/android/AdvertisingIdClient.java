/*
 * Binds to the ad-id service by its Intent action and waits on a one-slot queue for the binder
 * that onServiceConnected hands over. It then makes two raw Binder transactions: the reply to code
 * 1 gives the id string and the reply to code 2 gives the flag. Once the bind succeeds, the
 * service is unbound whether the calls succeed or throw.
 */
package com.pelmevex.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks the device's advertising-id service for the id. Throws where the device has no such service,
 * so that the caller falls back to ANDROID_ID. Must not be called on the main thread.
 */
public final class AdvertisingIdClient {
	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// ServiceConnection callbacks are delivered on the main thread, so waiting for one there
		// would never succeed.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("cannot be called on the main thread");
		}
		// Throws NameNotFoundException when the package is missing, before any bind is tried.
		context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
		// Capacity one: only the first binder is kept, and any later offer fails quietly.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IllegalStateException("no advertising id service");
		}
		try {
			// Waits up to ten seconds; null means the connection never came.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IllegalStateException("advertising id service did not connect");
			}
			// The id call sends only the interface token; the flag call also writes the int 1, and
			// any non-zero int in its reply means true.
			return new AdInfo(call(binder, 1, true).readString(), call(binder, 2, false).readInt() != 0);
		} finally {
			// Runs on success and on every exception after the bind, the timeout included.
			context.unbindService(connection);
		}
	}

	private static Parcel call(IBinder binder, int code, boolean noArg) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(SERVICE_INTERFACE);
		if (!noArg) {
			data.writeInt(1);
		}
		binder.transact(code, data, reply, 0);
		// Rethrows any exception the service wrote into the reply, before its value is read.
		reply.readException();
		// The request parcel is no longer needed once the transaction returns.
		data.recycle();
		return reply;
	}
}
