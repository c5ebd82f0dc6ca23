package com.huawei.datasight.ai.demo.data.token;

/**
 * The "password" identity method: the user with its password.
 */
public class Password {
  private User user;

  public Password(User user) {
    this.user = user;
  }

  public User getUser() {
    return user;
  }
}
