/*
 * Holds one process-wide checkpointer. The first getInstance call builds an FGCCheckpointImpl, and
 * later calls return that same object and ignore the configuration and namespace they pass.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.server.FGCNameSpace;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public final class FGCCheckpointService {

	private static FGCCheckpoint fgcCheckpoint;

	private FGCCheckpointService(){
		
	}
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static FGCCheckpoint getInstance(Configuration conf,
			FGCNameSpace nameSpace) throws IOException {
		if (null == fgcCheckpoint) {
			fgcCheckpoint = new FGCCheckpointImpl(conf, nameSpace);
		}

		return fgcCheckpoint;
	}

	@VisibleForTesting
	public static void resetInstance() {
		fgcCheckpoint = null;
	}

}
