package com.huawei.datasight.ai.demo.model;

/**
 * One sighting of a car: its licence number, where, and the time as given by the feed.
 */
public class Car {
	private String licenceNumber;
	private Location location;
	private String time;

	public Car(String licenceNumber, Location location, String time) {
		super();
		this.licenceNumber = licenceNumber;
		this.location = location;
		this.time = time;
	}

	public String getLicenceNumber() {
		return licenceNumber;
	}

	public Location getLocation() {
		return location;
	}

	public String getTime() {
		return time;
	}
}
