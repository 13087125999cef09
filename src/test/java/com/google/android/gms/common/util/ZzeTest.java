/*
 * Checks the map and set factories zze.zza and zze.zzb. A repeated key keeps its last value,
 * duplicates collapse, and every result refuses changes.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ZzeTest {
    @Test
    public void mapsKeepTheLastValueOfARepeatedKeyAndRefuseChanges() {
        Map<String, Integer> three = zze.zza("a", 1, "b", 2, "a", 3);
        assertEquals(2, three.size());
        assertEquals(Integer.valueOf(3), three.get("a"));
        Map<String, Integer> six = zze.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6);
        assertEquals(6, six.size());
        assertEquals(Integer.valueOf(6), six.get("f"));
        assertThrows(UnsupportedOperationException.class, () -> six.put("g", 7));
    }

    @Test
    public void setsCollapseDuplicatesAndRefuseChangesAtEveryCount() {
        assertEquals(2, zze.zza("x", "y", "x").size());
        // The count runs 0, 1, 2, 3, 4, 5, 6 and then jumps by 294 to 300, so small sizes and one
        // large size are covered.
        for (int count = 0; count <= 300; count += count < 6 ? 1 : 294) {
            String[] elements = new String[count];
            for (int i = 0; i < count; i++) {
                // The last element repeats the first. For example, with count 5, i % 4 gives e0,
                // e1, e2, e3, e0, so four elements are distinct.
                elements[i] = "e" + (i % Math.max(1, count - 1));
            }
            Set<String> set = zze.zzb(elements);
            // The expected size is count - 1 for counts of 2 and up, and count itself for 0 and 1.
            // For example, 300 gives 299, 1 gives 1 and 0 gives 0.
            assertEquals(Math.min(count, Math.max(1, count - 1)), set.size());
            assertThrows(UnsupportedOperationException.class, () -> set.add("new"));
        }
    }
}
