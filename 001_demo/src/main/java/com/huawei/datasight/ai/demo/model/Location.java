package com.huawei.datasight.ai.demo.model;

/**
 * A named point. Coordinates are kept as the strings they were read as. The two-argument form
 * leaves the name null.
 */
public class Location {
	private String name;
	private String longitude;
	private String latitude;

	public Location(String name, String longitude, String latitude) {
		super();
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Location(String longitude, String latitude) {
		super();
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	@Override
	public String toString() {
		return name + "," + longitude + "," + latitude;
	}
}
