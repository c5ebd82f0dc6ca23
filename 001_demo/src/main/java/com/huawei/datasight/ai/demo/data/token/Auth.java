package com.huawei.datasight.ai.demo.data.token;

/**
 * The "auth" part of the IAM token request: who (identity) and for what (scope).
 */
public class Auth {
  private Identity identity;
  private Scope scope;

  public Auth(Identity identity, Scope scope) {
    this.identity = identity;
    this.scope = scope;
  }

  public Identity getIdentity() {
    return identity;
  }

  public Scope getScope() {
    return scope;
  }
}
