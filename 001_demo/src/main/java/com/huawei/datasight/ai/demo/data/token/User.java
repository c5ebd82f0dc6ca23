package com.huawei.datasight.ai.demo.data.token;

/**
 * IAM user: name, password and the domain it belongs to.
 */
public class User {
  private String name;
  private String password;
  private Domain domain;

  public User(String name, String password, Domain domain) {
    this.name = name;
    this.password = password;
    this.domain = domain;
  }

  public String getName() {
    return name;
  }

  public String getPassword() {
    return password;
  }

  public Domain getDomain() {
    return domain;
  }
}
