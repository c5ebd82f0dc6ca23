package com.huawei.datasight.smallfs.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A HashMap which has the ability to store the relationship between keys into a
 * new map, making it possible to get all keys bind to a single value.
 */
public class DualHashMap {
  /**
   * kv maps each key to one value, and vk lists the keys for each value. Both maps must be changed
   * together.
   */
  private Map<String, String> kv;
  private Map<String, List<String>> vk;

  public DualHashMap() {
    kv = new HashMap<String, String>();
    vk = new HashMap<String, List<String>>();
  }

  public boolean isEmpty() {
    // Both maps must be empty at the same time; a mismatch means they have drifted apart.
    if (kv.isEmpty() != vk.isEmpty()) {
      throw new RuntimeException(
          "Data is not consistent between Key-Value map and Value-Keys map.");
    }
    return kv.isEmpty();
  }

  public String getValue(String key) {
    if (key == null) {
      return null;
    }
    return kv.get(key);
  }

  /**
   * Returns the stored list itself, not a copy. Returns null when the value is null or unknown.
   */
  public List<String> getKeys(String value) {
    if (value == null) {
      return null;
    }
    return vk.get(value);
  }

  public void put(String key, String value) {
    // unbind the key from the value it had, so it stays in one value's key list only
    removeKey(key);
    kv.put(key, value);
    if (vk.get(value) == null) {
      vk.put(value, new ArrayList<String>());
    }
    vk.get(value).add(key);
  }

  public boolean removeKey(String key) {
    String value = kv.remove(key);
    if (value == null) {
      return false;
    }
    List<String> keys = vk.get(value);
    // List.remove(Object) drops only the first occurrence of the key.
    keys.remove(key);
    // keep both maps consistent once a value has no keys left
    if (keys.isEmpty()) {
      vk.remove(value);
    }
    return true;
  }

  /**
   * Drops the value and every key bound to it. Returns false when the value has no keys.
   */
  public boolean removeValue(String value) {
    List<String> keys = vk.get(value);
    if (keys == null) {
      return false;
    }
    vk.remove(value);
    for (String key : keys) {
      kv.remove(key);
    }
    return true;
  }

  public void clear() {
    kv.clear();
    vk.clear();
  }

  /**
   * Iterates the live key-to-value entries; removing through this iterator leaves vk out of step.
   */
  public Iterator<Map.Entry<String, String>> getKVItrerator() {
    return kv.entrySet().iterator();
  }
}
