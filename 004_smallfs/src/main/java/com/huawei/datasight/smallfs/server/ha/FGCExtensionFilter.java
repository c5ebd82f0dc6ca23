/*
 * Exposes one extension string, through getFilterExtension, for filtering.
 */
package com.huawei.datasight.smallfs.server.ha;

public interface FGCExtensionFilter {
  String getFilterExtension();
}
