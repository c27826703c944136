/*
 * One process-wide downloader whose single-thread executor runs downloads one at a time in the
 * order they were submitted, posting each result back to the main thread. A failed download
 * deletes any partial file and reports null. shutdown cancels pending work and clears the
 * singleton, so the next getInstance builds a new executor.
 */
package com.apptracker.android.util;

import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.request.AppRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another in the background; each listener hears on the main thread.
 */
public class AppMediaDownloader {

	public interface AppMediaDownloaderListener {
		// the downloaded file's path, or null when the download failed
		void onCompleted(String localPath);
	}

	private static AppMediaDownloader instance;
	/**
	 * A single thread keeps downloads serial, so two writes to the same file never overlap.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized AppMediaDownloader getInstance() {
		if (instance == null) instance = new AppMediaDownloader();
		return instance;
	}

	public void downloadFileInBackground(String url, String folder, String name, AppMediaDownloaderListener listener) {
		executor.execute(() -> {
			// The folder must already exist; FileOutputStream does not create it, so a missing
			// folder makes the download fail.
			String path = download(url, new File(folder, name));
			mainHandler.post(() -> listener.onCompleted(path));
		});
	}

	private static String download(String url, File target) {
		try {
			HttpURLConnection connection = AppRequest.open(url);
			// Both streams close, then the connection disconnects, before the path is returned.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			} finally {
				connection.disconnect();
			}
			return target.getAbsolutePath();
		} catch (Exception e) {
			AppLog.e("", url + " " + e);
			// Removes what an interrupted copy left behind, so no truncated file stays on disk.
			if (target.isFile()) target.delete();
			return null;
		}
	}

	// stops the pending downloads; the next getInstance() starts afresh
	public synchronized void shutdown() {
		// Interrupts the running download; queued downloads never run and their listeners are
		// never called.
		executor.shutdownNow();
		synchronized (AppMediaDownloader.class) {
			if (instance == this) instance = null;
		}
	}
}
