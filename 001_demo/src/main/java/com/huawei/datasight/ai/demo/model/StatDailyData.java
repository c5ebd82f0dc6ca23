package com.huawei.datasight.ai.demo.model;

/**
 * The traffic of one location over a day: times[i] is the label of values[i].
 */
public class StatDailyData {
	private Location location;
	private String[] times;
	private int[] values;

	public StatDailyData(Location location, String[] times, int[] values) {
		super();
		this.location = location;
		this.times = times;
		this.values = values;
	}

	public Location getLocation() {
		return location;
	}

	public String[] getTimes() {
		return times;
	}

	public int[] getValues() {
		return values;
	}
}
