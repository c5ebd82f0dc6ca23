/*
 * Gives Writable metadata records a byte-array round trip: encode runs write into an in-memory
 * buffer, and decode feeds bytes to readFields.
 */
package com.huawei.datasight.smallfs.meta;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.IOException;

import org.apache.hadoop.io.Writable;

public abstract class AbstractMeta implements Writable {

  public byte[] encode() throws IOException {
    ByteArrayDataOutput out = ByteStreams.newDataOutput();
    this.write(out);
    return out.toByteArray();
  }

  /**
   * Overwrites this object's fields in place and returns it. The bytes must come from the same
   * subclass's write, or fields are read misaligned.
   */
  public AbstractMeta decode(byte[] bytes) throws IOException {
    ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
    this.readFields(in);
    return this;
  }
}
