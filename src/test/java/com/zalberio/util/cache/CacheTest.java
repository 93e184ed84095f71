/*
 * Checks the cache package. CacheImpl sweeps stale entries on clearCache and passes each one to
 * its ObjectDestroyer. The test covers when TimedCachedObject and UsageCachedObject count as
 * stale, the average-life figure, sweeping while another thread adds, AutomaticCache's background
 * sweeper with suspend and resume, and the static GlobalCache. Timing checks rely on sleeps and on
 * polling with a five second limit.
 */
package com.zalberio.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CacheTest {

    static {
        // Lets an adaptive cache with no history sweep every 50 ms.
        System.setProperty("com.zalberio.cache.minsleep", "50");
    }

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty record of
     * destroyed objects.
     */
    private final List destroyed = new ArrayList();
    private final ObjectDestroyer destroyer = new ObjectDestroyer() {
        public void destroy(Object object) {
            destroyed.add(object);
        }
    };

    /**
     * Sweeps by AutomaticCache run on another thread, so this polls every 10 ms for up to 5000 ms.
     * It then asserts once more so a timeout fails with the key named.
     */
    private static void waitUntilGone(Cache cache, Object key) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (cache.getObject(key) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(key + " was not swept", cache.getObject(key));
    }

    @Test
    public void sweepsStaleEntriesAndDestroysThem() {
        // "used" holds one use and "fresh" was touched with a 60 second expiry, so only "unused",
        // with no uses, is stale. After the sweep two entries remain and only "unused" is
        // destroyed.
        CacheImpl cache = new CacheImpl();
        UsageCachedObject used = new UsageCachedObject("used", destroyer);
        used.addUse();
        TimedCachedObject fresh = new TimedCachedObject("fresh", 60000, destroyer);
        fresh.touch();
        cache.addObject("used", used);
        cache.addObject("fresh", fresh);
        cache.addObject("unused", new UsageCachedObject("unused", destroyer));

        cache.clearCache();

        assertEquals(2, cache.getCacheSize());
        assertSame(used, cache.getObject("used"));
        assertEquals("[unused]", destroyed.toString());
        // Explicit removal also hands the entry to its destroyer, after the sweep's earlier
        // destroy.
        cache.removeObject("fresh");
        assertEquals("[unused, fresh]", destroyed.toString());
        assertNull(cache.getObject("fresh"));
    }

    @Test
    public void timedEntriesGoStaleAfterTheirExpiry() throws InterruptedException {
        // The 200 ms expiry counts from construction, so the entry is not stale at first but is
        // stale after 300 ms. touch starts the count again.
        TimedCachedObject timed = new TimedCachedObject("a", 200);
        assertFalse("counted from its creation", timed.isStale());
        Thread.sleep(300);
        assertTrue(timed.isStale());
        timed.touch();
        assertFalse(timed.isStale());

        TimedCachedObject forever = new TimedCachedObject("b", TimedCachedObject.FOREVER);
        assertFalse(forever.isStale());
    }

    @Test
    public void usageEntriesAreStaleWithoutUses() {
        // Two uses minus one leaves one, which is not stale. Removing the last use makes the entry
        // stale.
        UsageCachedObject usage = new UsageCachedObject("a");
        usage.addUse();
        usage.addUse();
        usage.removeUse();
        assertFalse(usage.isStale());
        usage.removeUse();
        assertTrue(usage.isStale());
    }

    @Test
    public void averageLifeCountsOnlySweptEntries() throws InterruptedException {
        CacheImpl cache = new CacheImpl();
        // With nothing swept yet, the average life is 0.
        assertEquals(0, cache.getAverageLife());
        long start = System.currentTimeMillis();
        UsageCachedObject removed = new UsageCachedObject("removed");
        UsageCachedObject swept = new UsageCachedObject("swept");
        cache.addObject("removed", removed);
        cache.addObject("swept", swept);
        Thread.sleep(40);
        swept.touch();
        cache.removeObject("removed");
        cache.clearCache();
        long life = cache.getAverageLife();
        // The swept entry lived at least through the 40 ms sleep, and at most as long as the time
        // since start.
        assertTrue("life " + life, life >= 40 && life <= System.currentTimeMillis() - start);
    }

    @Test
    public void sweepsWhileEntriesAreAdded() throws InterruptedException {
        // 200000 adds run on one thread while this thread sweeps repeatedly. The test passes only
        // if clearCache never throws while the map is being changed. Each added entry has no uses,
        // so every sweep removes what it finds.
        final CacheImpl cache = new CacheImpl();
        Thread adder = new Thread() {
            public void run() {
                for (int i = 0; i < 200000; i++) {
                    cache.addObject(new Integer(i), new UsageCachedObject("a"));
                }
            }
        };
        adder.start();
        while (adder.isAlive()) {
            cache.clearCache();
        }
        adder.join();
    }

    /** Counts the threads now inside AutomaticCache.run. */
    private static int sweepers() {
        // Each thread is counted once: the break stops at the first matching frame, so nested
        // calls to run are not counted twice.
        int count = 0;
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(AutomaticCache.class.getName())
                        && stack[i].getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void resumingWhileTheSweeperSleepsKeepsOneSweeper() throws InterruptedException {
        // Sweepers left over from earlier caches are counted first, so only this cache's thread is
        // measured. Suspending and resuming within the 100 ms pause must still leave exactly one
        // new sweeper once 400 ms have passed.
        int before = sweepers();
        AutomaticCache cache = new AutomaticCache(100);
        Thread.sleep(50);
        cache.suspendMonitoring();
        cache.rusumeMonitoring();
        Thread.sleep(400);
        assertEquals(before + 1, sweepers());
    }

    @Test
    public void automaticCacheSweepsByItselfUntilSuspended() throws InterruptedException {
        // The stale entry "a" is swept and destroyed with no clearCache call from the test.
        AutomaticCache cache = new AutomaticCache(20);
        cache.addObject("a", new UsageCachedObject("a", destroyer));
        waitUntilGone(cache, "a");
        assertEquals("[a]", destroyed.toString());

        // While monitoring is suspended, the stale "b" stays for 300 ms. rusumeMonitoring brings
        // sweeping back, and "b" then goes.
        cache.suspendMonitoring();
        Thread.sleep(300);
        cache.addObject("b", new UsageCachedObject("b"));
        Thread.sleep(300);
        assertNotNull(cache.getObject("b"));

        cache.rusumeMonitoring();
        waitUntilGone(cache, "b");
    }

    @Test
    public void adaptiveCacheSweepsTheCacheItShares() throws InterruptedException {
        CacheImpl shared = new CacheImpl();
        // The AutomaticCache works on the CacheImpl it is given, so entries added to shared are
        // seen and swept through cache. Its pauses use the 50 ms minimum set in the static block.
        AutomaticCache cache = new AutomaticCache(shared);
        shared.addObject("a", new UsageCachedObject("a"));
        waitUntilGone(cache, "a");
        // The pause is derived from an average life of 0, so the next sweep follows soon.
        shared.addObject("b", new UsageCachedObject("b"));
        waitUntilGone(shared, "b");
    }

    @Test
    public void globalCacheKeepsEntriesForTheProcess() {
        // The used entry survives the sweep and the stale one is dropped. The final size of 0
        // assumes nothing else in the JVM has left entries in GlobalCache.
        UsageCachedObject used = new UsageCachedObject("value");
        used.addUse();
        GlobalCache.addObject("global", used);
        GlobalCache.addObject("stale", new UsageCachedObject("stale"));
        GlobalCache.clearCache();
        assertSame(used, GlobalCache.getObject("global"));
        assertNull(GlobalCache.getObject("stale"));
        GlobalCache.removeObject("global");
        assertEquals(0, GlobalCache.getCacheSize());
    }
}
