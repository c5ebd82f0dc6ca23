/*
 * Serves traffic statistics as JSON strings, with results memoized under the day key returned by
 * OBSDataHandler.getYesterday(). getTrafficStatsData wraps a junction list, taken from dummy data
 * or from the handler, in a TrafficStat stamped with yesterday's date. getTrafficStatsDailyData
 * picks one monitor's daily series out of a per-day holder. Both caches are plain HashMaps that
 * the shown code never clears, so each grows by one entry per new day key.
 */
package com.huawei.datasight.ai.demo.manager;

import com.alibaba.fastjson.JSON;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.OBSDataHandler;
import com.huawei.datasight.ai.demo.model.Junction;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.model.StatDailyData;
import com.huawei.datasight.ai.demo.model.StatDailyDataHolder;
import com.huawei.datasight.ai.demo.model.TrafficStat;
import com.huawei.datasight.ai.demo.util.APIPerfLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficStatDataManager {

	/**
	 * Filled on the first request for a day key; later calls that day reuse the same TrafficStat,
	 * even if the dummy-data switch changes in between.
	 */
	private Map<String, TrafficStat> cache = new HashMap<>();
	private Map<String, StatDailyDataHolder> dailyDataCache = new HashMap<>();

	public String getTrafficStatsData() {
		APIPerfLogger t = new APIPerfLogger();
		t.start();

		OBSDataHandler obsData = new OBSDataHandler();
		String yesterday = obsData.getYesterday();
		TrafficStat statsData = null;
		if (cache.containsKey(yesterday)) {
			statsData = cache.get(yesterday);
		} else {
			List<Junction> trafficStatData = null;
			if (AppConf.useDummyData()) {
				trafficStatData = getDummyTrafficStatsData();
			} else {
				trafficStatData = obsData.getTrafficStatData();
			}

			statsData = new TrafficStat(trafficStatData);
			statsData.setTime(obsData.getYesterdayDate());
			cache.put(yesterday, statsData);
		}

		String jsonString = JSON.toJSONString(statsData);
		t.end("getTrafficStatsData");
		return jsonString;
	}

	public String getTrafficStatsDailyData(String monitId) {
		OBSDataHandler obsData = new OBSDataHandler();
		String yesterday = obsData.getYesterday();
		StatDailyDataHolder statsDataHolder = null;
		if (dailyDataCache.containsKey(yesterday)) {
			statsDataHolder = dailyDataCache.get(yesterday);
		} else {
			// The dummy path returns before anything is cached and ignores monitId, so each call
			// gets fresh random values.
			if (AppConf.useDummyData()) {
				return JSON.toJSONString(getDummyTrafficStatsDailyData());
			}
			statsDataHolder = obsData.getTrafficStatMonitIdData();
			// An empty holder is not cached, so a later call on the same day fetches again.
			if (statsDataHolder.getMap().size() > 0) {
				dailyDataCache.put(yesterday, statsDataHolder);
			}
		}
		
		// A monitId missing from the holder yields null, and that null is what gets serialized.
		return JSON.toJSONString(statsDataHolder.get(monitId));
	}

	public List<Junction> getDummyTrafficStatsData() {
		Junction j1 = new Junction("AP192", 60, new Location("六岛艺术中心", "121.444", "31.2494"), "high");
		Junction j2 = new Junction("AP193", 20, new Location("时代金融中心", "121.502", "31.2433"), "medium");
		Junction j3 = new Junction("AP194", 30, new Location("Shanghai", "121.522179", "31.267401"), "low");
		List<Junction> junctions = new ArrayList<>();
		junctions.add(j1);
		junctions.add(j2);
		junctions.add(j3);

		return junctions;
	}

	public StatDailyData getDummyTrafficStatsDailyData() {
		Location location = new Location("121.522179", "31.267401");

		String[] times = new String[24];
		// Labels run from "01:00" to "24:00"; there is no "00:00" slot.
		for (int i = 1; i <= 24; i++) {
			times[i - 1] = getHour(i);
		}

		int[] values = new int[24];
		for (int i = 1; i <= 24; i++) {
			// Math.random() is in [0, 1), so each hourly value is 0 to 99.
			values[i - 1] = (int) Math.floor(100 * Math.random());
		}

		return new StatDailyData(location, times, values);
	}

	/**
	 * Pads single-digit hours: 9 gives "09:00", 10 gives "10:00".
	 */
	private String getHour(int i) {
		if (i < 10) {
			return "0" + i + ":00";
		}
		return i + ":00";
	}
}
