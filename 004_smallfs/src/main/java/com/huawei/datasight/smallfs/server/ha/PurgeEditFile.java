/*
 * One edit-file purge action run against HDFS, reporting success as a boolean.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.io.IOException;

import org.apache.hadoop.hdfs.DistributedFileSystem;

public interface PurgeEditFile {
  
  public boolean process(DistributedFileSystem hdfs) throws IOException;

}
