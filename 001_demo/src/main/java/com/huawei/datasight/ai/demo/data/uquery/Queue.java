package com.huawei.datasight.ai.demo.data.uquery;

/**
 * One queue of the query service, bound from JSON (queue_name, queue_id).
 */
public class Queue {
  private String queueName;
  private String queueId;

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public String getQueueId() {
    return queueId;
  }

  public void setQueueId(String queueId) {
    this.queueId = queueId;
  }
}
