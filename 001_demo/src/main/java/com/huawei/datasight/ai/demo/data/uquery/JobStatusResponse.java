package com.huawei.datasight.ai.demo.data.uquery;

/**
 * Status of a submitted job, bound from JSON (status, result_count).
 */
public class JobStatusResponse {
  private String status;
  private int resultCount;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public int getResultCount() {
    return resultCount;
  }

  public void setResultCount(int resultCount) {
    this.resultCount = resultCount;
  }
}
