package com.huawei.datasight.ai.demo.data.token;

/**
 * IAM token request body: {"auth":...}. fastjson writes it through the getters.
 */
public class Token {
  private Auth auth;

  public Token(Auth auth) {
    this.auth = auth;
  }

  public Auth getAuth() {
    return auth;
  }
}
