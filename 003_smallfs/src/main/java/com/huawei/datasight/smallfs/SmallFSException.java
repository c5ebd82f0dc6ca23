/*
 * Checked exception for SmallFS errors, wrapping another exception or carrying a message.
 */
package com.huawei.datasight.smallfs;

public class SmallFSException extends Exception{
  private static final long serialVersionUID = -6125063135362327568L;

  public SmallFSException(Exception e){
    super(e);
  }
  public SmallFSException(String message) {
    super(message);
  }
}
