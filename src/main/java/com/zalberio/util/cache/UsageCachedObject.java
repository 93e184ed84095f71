/*
 * Cache entry that stays live only while callers hold uses through addUse; once the count is zero
 * or below, isStale returns true.
 */
package com.zalberio.util.cache;

public class UsageCachedObject extends AbstractCachedObject {

    private int uses = 0;

    public UsageCachedObject(Object obj, ObjectDestroyer destroyer) {
        super(obj, destroyer);
    }

    public UsageCachedObject(Object obj) {
        super(obj);
    }

    public void addUse() {
        this.uses++;
    }

    public void removeUse() {
        this.uses--;
    }

    public int getNumberOfUses() {
        return this.uses;
    }

    /* (non-Javadoc)
     * @see com.zalberio.util.cache.CachedObject#isStale()
     */
    public boolean isStale() {
        // A new entry starts at 0, so it is stale until addUse runs.
        if (this.uses <= 0) {
            return true;
        }

        return false;
    }
}
