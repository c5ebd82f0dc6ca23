package com.huawei.dataaccess.data.iface.response;

/**
 * Stand-in (stubs module, see README) for the DIS shard-iterator answer.
 */
public class GetShardIteratorResult {

  private final String shardIterator;

  public GetShardIteratorResult(String shardIterator) {
    this.shardIterator = shardIterator;
  }

  public String getShardIterator() {
    return shardIterator;
  }
}
