/*
 * Runs thumbnail loads on a background thread fed by a concurrent queue. The constructor starts a
 * watchdog that, every 100 ms, replaces the worker when it is null or has terminated. The worker
 * polls the queue every 100 ms, runs one task's load and posts messages to that task's handler
 * around it. clear stops the current worker and empties the queue, after which the watchdog starts
 * a fresh worker.
 */
package kr.co.obbelix.udlink.util;

import android.os.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.co.obbelix.udlink.HLDS;

public class ThumbnailLoader {
    Queue<ThumbnailTask> queue;
    WatchdogThread monitor;
    volatile LoaderThread worker;

    public ThumbnailLoader() {
        this.queue = new ConcurrentLinkedQueue<ThumbnailTask>();
        this.monitor = null;
        this.worker = null;

        if (this.monitor == null) {
            this.monitor = new WatchdogThread();
            this.monitor.start();
        }
    }

    private static ThumbnailLoader instance = null;

    /**
     * Lazily creates the shared loader, which starts its watchdog thread on first use.
     */
    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    // Restarts the worker whenever it has terminated.
    class WatchdogThread extends Thread {
        public WatchdogThread() {
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (isWorkerDead()) {
                        // Dropping a finished worker lets the null check after the sleep start a
                        // replacement within about 100 ms.
                        worker = null;
                    }
                    Thread.sleep(100L);
                    if (worker == null) {
                        worker = new LoaderThread();
                        worker.start();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class LoaderThread extends Thread {
        public volatile boolean running;

        public LoaderThread() {
            this.running = true;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Thread.sleep(100L);
                    // running is rechecked after the sleep so that clear can stop the worker
                    // before it takes another task.
                    if (queue.size() > 0 && running) {
                        try {
                            ThumbnailTask t = queue.remove();
                            if (running) {
                                // What 600 is posted before the load and requestType after it,
                                // each with the task as obj. A worker stopped mid-task still
                                // finishes the load but skips the message after it.
                                Message.obtain(t.handler, 600, 0, 0, t)
                                        .sendToTarget();
                            }
                            t.load();
                            if (running) {
                                Message.obtain(t.handler, t.requestType, 0, 0, t)
                                        .sendToTarget();
                            }
                        } catch (Exception e) {
                            // A failing task is logged and skipped, and the loop goes on.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isWorkerDead() {
        return worker != null && worker.getState() == Thread.State.TERMINATED;
    }

    public void clear() {
        // With no live worker this does nothing, so queued tasks stay queued. Otherwise the worker
        // exits after its current task and the watchdog starts a new one.
        if (worker != null && !isWorkerDead()) {
            worker.running = false;
            queue.clear();

            HLDS.logDebug("ExplorerFragment", "thumbnail clear");
        }
    }

    public void enqueue(ThumbnailTask task) {
        queue.add(task);
    }

    public void load(ThumbnailTask task) {
        enqueue(task);
    }
}
