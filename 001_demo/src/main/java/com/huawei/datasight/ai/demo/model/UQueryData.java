/*
 * Response container for the query views: a start and end date-time string and three UQueryCar
 * lists for the map, table and junction detail views. The lists start empty, so a view that is
 * never set still reads as an empty list rather than null.
 */
package com.huawei.datasight.ai.demo.model;

import java.util.ArrayList;
import java.util.List;

public class UQueryData {
	private String startDateTime;
	private String endDateTime;
	private List<UQueryCar> mapData = new ArrayList<>();
	private List<UQueryCar> tableData = new ArrayList<>();
	/**
	 * UQueryDataManager.getAllCars caches a result only when this list is non-empty.
	 */
	private List<UQueryCar> junctionDetailData = new ArrayList<>();

	public List<UQueryCar> getMapData() {
		return mapData;
	}

	public UQueryData() {
	}

	public UQueryData(String startDateTime, String endDateTime) {
		super();
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
	}

	public void setMapData(List<UQueryCar> mapData) {
		this.mapData = mapData;
	}

	public List<UQueryCar> getTableData() {
		return tableData;
	}

	public void setTableData(List<UQueryCar> tableData) {
		this.tableData = tableData;
	}

	public List<UQueryCar> getJunctionDetailData() {
		return junctionDetailData;
	}

	public void setJunctionDetailData(List<UQueryCar> junctionDetailData) {
		this.junctionDetailData = junctionDetailData;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}
}
