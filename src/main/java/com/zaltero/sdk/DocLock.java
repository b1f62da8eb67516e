/*
 * One process-wide fair ReentrantLock that the tasks hold around document work; the holder class
 * creates it on the first getInstance call.
 */
package com.zaltero.sdk;

import java.util.concurrent.locks.ReentrantLock;

class DocLock {
    private ReentrantLock lock;

    public static DocLock getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    private DocLock() {
        lock = new ReentrantLock(true);
    }

    private static class InstanceHolder {
        private static final DocLock INSTANCE = new DocLock();
    }
}
