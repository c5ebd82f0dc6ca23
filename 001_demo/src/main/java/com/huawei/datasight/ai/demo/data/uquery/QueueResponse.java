package com.huawei.datasight.ai.demo.data.uquery;

import java.util.List;

/**
 * List of the queues, bound from JSON.
 */
public class QueueResponse {
  private List<Queue> queues;

  public List<Queue> getQueues() {
    return queues;
  }

  public void setQueues(List<Queue> queues) {
    this.queues = queues;
  }
}
