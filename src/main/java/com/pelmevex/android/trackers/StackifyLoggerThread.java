/*
 * Runs one consumer thread that takes messages from a bounded queue of 100 and passes each to
 * SMBlog.sendToStackify. Producers call log on the shared instance; shutDown refuses new messages
 * and enqueues a marker that ends the loop after earlier messages are drained.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.workflow.SMBlog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class StackifyLoggerThread extends Thread {

    static final int BLOCKING_QUEUE_SIZE = 100;

    private static final String SHUTDOWN_REQ = "SHUTDOWN";

    private BlockingQueue<String> itemsToLog =
            new ArrayBlockingQueue<String>(BLOCKING_QUEUE_SIZE);

    private volatile boolean shuttingDown;

    private volatile boolean loggerTerminated;

    private static StackifyLoggerThread instance = new StackifyLoggerThread();

    StackifyLoggerThread() {

    }

    public static StackifyLoggerThread getLogger() {
        return instance;
    }

    public synchronized void log(String msg) {

        // Drop items when queue is full or
        // when logger has shut down
        if (shuttingDown || loggerTerminated) {
            return;
        }
        // log is synchronized and the consumer only removes items, so a queue found below 100
        // cannot fill before put, and put does not wait; when the queue is full, msg is dropped.
        if (itemsToLog.size() < BLOCKING_QUEUE_SIZE) {

            try {
                itemsToLog.put(msg);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Unexpected interruption");
            }
        }
    }

    @Override
    public void run() {
        try {
            String s;
            // The comparison is by reference, so only the SHUTDOWN_REQ object itself ends the
            // loop.
            while ((s = itemsToLog.take()) != SHUTDOWN_REQ) {
                SMBlog.sendToStackify(s);
            }

        } catch (InterruptedException InterExc) {
            // Do Nothing.
        } finally {
             loggerTerminated = true;
        }
    }

    public void shutDown() throws InterruptedException {
        shuttingDown = true;
        itemsToLog.put(SHUTDOWN_REQ);
    }
}
