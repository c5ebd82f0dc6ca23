/*
 * A purge step that the edit log reader queues for a fully read log file. process deletes that
 * file non-recursively and returns the file system's result.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class DeletePurgeFile implements PurgeEditFile {

	Path deleteFile;

	public DeletePurgeFile(Path deleteFile) {
		this.deleteFile = deleteFile;
	}

	@Override
	public boolean process(DistributedFileSystem hdfs) throws IOException {
		return hdfs.delete(deleteFile, false);
	}

}
