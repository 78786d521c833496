/*
 * Stand-in for BIDirectionalMap of the com.zoho.wms WCP library, which can't be had: a map that also
 * finds the key of a value.
 */
package com.zoho.wms.wcp.common.util;

import java.util.Hashtable;

public class BIDirectionalMap<K, V> extends Hashtable<K, V> {

    private final Hashtable<V, K> reverse = new Hashtable<>();

    @Override
    public synchronized V put(K key, V value) {
        V old = super.put(key, value);
        if (old != null) {
            reverse.remove(old);
        }
        reverse.put(value, key);
        return old;
    }

    @Override
    public synchronized V remove(Object key) {
        V old = super.remove(key);
        if (old != null) {
            reverse.remove(old);
        }
        return old;
    }

    public synchronized K getKey(V value) {
        return reverse.get(value);
    }
}
