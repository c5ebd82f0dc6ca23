package com.huawei.datasight.ai.demo.data.token;

/**
 * What the token is for: one project.
 */
public class Scope {
  private Project project;

  public Scope(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
