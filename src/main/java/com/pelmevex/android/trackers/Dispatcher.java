package com.pelmevex.android.trackers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted events on one daemon thread with its own Looper, at minimum priority.
 */
public class Dispatcher {
	private Thread looperThread;
	private Handler handler;

	public void postEvent(Runnable event) {
		// handler is assigned on the new thread, so it can be null right after start().
		handler.post(event);
	}

	public boolean isStarted() {
		return looperThread != null;
	}

	public synchronized void start() {
		if (looperThread != null)
			return;

		looperThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				handler = new Handler();
				Looper.loop();
			}
		});
		looperThread.setDaemon(true);
		looperThread.setPriority(Thread.MIN_PRIORITY);
		looperThread.start();
	}
}
