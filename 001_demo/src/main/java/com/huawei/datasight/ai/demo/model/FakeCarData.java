/*
 * Wraps a list of FakeCar with a wall-clock time formatted HH:mm:ss in the system default zone,
 * set at construction and refreshed by updateTime().
 */
package com.huawei.datasight.ai.demo.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class FakeCarData {
	private List<FakeCar> fakeCars = new ArrayList<>();
	private String time;

	private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
			.withZone(ZoneId.systemDefault());
	/**
	 * Only set through its setter, so it stays 0 unless a caller sets it; it is not derived from
	 * fakeCars.
	 */
	private int totalNumberOfCars;

	public FakeCarData(List<FakeCar> fakeCars) {
		super();
		this.fakeCars = fakeCars;
		time = dateFormat.format(Instant.now());
	}

	public int getTotalNumberOfCars() {
		return totalNumberOfCars;
	}

	public void setTotalNumberOfCars(int totalNumberOfCars) {
		this.totalNumberOfCars = totalNumberOfCars;
	}

	public List<FakeCar> getFakeCars() {
		return fakeCars;
	}

	public void setFakeCars(List<FakeCar> fakeCars) {
		this.fakeCars = fakeCars;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void updateTime() {
		time = dateFormat.format(Instant.now());
	}

}
