/*
 * Holds the id of the project a Scope aims the token at.
 */
package com.huawei.datasight.ai.demo.data.token;

/**
 * IAM project, by id.
 */
public class Project {
  private String id;

  public Project(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
