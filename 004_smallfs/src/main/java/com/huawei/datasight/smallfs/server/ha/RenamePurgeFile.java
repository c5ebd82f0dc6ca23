/*
 * Purges an edit file by renaming it from src to dest. process returns the HDFS rename result,
 * false when the rename did not happen.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class RenamePurgeFile implements PurgeEditFile {
  Path src;
  Path dest;

  public RenamePurgeFile(Path src, Path dest) {
    this.src = src;
    this.dest = dest;
  }

  @Override
  public boolean process(DistributedFileSystem hdfs) throws IOException {
    return hdfs.rename(src, dest);
  }

}
