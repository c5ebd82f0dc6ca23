package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.DiskChecker;
import org.apache.hadoop.util.DiskChecker.DiskErrorException;

/**
 * Checks that the local index and edit log folders can be used (readable, writable; the edit log
 * folder is created when missing, a lost index folder is a failure). On failure the service is
 * shut down. run() never throws, so the fixed-delay schedule keeps going.
 */
public class FGCDiskChecker implements Runnable {

	private static final Log LOG = LogFactory.getLog(FGCDiskChecker.class);

	private final File[] dirs;

	private final long interval;

	public FGCDiskChecker(Configuration conf) throws IOException {
		// With init, fgc.editlogs.local.dir gets its default under the namespace dir.
		ConfigUtil cu = new ConfigUtil(conf, true);
		dirs = new File[] { FGCFormatter.indexFolder(cu),
				new File(conf.get("fgc.editlogs.local.dir")) };
		interval = conf.getLong("fgc.disk.checker.interval",
				SmallFSConfigKeys.FGC_DISKCHECKER_INTERVAL_DEFAULT);
	}

	public long getInterval() {
		return interval;
	}

	@Override
	public void run() {
		try {
			if (!dirs[0].isDirectory()) {
				throw new DiskErrorException("Index folder is gone: " + dirs[0]);
			}
			for (File dir : dirs) {
				DiskChecker.checkDir(dir);
			}
		} catch (Throwable e) {
			LOG.error("Disk check failed, shutting the service down", e);
			FGCServiceCollection.shutdown(true);
		}
	}
}
