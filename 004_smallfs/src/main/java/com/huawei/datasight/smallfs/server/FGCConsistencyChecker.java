package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Tells whether the local index folder has been formatted, and while running watches that it
 * stays so: a server whose index folder loses its format marker is shut down.
 */
public class FGCConsistencyChecker implements Runnable {

	private static final Log LOG = LogFactory.getLog(FGCConsistencyChecker.class);

	private static final long CHECK_INTERVAL = 10000L;

	private final File marker;

	public FGCConsistencyChecker(Configuration conf) throws IOException {
		marker = new File(FGCFormatter.indexFolder(new ConfigUtil(conf)),
				FGCFormatter.FORMAT_MARKER);
	}

	public boolean isFormattedIndexFolder() {
		return marker.isFile();
	}

	@Override
	public void run() {
		try {
			while (isFormattedIndexFolder()) {
				Thread.sleep(CHECK_INTERVAL);
			}
		} catch (InterruptedException e) {
			// The service pool is being shut down.
			return;
		}
		LOG.error("Index folder is no longer formatted, missing " + marker);
		FGCServiceCollection.shutdown(true);
	}
}
