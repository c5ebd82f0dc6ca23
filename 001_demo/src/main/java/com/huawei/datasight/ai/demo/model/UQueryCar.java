/*
 * One car query result row. Each constructor fills only some fields: a monitor point with
 * location, a timed monitor sighting, a timed sighting of a car number, or a bare car count; the
 * rest stay null or 0. The level is not set here and is filled in from carCount by
 * UQueryDataManager's levelling.
 */
package com.huawei.datasight.ai.demo.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class UQueryCar {
	private String carNumber;
	/**
	 * Starts as an empty string, so rows built without a time report an empty string rather than
	 * null.
	 */
	private String time = "";
	private String monitId;
	private Location location;
	private long carCount;
	private String level;

	/**
	 * Epoch milliseconds are formatted to minute precision in the default zone, so seconds are
	 * dropped. The formatter is immutable, so request threads can share it.
	 */
	private static DateTimeFormatter dateFormatDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneId.systemDefault());

	public UQueryCar(String monitId, Location location) {
		super();
		this.monitId = monitId;
		this.location = location;
	}

	public UQueryCar(long time, String monitId, Location location) {
		super();
		// Takes epoch milliseconds; under UTC, 0 becomes "1970-01-01 00:00".
		this.time = dateFormatDate.format(Instant.ofEpochMilli(time));
		this.monitId = monitId;
		this.location = location;
	}

	public UQueryCar(long time, String carNumber) {
		super();
		this.carNumber = carNumber;
		this.time = dateFormatDate.format(Instant.ofEpochMilli(time));
	}

	/**
	 * Sets only the count, as used by the levelling test in UQueryDataManager.main.
	 */
	public UQueryCar(long carCount) {
		super();
		this.carCount = carCount;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public String getMonitId() {
		return monitId;
	}

	public void setMonitId(String monitId) {
		this.monitId = monitId;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getCarCount() {
		return carCount;
	}

	public void setCarCount(long carCount) {
		this.carCount = carCount;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

}
