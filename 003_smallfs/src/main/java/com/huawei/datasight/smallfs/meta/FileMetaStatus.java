/*
 * Holds the merge state of a path as three flags (merged, directory, parent file) plus optional
 * index metadata. The shorter constructors set isParentFile to false and fileIndexMeta to null.
 * The two derived checks combine the flags.
 */
package com.huawei.datasight.smallfs.meta;

import java.io.IOException;

public class FileMetaStatus {

  private boolean isMerged;
  private boolean isDir;
  private boolean isParentFile;
  private FileIndexMeta fileIndexMeta;

  public FileMetaStatus(boolean isMerged, boolean isDir) {
    this(isMerged, isDir, false);
  }

  public FileMetaStatus(boolean isMerged, boolean isDir, boolean isParentFile) {
    this(isMerged, isDir, isParentFile, null);
  }

  public FileMetaStatus(boolean isMerged, boolean isDir,
      FileIndexMeta fileIndexMeta) {
    this(isMerged, isDir, false, fileIndexMeta);
  }

  public FileMetaStatus(boolean isMerged, boolean isDir, boolean isParentFile,
      FileIndexMeta fileIndexMeta) {
    this.isMerged = isMerged;
    this.isDir = isDir;
    this.isParentFile = isParentFile;
    this.fileIndexMeta = fileIndexMeta;
  }

  public boolean isMerged() {
    return isMerged;
  }

  public boolean isDir() {
    return isDir;
  }

  public boolean isParentFile() {
    return isParentFile;
  }

  public FileIndexMeta getFileIndexMeta() {
    return fileIndexMeta;
  }

  /**
   * Sets the index metadata after construction, for instances built by the constructors that leave
   * it null.
   */
  public void setFileIndexMeta(FileIndexMeta fileIndexMeta) {
    this.fileIndexMeta = fileIndexMeta;
  }

  /**
   * True only when isDir and isMerged are both set and isParentFile is not. For example, (merged,
   * dir, parent) = (true, true, true) gives false.
   */
  public boolean isMergedDir() throws IOException {

    if (isDir() && isMerged()) {
      if (!isParentFile()) {
        return true;
      } else {
        return false;
      }
    }
    return false;

  }

  /**
   * Like isMergedDir but requires isDir to be false. (true, false, false) gives true; any status
   * with isParentFile set gives false.
   */
  public boolean isMergedFile() throws IOException {
    if (!isDir() && isMerged()) {
      if (!isParentFile()) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }
}
