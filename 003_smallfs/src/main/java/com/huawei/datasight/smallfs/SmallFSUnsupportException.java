/*
 * Unsupported-operation error for SmallFS; as an IOException it passes through methods declaring
 * only IOException.
 */
package com.huawei.datasight.smallfs;

import java.io.IOException;

public class SmallFSUnsupportException extends IOException {
  private static final long serialVersionUID = -6125063135362327568L;

  public SmallFSUnsupportException(String message) {
    super(message);
  }
}
