package com.huawei.datasight.ai.demo.data.token;

/**
 * IAM domain (account) of the user, by name.
 */
public class Domain {
  private String name;

  public Domain(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
