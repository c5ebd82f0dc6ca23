package com.huawei.dataaccess.data.iface.response;

import java.nio.ByteBuffer;

/**
 * Stand-in (stubs module, see README) for one DIS record: its sequence number and its data in an
 * array-backed buffer.
 */
public class Record {

  private final String sequenceNumber;
  private final ByteBuffer data;

  public Record(String sequenceNumber, ByteBuffer data) {
    this.sequenceNumber = sequenceNumber;
    this.data = data;
  }

  public String getSequenceNumber() {
    return sequenceNumber;
  }

  public ByteBuffer getData() {
    return data;
  }
}
