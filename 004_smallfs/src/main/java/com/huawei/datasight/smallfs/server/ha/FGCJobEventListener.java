/*
 * Callbacks for scheduler and YARN job submission and completion, keyed by job id.
 */
package com.huawei.datasight.smallfs.server.ha;

public interface FGCJobEventListener {
  void fgcSchedulerJobIDSubmitted(String jobId);

  void fgcSchedulerJobIDFinsihed(String jobId);

  void fgcYarnJobIDFinished(String JobId, String yarnJobId);

  void fgcYarnJobIDSubmitted(String jobId, FGCSessionDetail fgcSessionDetail);
}
