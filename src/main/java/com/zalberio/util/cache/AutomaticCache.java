package com.zalberio.util.cache;

import com.zalberio.util.SystemUtil;

import java.util.Date;

/**
 * Cache whose daemon thread periodically removes and destroys stale entries.
 */
public class AutomaticCache extends CacheImpl implements Runnable {

    private static final long maxSleep = SystemUtil.getSystemProperty(
            "com.zalberio.cache.maxsleep", 1000L * 60 * 5); //Default 5 minutes
    private static final long minSleep = SystemUtil.getSystemProperty(
            "com.zalberio.cache.minsleep", 1000L * 5); //Default 5 seconds
    private static final long defaultSleep = SystemUtil.getSystemProperty(
            "com.zalberio.cache.defaultsleep", 1000L * 60); //Default 1 minute
    private long sleepTime = AutomaticCache.defaultSleep;
    private volatile Thread thread = null;
    /**
     * Set only by the constructors without a sleep time; then each pause is derived from the
     * average entry life.
     */
    private boolean adaptiveSleep = false;
    private volatile boolean monitoring = true;

    public AutomaticCache(long sleepTime) {
        super();
        this.sleepTime = sleepTime;
        this.startThread();
    }

    public AutomaticCache() {
        super();
        this.adaptiveSleep = true;
        this.startThread();
    }

    /**
     * Shares the given cache's map, so entries added through either cache are swept by this
     * thread.
     */
    public AutomaticCache(CacheImpl cache, long sleepTime) {
        super();
        super.map = cache.map;
        this.sleepTime = sleepTime;
        this.startThread();
    }

    public AutomaticCache(CacheImpl cache) {
        super();
        super.map = cache.map;
        this.adaptiveSleep = true;
        this.startThread();
    }

    private void startThread() {
        this.thread = new Thread(this);
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    /**
     * The loop ends only after its current sleep finishes and it next checks the flag.
     */
    public void suspendMonitoring() {
        this.monitoring = false;
    }

    /**
     * Starts a new thread only if monitoring was off, so repeated calls do not stack sweepers; a
     * sweeper still asleep from before ends when it wakes, as it is no longer the current thread.
     */
    public void rusumeMonitoring() {
        if (!this.monitoring) {
            this.monitoring = true;
            this.startThread();
        }
    }

    /**
     * Sleeps the calling thread, not the sweeper thread.
     */
    public void pauseMonitoring(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public void run() {
        while (this.monitoring && this.thread == Thread.currentThread()) {
            CacheLog.getLog().debug(
                    new StringBuffer().append(new Date().toString()).append(
                            ": clearing cache.").toString());
            // Priority is raised only for the sweep itself, then dropped again for the sleep.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            super.clearCache();
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            try {
                /**
                 * determine sleep time by comparing the possible sleep time
                 * (10% larger than the average lifetime) to the min and max
                 * sleeps.
                 */
                if (this.adaptiveSleep) {
                    // Example: an average life of 40000 ms gives 44000 ms, which lies between the
                    // 5 second and 5 minute bounds and is kept.
                    this.sleepTime = (long) (super.getAverageLife() * 1.1);

                    if (this.sleepTime > AutomaticCache.maxSleep) {
                        this.sleepTime = AutomaticCache.maxSleep;
                    } else if (this.sleepTime < AutomaticCache.minSleep) {
                        this.sleepTime = AutomaticCache.minSleep;
                    }
                }

                // An interrupt only shortens this pause; the loop continues while monitoring is
                // on.
                Thread.sleep(this.sleepTime);
            } catch (InterruptedException e) {
            } // do nothing
        }
    }
}
