package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.model.FakeCarData;
import com.huawei.datasight.ai.demo.model.HighTraffic;

/**
 * A real-time feed (Kafka or DIS) of high-traffic junctions and fake cars.
 */
public interface RealTimeDataHandler {

	HighTraffic getHighTrafficJunctions();

	FakeCarData getFakeCarData();
}
