package com.huawei.dataaccess.data.iface.request;

/**
 * Stand-in (stubs module, see README) for the DIS get-records request: an iterator and the most
 * records to return.
 */
public class GetRecordsRequest {

  private String shardIterator;
  private int limit;

  public String getShardIterator() {
    return shardIterator;
  }

  public void setShardIterator(String shardIterator) {
    this.shardIterator = shardIterator;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }
}
