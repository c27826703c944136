/*
 * Runs posted Runnables one at a time on a single low-priority daemon thread with its own Looper;
 * postEvent needs start to have returned.
 */
package com.pelmevex.android.trackers;

import android.os.Handler;
import android.os.Looper;

public class Dispatcher {
	private Thread looperThread;
	private volatile Handler handler;

	public void postEvent(Runnable event) {
		// start() returns only once the new thread has assigned handler.
		handler.post(event);
	}

	public boolean isStarted() {
		return looperThread != null;
	}

	/**
	 * wait() releases this monitor so the new thread can enter its synchronized block, assign
	 * handler and notifyAll; an interrupt during the wait is restored afterward.
	 */
	public synchronized void start() {
		if (looperThread != null)
			return;

		looperThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				synchronized (Dispatcher.this) {
					handler = new Handler();
					Dispatcher.this.notifyAll();
				}
				Looper.loop();
			}
		});
		looperThread.setDaemon(true);
		looperThread.setPriority(Thread.MIN_PRIORITY);
		looperThread.start();
		boolean interrupted = false;
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
