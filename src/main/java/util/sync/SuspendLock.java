/*
 * Declares an owner-aware lock with a non-blocking tryLock, unlock, a lock-state query and
 * selectLock, which takes a Kotlin Continuation. LockDefaults supplies static forms of tryLock and
 * unlock that apply a default owner.
 */
package util.sync;

import kotlin.coroutines.Continuation;

public interface SuspendLock {

    boolean isLocked();

    Object selectLock(Object owner, Continuation continuation);

    abstract class LockDefaults {
        // bit 0 of mask set means the owner argument was omitted and defaults to null
        public static boolean tryLockWithDefaults(SuspendLock $super, Object owner, int mask, Object handler) {
            // A non-null handler is rejected outright; otherwise the call is forwarded to the
            // lock's own tryLock.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                return $super.tryLock(owner);
            }
        }

        public static void unlockWithDefaults(SuspendLock $super, Object owner, int mask, Object handler) {
            // Follows the same rule as tryLockWithDefaults: the handler must be null, and mask bit
            // 0 makes the owner null.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                $super.unlock(owner);
            }
        }
    }

    boolean tryLock(Object owner);

    void unlock(Object owner);
}
