/*
 * Caches values per key and produces each one through the subclass's load only when needed. add
 * registers a key and queues it for a background worker thread that resolves the pending keys one
 * by one. get creates the entry if it is missing and resolves it on the calling thread. Each
 * entry's resolve is synchronized, so the worker and a caller asking for the same key do not both
 * load it. A null result from load is not cached and is loaded again on the next request.
 */
package com.pelretix.vectordraw.util;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.StartupThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * A Cache implementation which lazy loads objects backed by a Map.
 * 
 * 
 * @param <K>
 * @param <V>
 */
public abstract class ObjectCache<K, V> implements LockedCollection<K, V> {

    /**
     * Non-null while a drain thread runs; it is read and written only under the pendingKeys lock.
     */
    private StartupThread worker = null;
    private final Queue<K> pendingKeys = new LinkedList<K>();
    private final Map<K, LazyValue> wrappers = new HashMap<K, LazyValue>();

    // queues the key and starts a background thread that loads pending values
    private void enqueue(K key) {
        synchronized (pendingKeys) {
            pendingKeys.add(key);
            // A new thread starts only when none is running; a running worker picks up keys added
            // while it drains.
            if (worker == null) {
                worker = new StartupThread(new Runnable() {
                    @Override
                    public void run() {
                        K key;
                        synchronized (pendingKeys) {
                            key = pendingKeys.poll();
                        }
                        while (key != null) {
                            LazyValue wrapper;

                            synchronized (wrappers) {
                                wrapper = wrappers.get(key);
                            }
                            // A key removed after being queued has no wrapper left, so it is
                            // logged and skipped.
                            if (wrapper == null) {
                                App.log("CacheBackgroundStatic",
                                        "null wrapper");
                            } else {
                                wrapper.resolve(key);
                            }
                            synchronized (pendingKeys) {
                                key = pendingKeys.poll();
                            }
                        }
                        // Clearing worker under the queue lock lets the next enqueue start a fresh
                        // thread.
                        synchronized (pendingKeys) {
                            worker = null;
                        }
                    }

                });
                worker.start();
            }

        }
    }

    public ArrayList<K> keys() {
        synchronized (wrappers) {
            return new ArrayList<K>(wrappers.keySet());
        }
    }

    public boolean add(K content) {
        synchronized (wrappers) {
            // A key that is already present is neither replaced nor queued again, and the method
            // returns false.
            if (wrappers.get(content) == null) {
                wrappers.put(content, new LazyValue());
                enqueue(content);
                return true;
            }
            return false;
        }
    }

    public Object backingMap() {
        return wrappers;
    }

    public V get(K key) {
        synchronized (wrappers) {
            LazyValue value = wrappers.get(key);
            if (value == null) {
                value = new LazyValue();
                wrappers.put(key, value);
            }
            // The wrappers lock is held while load runs, so add, get, remove and keys from other
            // threads wait for the load to finish.
            return (V) value.resolve(key);
        }
    }

    public Iterator<K> iterator() {
        return wrappers.keySet().iterator();

    }

    public boolean remove(K key) {
        synchronized (wrappers) {
            // Removing a wrapper discards its cached value; a later get loads the value again.
            return wrappers.remove(key) != null;
        }
    }

    private class LazyValue {
        Object value = null;

        public synchronized Object resolve(Object key) {
            if (value == null) {
                value = load((K) key);
            }
            return value;
        }
    }
}
