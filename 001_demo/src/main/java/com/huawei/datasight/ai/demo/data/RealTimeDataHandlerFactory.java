package com.huawei.datasight.ai.demo.data;

import com.huawei.datasight.ai.demo.conf.AppConf;

/**
 * Picks the feed named by real.time.data.provider: DIS for "dis", Kafka otherwise.
 */
public class RealTimeDataHandlerFactory {

	/**
	 * @param fakeCar true for the fake-car stream or topic, false for the high-traffic one
	 */
	public static RealTimeDataHandler getRealTimeDataHandler(final boolean fakeCar) {
		if (AppConf.isDIS()) {
			return new DISDataHandler(fakeCar);
		}
		return new KafKaDataHandler(fakeCar);
	}
}
