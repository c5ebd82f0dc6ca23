package com.huawei.datasight.ai.demo.data.uquery;

/**
 * Answer to a job submission, bound from JSON (is_success, job_id).
 */
public class SubmitQueryResponse {
  private String isSuccess;
  private String jobId;

  public String getIsSuccess() {
    return isSuccess;
  }

  public void setIsSuccess(String isSuccess) {
    this.isSuccess = isSuccess;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
}
