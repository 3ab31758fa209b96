/*
 * Wraps a single-permit semaphore as a lock that one holder takes with acquire and gives back with
 * release. Other threads can test it with isLocked, or block with awaitUnlocked until it is free
 * without keeping it.
 */
package com.pelretix.vectordraw.util;

import java.util.concurrent.Semaphore;

public class ReadWriteLatch {

    private Semaphore permit = null;

    public ReadWriteLatch() {
        permit = new Semaphore(1);
    }

    public void acquire() {
        permit.acquireUninterruptibly();
    }

    public boolean isLocked() {
        // Probes by briefly taking and returning the permit, so the answer may already be stale
        // when it is returned.
        if (permit.tryAcquire()) {
            permit.release();
            return false;
        }
        return true;
    }

    public void release() {
        permit.release();
    }

    public void awaitUnlocked() {
        // Waits for the permit and releases it at once, so the caller passes through without
        // holding the lock.
        permit.acquireUninterruptibly();
        permit.release();
    }

}
