/*
 * Unit tests of the small file system's metadata types: a FileIndexMeta encode and decode round
 * trip, the flags FileMetaStatus reports for each constructor, and DualHashMap, which maps each
 * key to one value and each value back to its keys.
 */
package com.huawei.datasight.smallfs.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MetaTest {

  @Test
  public void fileIndexMetaEncodeDecodeRoundTrip() throws Exception {
    // Offset 1L << 33 = 8589934592 is beyond int range, so the round trip shows it is kept as a
    // full long.
    FileIndexMeta meta = new FileIndexMeta("/d/.sfs/big.1", 4096L, 1L << 33);
    FileIndexMeta back = (FileIndexMeta) new FileIndexMeta().decode(meta.encode());
    assertEquals("/d/.sfs/big.1", back.getFilePath());
    assertEquals(4096L, back.getLength());
    assertEquals(1L << 33, back.getOffset());
    // Equal toString output shows every printed field survived decoding.
    assertEquals(meta.toString(), back.toString());
  }

  @Test
  public void fileMetaStatusKinds() throws Exception {
    FileIndexMeta meta = new FileIndexMeta("/d/.sfs/big.1", 3, 0);
    FileMetaStatus mergedFile = new FileMetaStatus(true, false, meta);
    assertTrue(mergedFile.isMergedFile());
    assertFalse(mergedFile.isMergedDir());
    // Only (true, true) reports a merged dir; adding a third true turns that off.
    assertTrue(new FileMetaStatus(true, true).isMergedDir());
    assertFalse(new FileMetaStatus(true, true, true).isMergedDir());
    // The four-argument form with a third true is not a merged file, unlike the three-argument
    // form above.
    assertFalse(new FileMetaStatus(true, false, true, meta).isMergedFile());
    assertFalse(new FileMetaStatus(false, false).isMergedFile());
  }

  @Test
  public void dualHashMapKeepsBothDirectionsConsistent() {
    DualHashMap map = new DualHashMap();
    assertTrue(map.isEmpty());
    map.put("/d/a", "big.1");
    map.put("/d/b", "big.1");
    map.put("/d/c", "big.2");
    // A value's keys come back in the order they were put.
    assertEquals(Arrays.asList("/d/a", "/d/b"), map.getKeys("big.1"));
    assertEquals("big.2", map.getValue("/d/c"));

    assertTrue(map.removeKey("/d/c"));
    // Removing a value's last key drops the value too, so getKeys gives null, not an empty list.
    assertNull(map.getKeys("big.2"));
    assertFalse(map.removeKey("/d/c"));

    // removeValue removes every key of the value; afterwards lookups, even with null, give null
    // and the map is empty.
    assertTrue(map.removeValue("big.1"));
    assertNull(map.getValue("/d/a"));
    assertNull(map.getValue(null));
    assertTrue(map.isEmpty());

    // a key put again moves to its new value and is listed once
    map.put("/d/a", "big.1");
    // Putting a key under a new value moves it; a repeated put does not list it twice.
    map.put("/d/a", "big.2");
    map.put("/d/a", "big.2");
    assertNull(map.getKeys("big.1"));
    assertEquals(Arrays.asList("/d/a"), map.getKeys("big.2"));
    assertTrue(map.removeKey("/d/a"));
    assertTrue(map.isEmpty());
  }
}
