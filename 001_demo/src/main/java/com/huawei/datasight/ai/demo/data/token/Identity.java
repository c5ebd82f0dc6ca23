package com.huawei.datasight.ai.demo.data.token;

import java.util.List;

/**
 * How the user proves who it is: the methods (here "password") and the password part.
 */
public class Identity {
  private Password password;
  private List<String> methods;

  public Identity(Password password, List<String> methods) {
    this.password = password;
    this.methods = methods;
  }

  public Password getPassword() {
    return password;
  }

  public List<String> getMethods() {
    return methods;
  }
}
