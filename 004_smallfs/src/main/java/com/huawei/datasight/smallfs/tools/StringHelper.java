package com.huawei.datasight.smallfs.tools;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversion of LevelDB keys and ZooKeeper node data. A null input gives null.
 */
public final class StringHelper {
  private StringHelper() {}

  public static byte[] toBytes(String s) {
    return null == s ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  public static String toString(byte[] b) {
    return null == b ? null : new String(b, StandardCharsets.UTF_8);
  }
}
