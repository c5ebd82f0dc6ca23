package com.huawei.dataaccess.data.iface.request;

/**
 * Stand-in (stubs module, see README) for the DIS shard-iterator request: stream, shard, iterator
 * type (LATEST or AT_SEQUENCE_NUMBER) and, for the latter, the starting sequence number.
 */
public class GetShardIteratorRequest {

  private String streamName;
  private String shardId;
  private String shardIteratorType;
  private String startingSequenceNumber;

  public String getStreamName() {
    return streamName;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getShardId() {
    return shardId;
  }

  public void setShardId(String shardId) {
    this.shardId = shardId;
  }

  public String getShardIteratorType() {
    return shardIteratorType;
  }

  public void setShardIteratorType(String shardIteratorType) {
    this.shardIteratorType = shardIteratorType;
  }

  public String getStartingSequenceNumber() {
    return startingSequenceNumber;
  }

  public void setStartingSequenceNumber(String startingSequenceNumber) {
    this.startingSequenceNumber = startingSequenceNumber;
  }
}
