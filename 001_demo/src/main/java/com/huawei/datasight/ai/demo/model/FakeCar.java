/*
 * Groups Car records under the licence number of the first car and precomputes their location
 * names in list order.
 */
package com.huawei.datasight.ai.demo.model;

import java.util.ArrayList;
import java.util.List;

public class FakeCar {
	private String licenceNumber;
	private List<Car> carList = new ArrayList<>();
	private List<String> locations = new ArrayList<>();

	public FakeCar(List<Car> carList) {
		super();
		// The list must be non-empty; an empty one makes get(0) throw.
		licenceNumber = carList.get(0).getLicenceNumber();
		this.carList = carList;

		// Locations are built once here; setCarList does not rebuild them.
		initCarLocations();
	}

	private void initCarLocations() {
		for (Car car : carList) {
			locations.add(car.getLocation().getName());
		}
	}

	public String getLicenceNumber() {
		return licenceNumber;
	}

	public void setLicenceNumber(String licenceNumber) {
		this.licenceNumber = licenceNumber;
	}

	public List<Car> getCarList() {
		return carList;
	}

	public void setCarList(List<Car> carList) {
		this.carList = carList;
	}

	public int size() {
		return carList.size();
	}

	public List<String> getLocations() {
		return locations;
	}

}
