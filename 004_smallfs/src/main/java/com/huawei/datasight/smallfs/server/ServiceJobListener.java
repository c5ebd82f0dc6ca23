/*
 * Callbacks that report a job's submission, with its session detail, and its finish by job ID.
 */
package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.server.ha.FGCSessionDetail;

public interface ServiceJobListener {
	void jobSubmitted(FGCSessionDetail fgcSessionDetail);

	void jobFinished(String fgcJobID);
}
