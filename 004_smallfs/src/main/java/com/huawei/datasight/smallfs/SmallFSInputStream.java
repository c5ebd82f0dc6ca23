/*
 * Wraps a stream on the big file and shifts each position by offset: seeks add it, getPos
 * subtracts it, and reads are capped at length so no byte past the small file is returned. Seeks
 * and sequential reads are synchronized; the positional read is not and works from an explicit
 * position instead of the current one.
 */
package com.huawei.datasight.smallfs;

import java.io.EOFException;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSExceptionMessages;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads one small file stored inside a big file. Positions are relative to the small file: 0 is
 * the byte at offset in the big file, and reads end (-1) at offset + length.
 */
class SmallFSInputStream extends FSInputStream {
    private final FSDataInputStream in;

    private final long offset;

    private final long length;

    SmallFSInputStream(FileSystem fs, Path bigFile, long offset, long length, int bufferSize)
        throws IOException {
        this.in = fs.open(bigFile, bufferSize);
        this.offset = offset;
        this.length = length;
        // Starting at offset makes getPos 0 before the first read.
        in.seek(offset);
    }

    @Override
    public synchronized void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new EOFException(FSExceptionMessages.NEGATIVE_SEEK);
        }
        // pos == length is allowed and leaves the stream at its end: with length 3, seek(3) works
        // and the next read gives -1, while seek(4) throws.
        if (pos > length) {
            throw new EOFException(FSExceptionMessages.CANNOT_SEEK_PAST_EOF);
        }
        in.seek(offset + pos);
    }

    @Override
    public synchronized long getPos() throws IOException {
        // With offset 100 and the big-file stream at 103, the small-file position is 3.
        return in.getPos() - offset;
    }

    @Override
    public synchronized boolean seekToNewSource(long targetPos) throws IOException {
        // The target is a small-file position, so it is moved by offset like seek.
        return in.seekToNewSource(offset + targetPos);
    }

    @Override
    public synchronized int read() throws IOException {
        // At the end, -1 is returned without reading, so bytes of whatever follows in the big file
        // are never handed out.
        if (getPos() >= length) {
            return -1;
        }
        return in.read();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        long remaining = length - getPos();
        // len 0 returns 0 even at the end, as the InputStream contract asks, so this test comes
        // before the end check.
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // Capped at what is left: length 10 at position 7 with len 8 reads at most 3 bytes. The
        // int cast cannot overflow, as the minimum is at most len.
        return in.read(b, off, (int) Math.min(len, remaining));
    }

    @Override
    public int read(long position, byte[] buffer, int off, int len) throws IOException {
        // Positions are relative to the small file: length 10, position 4, len 100 reads at most 6
        // bytes from offset + 4 in the big file.
        if (position < 0 || position >= length) {
            return -1;
        }
        return in.read(offset + position, buffer, off, (int) Math.min(len, length - position));
    }

    @Override
    public synchronized int available() throws IOException {
        // max(0, ...) keeps a position past the end from giving a negative count.
        return (int) Math.min(in.available(), Math.max(0, length - getPos()));
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
