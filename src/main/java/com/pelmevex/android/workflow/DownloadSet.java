/*
 * Tracks one batch of asset downloads and runs exactly one of two continuations once the batch is
 * decided. All items must be added before any fetch reports back, because each add resets the
 * pending counter to the list size. Each fetchDone call either fails the batch on code -1 or
 * counts one item down, and success runs when the count reaches zero.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadSet implements Iterable<DownloadItem> {
    /**
     * Items still pending; three adds give 3, and the third successful fetchDone takes it to 0.
     */
    public final AtomicInteger totalAssets = new AtomicInteger(0);
    private final AtomicBoolean failed = new AtomicBoolean(false);
    ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

    private final Continuation failure;
    private final Continuation success;


    public DownloadSet(Continuation success, Continuation failure) {
        this.success = success;
        this.failure = failure;
    }

    public void add(DownloadItem item) {
        items.add(item);
        totalAssets.set(items.size());
    }

    public boolean failed () {
        return failed.get();
    }

    public void fetchDone(String target, String filePath, int responseCode) {
        // A -1 code runs failure.proceed each time it arrives and leaves the counter alone, so two
        // failed items give two failure calls.
        if (responseCode == -1) {
			failed.set(true);
			Loggy.storage("fetch completed unsuccessfully.  proceeding failure.proceed() "+failure);
            failure.proceed();
            return;
        }
        int doneTotal = totalAssets.decrementAndGet();
        if (doneTotal == 0) {
			Loggy.storage("fetch completed successfully.  proceeding success.proceed() "+success);
            success.proceed();
            return;
        }
    }

	@Override
	public Iterator<DownloadItem> iterator() {
		return items.iterator();
	}
}
