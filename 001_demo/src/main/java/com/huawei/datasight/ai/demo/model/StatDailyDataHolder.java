/*
 * Maps monitor ids to StatDailyData; put replaces any existing entry for the same id, and get
 * returns null for unknown ids.
 */
package com.huawei.datasight.ai.demo.model;

import java.util.HashMap;
import java.util.Map;

public class StatDailyDataHolder {

	private Map<String, StatDailyData> map = new HashMap<>();

	public Map<String, StatDailyData> getMap() {
		return map;
	}

	public void put(String monitId, StatDailyData data) {
		map.put(monitId, data);
	}

	public StatDailyData get(String monitId) {
		return map.get(monitId);
	}

}
