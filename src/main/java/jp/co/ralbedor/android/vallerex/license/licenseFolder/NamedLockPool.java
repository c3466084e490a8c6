/*
 * Serializes work per name: callers using the same name run one at a time, while different names
 * proceed in parallel. Each name maps to an entry holding a ReentrantLock and a count of threads
 * using it. Entries are created on first use and removed when the count reaches zero, so the map
 * holds only names in use. The pool's monitor guards map and count changes, not the locked work.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

/**
 * 名前付きロック
 */
class NamedLockPool {
    private static class LockEntry {
        ReentrantLock lock = new ReentrantLock();
        /**
         * Counts threads that took this entry, whether waiting or holding the lock; removal waits
         * for zero so every waiter shares the same lock object.
         */
        int holders = 0;
    }

    private final Map locks = new HashMap();

    /**
     * ロック取得
     */
    private synchronized ReentrantLock acquireLock(String name) {
        LockEntry entry = (LockEntry)locks.get(name);
        if (entry == null) {
            entry = new LockEntry();
            locks.put(name, entry);
        }
        // The count rises under the pool monitor before lock() is called, so a concurrent release
        // cannot drop an entry another thread is about to wait on.
        entry.holders += 1;
        return entry.lock;
    }

    /**
     * ロック解除
     */
    private synchronized void releaseLock(String name) {
        LockEntry entry = (LockEntry)locks.get(name);
        if (entry == null) return;
        entry.holders -= 1;
        if (entry.holders > 0) return;
        locks.remove(name);
    }

    public interface LockedAction<T> {
        T execute(String objectId) throws LicenseException;
    }

    /**
     * ロック実行
     */
    public <T> T runLocked(String name, LockedAction<T> action) throws LicenseException {
        // Acquire lock
        final ReentrantLock lock = acquireLock(name);
        // Locking happens outside the pool monitor, so a thread waiting on one name does not block
        // acquires for other names.
        lock.lock();
        try {
            // Run action
            return action.execute(name);
        } finally {
            // Release lock
            lock.unlock();
            // Unlock comes first, then the count drops and the entry may be removed.
            releaseLock(name);
        }
    }

    /**
     * ロック実行（例外なし）
     */
    public <T> T runLockedSafely(String name, LockedAction<T> action) {
        try {
            return runLocked(name, action);
        } catch (LicenseException e) {
            // A LicenseException becomes null, which looks the same as an action that returned
            // null; unchecked exceptions still propagate.
            return null;
        }
    }
}
