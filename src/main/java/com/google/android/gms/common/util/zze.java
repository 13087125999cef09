/*
 * Builds small read-only maps and sets from fixed argument lists. Each builder asks zzh or zzg for
 * a backing collection sized to the argument count, fills it in argument order, and returns it
 * wrapped in an unmodifiable view. The helpers choose a compact array-backed collection for up to
 * 256 entries and a hash-based one above that. The varargs set builder returns the shared empty or
 * singleton set for zero or one element and delegates three elements to the fixed-arity overload.
 */
package com.google.android.gms.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

public final class zze {
    /**
     * Keys go in with put, so a repeated key keeps its last value: zza("a",1,"a",2,"b",3) yields
     * {a=2, b=3}, a map of two entries rather than three.
     */
    public static <K, V> Map<K, V> zza(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = zzh(3, false);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return Collections.unmodifiableMap(map);
    }
    
    public static <K, V> Map<K, V> zza(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6,
            V v6) {
        Map<K, V> map = zzh(6, false);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        return Collections.unmodifiableMap(map);
    }
    
    public static <T> Set<T> zza(T o1, T o2, T o3) {
        Set<T> set = zzg(3, false);
        set.add(o1);
        set.add(o2);
        set.add(o3);
        return Collections.unmodifiableSet(set);
    }
    
    /**
     * Repeated elements collapse, so zzb(x, x) returns a one-element set. A null array throws
     * NullPointerException when its length is read.
     */
    public static <T> Set<T> zzb(T... oArr) {
        switch (oArr.length) {
            case 0:
                // The empty and singleton results are immutable JDK sets, not the compact
                // implementation.
                return Collections.emptySet();
            case 1:
                return Collections.singleton(oArr[0]);
            case 2: {
                Set<T> set = zzg(2, false);
                set.add(oArr[0]);
                set.add(oArr[1]);
                return Collections.unmodifiableSet(set);
            }
            case 3:
                return zza(oArr[0], oArr[1], oArr[2]);
            case 4: {
                Set<T> set = zzg(4, false);
                set.add(oArr[0]);
                set.add(oArr[1]);
                set.add(oArr[2]);
                set.add(oArr[3]);
                return Collections.unmodifiableSet(set);
            }
            // Sizes 5 to 256 still get an ArraySet, and only arrays longer than 256 get a HashSet.
            default:
                Set<T> compactSet = zzg(oArr.length, false);
                Collections.addAll(compactSet, oArr);
                return Collections.unmodifiableSet(compactSet);
        }
    }
    
    /**
     * Capacity is compared inclusively: 256 gives the compact collection, 257 gives the hash-based
     * one.
     */
    private static final int COMPACT_COLLECTION_MAX_CAPACITY = 256;
    
    // Small sets use the compact implementation, larger ones a HashSet with load factor 1.0
    private static <T> Set<T> zzg(int capacity, boolean flag) {
        if (capacity <= COMPACT_COLLECTION_MAX_CAPACITY) {
            return new ArraySet<>(capacity);
        } else {
            // HashSet rounds the capacity up to a power of two, so a request for 300 gets a
            // 512-slot table, and with load factor 1.0 it does not resize until more than 512
            // elements are added.
            return new HashSet<>(capacity, 1.0f);
        }
    }
    
    // Small maps use the compact implementation, larger ones a HashMap with load factor 1.0
    private static <K, V> Map<K, V> zzh(int capacity, boolean flag) {
        if (capacity <= COMPACT_COLLECTION_MAX_CAPACITY) {
            return new ArrayMap<>(capacity);
        } else {
            return new HashMap<>(capacity, 1.0f);
        }
    }
}
