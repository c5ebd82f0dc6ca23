package com.huawei.dataaccess.data.iface.response;

import java.util.List;

/**
 * Stand-in (stubs module, see README) for the DIS get-records answer: the records in sequence
 * order.
 */
public class GetRecordsResult {

  private final List<Record> records;

  public GetRecordsResult(List<Record> records) {
    this.records = records;
  }

  public List<Record> getRecords() {
    return records;
  }
}
