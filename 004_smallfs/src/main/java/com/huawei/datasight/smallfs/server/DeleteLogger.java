/*
 * Keeps a durable log of delete records on the distributed file system through one process-wide
 * instance. Records are appended to deletelog/delete.log under the SFS root. closeWrite closes
 * that file and renames it to a timestamped ".his" history file. createReader replays every
 * history file in sorted order, and clearHis removes them. The constructor rotates any delete.log
 * left from an earlier run, so readers see it and new writes start a fresh file.
 */
package com.huawei.datasight.smallfs.server;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;

final class DeleteLogger {
  private static final Log LOG = LogFactory.getLog(DeleteLogger.class);
  /**
   * Shared singleton, set by the first instance() call and cleared only by reset().
   */
  private static DeleteLogger logger;
  public static final String FILE_NAME = "delete.log";
  static final String HIS = ".his";

  private FSDataOutputStream out;
  private Path logFile;
  private DistributedFileSystem fs;

  private DeleteLogger(Configuration conf, DistributedFileSystem fs)
      throws IOException {
    ConfigUtil cu = new ConfigUtil(conf);
    Path parent = new Path(cu.getSFSRootDir(), "deletelog");

    // Creates the directory with secure permissions when it is absent; a failed mkdirs aborts
    // construction.
    if (!fs.exists(parent) && !fs.mkdirs(parent, FSHelper.secureDirPermission())) {
      throw new IOException("Failed to create directory: " + parent.toString());
    }

    this.fs = fs;
    this.logFile = new Path(parent, FILE_NAME);

    // A fresh object has no open stream, so an existing delete.log is only renamed to history.
    closeWrite();
  }

  /**
   * Only the first call's conf and fs are used; later calls return the same object whatever they
   * pass.
   */
  static synchronized DeleteLogger instance(Configuration conf,
      DistributedFileSystem fs) throws IOException {
    if (logger == null) {
      logger = new DeleteLogger(conf, fs);
    }

    return logger;
  }

  synchronized void log(String s) throws IOException {
    // Opens the log lazily on the first record after a rotation; fs.create overwrites any file at
    // that path, and permissions are tightened right after.
    if (this.out == null) {
      this.out = fs.create(logFile);
      fs.setPermission(logFile, FSHelper.secureFilePermission());
    }
    Text.writeString(this.out, s);
    // Syncs after every record so a logged delete survives a crash before rotation.
    this.out.hsync();
  }

  /**
   * Returns null, not an empty iterator, when there are no history files.
   */
  synchronized Iterator<String> createReader() throws IOException {
    FileStatus[] hisFiles = this.fs
        .listStatus(this.logFile.getParent(), new PathFilter() {
          @Override
          public boolean accept(Path path) {
            return path.getName().endsWith(HIS);
          }
        });

    if (hisFiles == null || hisFiles.length == 0) {
      return null;
    }

    // FileStatus sorts by path. Names differ only in their millisecond stamp, so stamps of equal
    // length sort oldest first, e.g. delete.log.100.his before delete.log.200.his.
    Arrays.sort(hisFiles);

    return new Iterator<String>() {
      private int index = 0;
      private FSDataInputStream in = fs.open(hisFiles[index].getPath());
      private String nextRecord;

      @Override
      public boolean hasNext() {
        // A record read by an earlier hasNext waits for next().
        if (nextRecord != null) {
          return true;
        }
        try {
          // Reading past the last record throws, and the catch below treats that as the end of the
          // file.
          nextRecord = Text.readString(in);
          return (nextRecord != null);
        } catch (IOException e) {
          // end of the current history file: continue with the next one
          IOUtils.cleanup(LOG, in);
          index++;
          if (index >= hisFiles.length) {
            return false;
          } else {
            try {
              in = fs.open(hisFiles[index].getPath());
            } catch (IOException e1) {
              LOG.error(e1);
            }
            // Recurses to read the first record of the next file; an empty history file is passed
            // over the same way.
            return hasNext();
          }
        }
      }

      @Override
      public String next() {
        // Hands over the record buffered by hasNext; callers must call hasNext before each next,
        // or they get null.
        String next = nextRecord;
        nextRecord = null;
        return next;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("remove");
      }
    };
  }

  /**
   * Deletes every history file, logging but not throwing when one cannot be deleted.
   */
  synchronized void clearHis() throws FileNotFoundException, IOException {
    FileStatus[] hisFiles = this.fs
        .listStatus(this.logFile.getParent(), new PathFilter() {
          @Override
          public boolean accept(Path path) {
            return path.getName().endsWith(HIS);
          }
        });

    if (hisFiles == null || hisFiles.length == 0) {
      return;
    }

    for (FileStatus f : hisFiles) {
      if (!this.fs.delete(f.getPath(), false)) {
        LOG.error("Failed to delete file: " + f.getPath().toString());
      }
    }
  }

  synchronized void closeWrite() throws IOException {
    // Does nothing when no log file exists, e.g. when no record was written since the last
    // rotation.
    if (fs.exists(this.logFile)) {
      if (out != null) {
        this.out.hsync();
        this.out.close();
        this.out = null;
      }

      // The target is delete.log.<current millis>.his beside the log. A failed rename throws,
      // leaving delete.log in place with its stream already closed.
      if (!this.fs.rename(this.logFile, new Path(this.logFile.toUri()
          .getPath() + "." + System.currentTimeMillis() + HIS))) {
        throw new IOException("Failed to rename delete log file: "
            + this.logFile.toString());
      }
    }

  }

  @VisibleForTesting
  synchronized Path getLogFile() {
    return logFile;
  }

  @VisibleForTesting
  public synchronized void reset() throws IOException {
    IOUtils.closeStream(this.out);
    logger = null;
  }
}
