/*
 * Records where one file's bytes sit: its path, its byte length and its start offset. It is
 * serialized through Writable, so encode and decode in AbstractMeta work on it. write and
 * readFields must keep the same field order.
 */
package com.huawei.datasight.smallfs.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;

public final class FileIndexMeta extends AbstractMeta {

    private String filePath;
    private long length;
    private long offset;

    public FileIndexMeta(String filePath, long length, long offset) {
        this.filePath = filePath;
        this.length = length;
        this.offset = offset;
    }

    /**
     * Lets an empty instance be created and then filled by readFields or decode.
     */
    public FileIndexMeta() {
        /* for writable */
    }

    public String getFilePath() {
        return filePath;
    }

    public long getLength() {
        return length;
    }

    public long getOffset() {
        return offset;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The path is written as a Text string, a vint byte count followed by UTF-8 bytes, then two
     * 8-byte longs. For example, path "a" takes 1+1+8+8 = 18 bytes.
     */
    @Override
    public void write(DataOutput out)
            throws IOException {
        /* write file path */
        Text.writeString(out, filePath);

        out.writeLong(length);

        out.writeLong(offset);
    }

    @Override
    public void readFields(DataInput in)
            throws IOException {
        filePath = Text.readString(in);
        length = in.readLong();
        offset = in.readLong();

    }

    @Override
    public String toString() {
        return "FileIndexMeta [filePath=" + filePath + ", length=" + length + ", offset=" + offset + "]";
    }
}
