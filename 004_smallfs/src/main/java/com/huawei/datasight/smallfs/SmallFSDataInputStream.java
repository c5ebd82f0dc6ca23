package com.huawei.datasight.smallfs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Wraps a SmallFSInputStream over one small file held inside a big file at the given offset and
 * length. Callers then get the usual FSDataInputStream API.
 */
class SmallFSDataInputStream extends FSDataInputStream {
    /**
     * constructor.
     *
     * @param fs         target file system
     * @param bigFile    the big file that holds the small file
     * @param offset     the offset in the big file
     * @param length     the length
     * @param bufferSize buffer size
     * @throws IOException if there is any IO error.
     */
    public SmallFSDataInputStream(FileSystem fs, Path bigFile, long offset, long length,
        int bufferSize) throws IOException {
        super(new SmallFSInputStream(fs, bigFile, offset, length, bufferSize));
    }
}
