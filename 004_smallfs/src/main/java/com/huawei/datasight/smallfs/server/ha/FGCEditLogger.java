/*
 * Records create and delete operations on small-file metadata as edit-log records and ships them
 * to HDFS. One process-wide logger owns one background thread. log queues a record, and the thread
 * appends queued records to local files, rolling to a new file on capacity or on an extension
 * change. sync waits for the queue to drain, closes the open file and moves every completed local
 * file into the directory named by fgc.editlogs.dir. logNowIntermediate skips the queue and writes
 * one record straight to HDFS, and finalizeIntermediateLog must later rename that file.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.meta.AbstractMeta;
import com.huawei.datasight.smallfs.tools.FGCDataOutputStream;
import com.huawei.datasight.smallfs.tools.FSHelper;
import com.huawei.datasight.smallfs.tools.PathHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ShutdownHookManager;

public final class FGCEditLogger {
  private Configuration conf;
  private FileSystem hdfs;
  private static FGCEditLogger fgcEditlogService;
  private static LoggerThread diskLoggerThread;
  private final static Log LOG = LogFactory.getLog(FGCEditLogger.class);
  private String fileName;

  private FGCEditLogger(Configuration conf, FileSystem hdfs)
      throws IOException {
    this.conf = conf;
    this.hdfs = hdfs;
  }

  /**
   * Lazily builds the single logger and starts its writer thread; after that, calls return the
   * same logger and ignore their conf and hdfs arguments. Synchronized so two first callers cannot
   * start two threads.
   */
  public static synchronized FGCEditLogger getInstance(Configuration conf,
      FileSystem hdfs) throws IOException {
    if (null == fgcEditlogService) {
      fgcEditlogService = new FGCEditLogger(conf, hdfs);
      initialize();
    }
    return fgcEditlogService;
  }

  private static void initialize() {
    diskLoggerThread = fgcEditlogService.new LoggerThread("Edit local logger");
    diskLoggerThread.start();
  }

  /**
   * Queues the record and returns before it is written, so callers need sync to get it onto HDFS.
   * Records rejected by shouldLog are dropped without error.
   */
  public void log(String smallFilePath, AbstractMeta valueStore,
      FGCOperation operation, String extension) throws FGCEditLogException {
    if (shouldLog(operation, extension)) {
      FGCEditLog editlog = new FGCEditLogImpl();
      editlog.markEditlog(smallFilePath, valueStore, operation, extension);
      diskLoggerThread.addEditLogs(editlog);
    }
  }

  /**
   * Writes one record synchronously to its own HDFS file named by the current time in milliseconds
   * plus the record's extension. The returned path must then be passed to finalizeIntermediateLog.
   */
  public Path logNowIntermediate(String smallFilePath, AbstractMeta valueStore,
      FGCOperation operation) throws FGCEditLogException, IOException {
    FGCEditLog editlog = new FGCEditLogImpl();
    editlog.markEditlog(smallFilePath, valueStore, operation, "i.active");
    Path path = null;
    String newFileName =
        System.currentTimeMillis() + "." + editlog.getExtension();
    try {
      String editLogRemodeDirec = conf.get("fgc.editlogs.dir");
      Path feditLogDir = new Path(editLogRemodeDirec);
      if (!hdfs.exists(feditLogDir)) {
        if (!hdfs.mkdirs(feditLogDir, FSHelper.secureDirPermission())) {
          LOG.error("error creating edit log dir at " + editLogRemodeDirec);
          throw new IOException(
              "error creating edit log dir at " + editLogRemodeDirec);
        }
      }
      // path is assigned before create so the catch below can remove a file that create or write
      // left behind.
      path = new Path(editLogRemodeDirec, newFileName);
      try (FSDataOutputStream out = hdfs.create(path)) {
        editlog.write(out);
      }
      return path;
    } catch (IOException e) {
      LOG.error("Unable to generate the editlog");
      // a partly written record must not be replayed
      if (path != null) {
        hdfs.delete(path, false);
      }
      throw e;
    }
  }

  /**
   * Appends "." and FSHelper.getActiveEditlogExt() to the name, so x.i.active becomes
   * x.i.active.<ext>. A false return from rename is turned into an IOException.
   */
  public void finalizeIntermediateLog(Path logPath) throws IOException {
    try {
      if (!hdfs.rename(logPath,
          logPath.suffix("." + FSHelper.getActiveEditlogExt()))) {
        throw new IOException("Failed to rename the editlog " + logPath);
      }
    } catch (IOException e) {
      LOG.error("Unable to finalize the editlog");
      throw e;
    }
  }

  /**
   * Skips null operations, and DELETE records whose extension ends in "active" when not in HA
   * mode; e.g. DELETE with "x.active" outside HA mode returns false, while CREATE is always
   * logged.
   */
  private boolean shouldLog(FGCOperation operation, String extension)
      throws FGCEditLogException {
    try {
      ConfigUtil cu = new ConfigUtil(conf);
      return null != operation && !(operation == FGCOperation.DELETE
          && extension.endsWith("active")
          && !cu.isHAMode());
    } catch (IOException e) {
      throw new FGCEditLogException("Error checking editlog condition", e);
    }
  }

  /**
   * Wraps the thread's checked failures in FGCEditLogException; a writer-thread failure surfaces
   * instead as the RuntimeException thrown by LoggerThread.sync.
   */
  public void sync() throws FGCEditLogException {
    try {
      diskLoggerThread.sync();
    } catch (IllegalArgumentException | IOException | InterruptedException e) {
      throw new FGCEditLogException("error sync the editlogs to disk", e);
    }
  }

  /**
   * True once the writer has taken every queued record, though the last file may still be open and
   * not yet synced.
   */
  public boolean isDone() {
    return diskLoggerThread.isDone();
  }

  /**
   * Clears only the static reference, so the next getInstance builds a new logger and starts
   * another writer thread.
   */
  @VisibleForTesting
  public static void resetInstance() {
    fgcEditlogService = null;
  }

  private class LoggerThread extends Thread {
    /**
     * The writer peeks, writes and only then polls, so an empty queue means every record is
     * already in a file.
     */
    private BlockingQueue<FGCEditLog> editLogs =
        new LinkedBlockingQueue<FGCEditLog>();
    private File editlogfile;
    private FGCDataOutputStream dos;
    /**
     * Closed local files awaiting upload; filled by closeCurrentFile and drained by sync, both
     * under lock.
     */
    private List<Path> completedFiles = new ArrayList<Path>();
    /**
     * Guards dos, editlogfile and completedFiles, which the writer loop and sync both touch.
     */
    private Object lock = new Object();
    private final static long SLEEP = 1000;
    private final static int PRIORITY = 100;
    /**
     * Set by run when writing fails so sync can stop waiting and rethrow it.
     */
    private Exception exception = null;

    public LoggerThread(String name) {
      super(name);
      ShutdownHookManager.get().addShutdownHook(new Runnable() {
        @Override
        public void run() {
          try {
            if (null != hdfs) {
              hdfs.close();
            }
          } catch (IOException e) {
            LOG.error("Error closing hdfs client", e);
          }
        }
      }, PRIORITY);
    }

    public boolean isDone() {
      return null == editLogs.peek();
    }

    /**
     * Waits, one SLEEP interval at a time, until no record is pending. It then closes the current
     * file under the lock and moves every completed file to HDFS.
     */
    public void sync() throws IllegalArgumentException, IOException,
        InterruptedException {
      while (!isDone()) {
        // After a failure the writer stops draining the queue, so without this check the loop
        // would wait forever.
        if (exception != null) {
          LOG.error("Ubanble to sync record size " + editLogs.size());
          LOG.error(
              "found error in writer thread" + completedFiles.size());
          throw new RuntimeException("Error in editlogger thread", exception);
        }
        Thread.sleep(SLEEP);
      }

      Path[] completedPaths = null;
      synchronized (lock) {
        LOG.info("Size at sync " + editLogs.size());
        closeCurrentFile();
        // Nulling dos makes the writer open a fresh file for its next record instead of writing to
        // the closed stream.
        dos = null;
        if (completedFiles.isEmpty()) {
          return;
        }
        // Paths are copied and cleared under the lock so the upload below runs without blocking
        // the writer, and each file is uploaded once.
        completedPaths = completedFiles.toArray(new Path[0]);
        LOG.info("completed files length " + completedFiles.size());
        completedFiles.clear();
      }
      String editLogRemodeDirec = conf.get("fgc.editlogs.dir");
      Path feditLogDir = new Path(editLogRemodeDirec);
      if (!hdfs.exists(feditLogDir)) {
        if (!hdfs.mkdirs(feditLogDir, FSHelper.secureDirPermission())) {
          LOG.error("error creating edit log dir at " + editLogRemodeDirec);
          throw new IOException(
              "error creating edit log dir at " + editLogRemodeDirec);
        }
      }
      // moveFromLocalFile removes the local copies once they are copied into the HDFS directory.
      hdfs.moveFromLocalFile(completedPaths, feditLogDir);
      FSHelper.chmod(hdfs, PathHelper.getDistPath(completedPaths, feditLogDir),
          FSHelper.secureFilePermission());
    }

    public void addEditLogs(FGCEditLog editlog) {
      editLogs.add(editlog);
    }

    @Override
    public void run() {
      // Capacity is records per local file; a non-numeric or non-positive setting falls back to
      // FGC_EDITLOGS_CAPACITY_DEFAULT.
      int capacity = 0;
      try {
        capacity = conf.getInt("fgc.editlogs.capacity", SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT);
      } catch (NumberFormatException e) {
        capacity = SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT;
      }
      if (capacity < 1) {
        capacity = SmallFSConfigKeys.FGC_EDITLOGS_CAPACITY_DEFAULT;
      }
      try {
        String editLogLocalDir = conf.get("fgc.editlogs.local.dir");
        // With no local dir set the prefix is empty, so file names start with "/" and resolve
        // under the filesystem root.
        if (null == editLogLocalDir) {
          editLogLocalDir = "";
        } else {
          File feditLogDir = new File(editLogLocalDir);
          if (!feditLogDir.exists()) {
            // A failed mkdirs is ignored if the directory exists by now; otherwise only a warning
            // is logged, and opening the file later throws.
            if (!feditLogDir.mkdirs()) {
              if (!feditLogDir.exists()) {
                LOG.warn("It can not create edit log dir at " + editLogLocalDir);
              }
            } else {
              //Directory created successfully.So set the file permissions
              FSHelper.setOwnerOnlyPermissions(feditLogDir);
            }
          }
        }
        int recordsInFile = 0;
        String extension = null;
        // Starts at -1 so the first file gets suffix 0; fileName "edits" and extension "active"
        // give "edits.0.active".
        int counter = -1;
        while (true) {
          FGCEditLog editLog;
          // Peek, not poll: the record stays queued until written, which keeps isDone false
          // meanwhile.
          if (null == (editLog = editLogs.peek())) {
            try {
              // Checks every 100 ms; interrupts are logged and the loop continues.
              Thread.sleep(100);
            } catch (InterruptedException e) {
              LOG.info("Interrupted checkpoint writer");
            }
            continue;
          }
          synchronized (lock) {
            // Rolls when the file holds capacity records or the extension changes, so each file
            // has one extension. With capacity 2, extensions a,a,a,b land in three files: a,a then
            // a then b.
            if (recordsInFile >= capacity || !editLog.getExtension().equals(extension)) {
              closeCurrentFile();
              editlogfile = null;
              dos = null;
            }
            if (null == dos) {
              counter++;
              // Without a file name the prefix is the current time in milliseconds.
              String filePrefix = System.currentTimeMillis() + "";
              if (fileName != null) {
                filePrefix = fileName + "." + counter;
              }
              String newFileName =
                  "/" + filePrefix + "." + editLog.getExtension();
              editlogfile = new File(editLogLocalDir + newFileName);
              dos = new FGCDataOutputStream(
                  new FileOutputStream(editlogfile));
              recordsInFile = 0;
            }
            extension = editLog.getExtension();
            editLog.write(dos);
            recordsInFile++;
            editLogs.poll();
          }
        }
      } catch (IOException e) {
        LOG.error("Size at termination " + editLogs.size());
        LOG.error("Error writing edit logs", e);
        // Stored for sync before the thread dies; no later record is written.
        exception = e;
        throw new RuntimeException("Error writing edit logs", e);
      }
    }

    /**
     * Flushes, forces the bytes to disk through the file descriptor and closes before queueing the
     * canonical path for upload. Does nothing when no file is open. The cast relies on dos
     * wrapping the FileOutputStream opened in run.
     */
    private void closeCurrentFile() throws IOException {
      if (dos != null && editlogfile != null) {
        dos.flush();
        ((FileOutputStream) dos.getOutputStream()).getFD().sync();
        dos.close();
        completedFiles.add(new Path(editlogfile.getCanonicalPath()));
      }
    }
  }

  /**
   * Hands the local dir and ext to FSHelper.deleteFilesNonExtension; does nothing when the dir is
   * unset, missing or not a directory.
   */
  public void clear(String ext) {
    String editLogLocalDir = conf.get("fgc.editlogs.local.dir");
    if (editLogLocalDir == null) {
      return;
    }
    File dir = new File(editLogLocalDir);
    if (dir.exists() && dir.isDirectory()) {
      FSHelper.deleteFilesNonExtension(dir, ext);
    }
  }

  /**
   * Once set, files opened afterwards are named fileName.counter.extension instead of by
   * timestamp.
   */
  public synchronized void setFileName(String fileName) {
    this.fileName = fileName;
  }

}
