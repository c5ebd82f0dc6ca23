package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.server.ha.FGCJobEventListener;

/**
 * Holds the listener told of scheduler and YARN job events, so the controller can record the
 * running jobs.
 */
public abstract class FGCJobExecutor {

    private FGCJobEventListener jobEventListener;

    public FGCJobEventListener getJobEventListener() {
        return jobEventListener;
    }

    public void setJobEventListener(FGCJobEventListener jobEventListener) {
        this.jobEventListener = jobEventListener;
    }
}
