/*
 * Builds JSON for car query views over a date range: map data of per-location car counts tagged
 * high, medium or low, optional table rows for one car number, and detail data for one monitor id.
 * Each view is fetched through UQueryDataHandler and memoized in its own HashMap, keyed by
 * concatenating the request arguments. When AppConf.useDummyData() is true, the public getters
 * return canned DummyData strings before any timing or caching.
 */
package com.huawei.datasight.ai.demo.manager;

import com.alibaba.fastjson.JSON;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.DummyData;
import com.huawei.datasight.ai.demo.data.UQueryDataHandler;
import com.huawei.datasight.ai.demo.model.UQueryCar;
import com.huawei.datasight.ai.demo.model.UQueryData;
import com.huawei.datasight.ai.demo.util.APIPerfLogger;
import com.huawei.datasight.ai.demo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UQueryDataManager {

	/**
	 * Holds map lists after addLevels has sorted and leveled them, so a cache hit comes back
	 * already ordered by count.
	 */
	private Map<String, List<UQueryCar>> mapCache = new HashMap<String, List<UQueryCar>>();
	private Map<String, List<UQueryCar>> tableDataCache = new HashMap<>();
	private Map<String, UQueryData> detailPageCache = new HashMap<>();

	public String getUQueryData(String startDate, String endDate, String carNumber) {
		if (AppConf.useDummyData()) {
			return DummyData.getUQueryData();
		}
		APIPerfLogger t = new APIPerfLogger();
		t.start();

		UQueryData uQueryData = new UQueryData();
		uQueryData.setStartDateTime(startDate);
		uQueryData.setEndDateTime(endDate);

		// map view
		String mapKey = startDate + endDate;
		UQueryDataHandler uQueryDataHandler = new UQueryDataHandler();
		if (mapCache.containsKey(mapKey)) {
			List<UQueryCar> mapData = mapCache.get(mapKey);
			uQueryData.setMapData(mapData);
		} else {
			List<UQueryCar> mapData = uQueryDataHandler.getMapData(startDate, endDate);
			// Sorts and levels the handler's list in place before it is cached or attached to the
			// response.
			addLevels(mapData);

			// only non-empty results are cached, so 'no data' is not kept
			if (mapData.size() != 0) {
				mapCache.put(mapKey, mapData);
			}
			uQueryData.setMapData(mapData);
		}

		// table view
		if (!Util.isEmpty(carNumber)) {
			String tableKey = startDate + endDate + carNumber;
			if (tableDataCache.containsKey(tableKey)) {
				List<UQueryCar> tableData = tableDataCache.get(tableKey);
				uQueryData.setTableData(tableData);
			} else {
				List<UQueryCar> tableData = uQueryDataHandler.getTableData(startDate, endDate, carNumber);
				// only non-empty results are cached, so 'no data' is not kept
				if (tableData.size() != 0) {
					tableDataCache.put(tableKey, tableData);
				}
				uQueryData.setTableData(tableData);
			}
		}

		String jsonString = Util.json(uQueryData);
		t.end("getUQueryData");
		return jsonString;
	}

	/**
	 * Sorts by carCount, largest first, then sets each entry's level; it mutates the given list
	 * and its elements.
	 */
	private void addLevels(List<UQueryCar> mapData) {
		Collections.sort(mapData, getComp());

		// with few entries, assign the levels in order
		if (mapData.size() < 4) {
			// One to three entries take high, medium and low in rank order; an empty list is left
			// as is.
			String[] levels = new String[] { "high", "medium", "low" };
			for (int i = 0; i < mapData.size(); i++) {
				mapData.get(i).setLevel(levels[i]);
			}
		} else {
			// otherwise derive thresholds from the top, middle and bottom counts
			int midIndex = mapData.size() / 2;
			// Thresholds are integer means: for counts 3000, 500, 100, 100, 23, 12 the middle
			// index is 3, so high = (3000+100)/2 = 1550 and medium = (100+12)/2 = 56.
			long high = (mapData.get(0).getCarCount() + mapData.get(midIndex).getCarCount()) / 2;
			long medium = (mapData.get(midIndex).getCarCount() + mapData.get(mapData.size() - 1).getCarCount()) / 2;
			for (UQueryCar uQueryCar : mapData) {
				// Comparisons are strict, so a count equal to a threshold drops to the next level;
				// in the example 3000 is high, 500 and both 100s are medium, 23 and 12 are low.
				if (uQueryCar.getCarCount() > high) {
					uQueryCar.setLevel("high");
					continue;
				}

				if (uQueryCar.getCarCount() > medium) {
					uQueryCar.setLevel("medium");
					continue;
				}

				uQueryCar.setLevel("low");
			}
		}
	}

	/**
	 * Orders by carCount descending; ties return 0, and because Collections.sort is stable, tied
	 * entries keep their input order.
	 */
	private Comparator<UQueryCar> getComp() {
		return new Comparator<UQueryCar>() {
			@Override
			public int compare(UQueryCar o1, UQueryCar o2) {
				if (o1.getCarCount() > o2.getCarCount())
					return -1;
				if (o1.getCarCount() < o2.getCarCount())
					return 1;
				return 0;
			}
		};
	}

	public String getAllCars(String startDate, String endDate, String monitId) {
		if (AppConf.useDummyData()) {
			return DummyData.getAllCars();
		}
		APIPerfLogger t = new APIPerfLogger();
		t.start();

		String cacheKey = startDate + endDate + monitId;
		UQueryData uQueryData = null;
		if (detailPageCache.containsKey(cacheKey)) {
			uQueryData = detailPageCache.get(cacheKey);
		} else {
			UQueryDataHandler uQueryDataHandler = new UQueryDataHandler();
			uQueryData = uQueryDataHandler.getAllCars(startDate, endDate, monitId);
			// only non-empty results are cached, so 'no data' is not kept
			if (!uQueryData.getJunctionDetailData().isEmpty()) {
				detailPageCache.put(cacheKey, uQueryData);
			}
		}

		String jsonString = JSON.toJSON(uQueryData).toString();
		t.end("getAllCars");
		return jsonString;
	}

	/**
	 * Serializes a fresh UQueryData: null date strings and three empty lists.
	 */
	public String getEmptyData() {
		return JSON.toJSONString(new UQueryData());
	}

	/**
	 * Runs addLevels on six counts and prints them in sorted order, matching the threshold example
	 * above.
	 */
	public static void main(String[] args) {
		UQueryDataManager dataManager = new UQueryDataManager();
		List<UQueryCar> mapData = new ArrayList<>();
		mapData.add(new UQueryCar(100L));
		mapData.add(new UQueryCar(500L));
		mapData.add(new UQueryCar(12L));
		mapData.add(new UQueryCar(100L));
		mapData.add(new UQueryCar(23L));
		mapData.add(new UQueryCar(3000L));
		dataManager.addLevels(mapData);

		for (UQueryCar uQueryCar : mapData) {
			System.out.println(uQueryCar.getCarCount() + ":" + uQueryCar.getLevel());
		}
	}
}
