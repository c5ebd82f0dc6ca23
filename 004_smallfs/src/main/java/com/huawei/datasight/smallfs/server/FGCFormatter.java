package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.tools.PathHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * "FGCService format": starts an empty namespace. The local index folder is emptied and gets the
 * format marker, the local edit logs go, and so do the HDFS working folders under
 * fgcservice.root.dir. The index backups in ${fgcservice.root.dir}/index are kept, so
 * "bootstrap" can still restore one.
 */
public final class FGCFormatter {

	private static final Log LOG = LogFactory.getLog(FGCFormatter.class);

	/** Marker file in the index folder; only a formatted folder holds it. */
	static final String FORMAT_MARKER = "VERSION";

	private FGCFormatter() {

	}

	static File indexFolder(ConfigUtil cu) {
		return new File(PathHelper.path(cu.getNameSpaceDir(), SmallFSConfigKeys.INDEX));
	}

	public static void formatIndexFolder(Configuration conf) throws IOException {
		// With init, the derived fgc.editlogs.dir and fgc.editlogs.local.dir are set on conf.
		ConfigUtil cu = new ConfigUtil(conf, true);

		File index = indexFolder(cu);
		FileUtils.deleteDirectory(index);
		if (!index.mkdirs()) {
			throw new IOException("Failed to create directory: " + index.getAbsolutePath());
		}
		FSHelper.setOwnerOnlyPermissions(index);
		FileUtils.deleteDirectory(new File(conf.get("fgc.editlogs.local.dir")));

		FileSystem fs = FileSystem.get(conf);
		Path root = new Path(cu.getSFSRootDir());
		Path[] folders = new Path[] { new Path(conf.get("fgc.editlogs.dir")),
				new Path(root, SmallFSConfigKeys.MERGE), new Path(root, SmallFSConfigKeys.DELETE),
				new Path(root, SmallFSConfigKeys.DELETE_LOG) };
		for (Path folder : folders) {
			if (fs.exists(folder) && !fs.delete(folder, true)) {
				throw new IOException("Failed to delete directory: " + folder);
			}
		}

		// Written last, so a format that fails half way leaves the folder unformatted.
		FileUtils.writeStringToFile(new File(index, FORMAT_MARKER),
				"formatTime=" + System.currentTimeMillis() + "\n",
				StandardCharsets.UTF_8);
		LOG.info("Formatted index folder " + index.getAbsolutePath());
	}
}
