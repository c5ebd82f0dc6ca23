/*
 * Holds a list of junctions, exposed as high-traffic areas, with a time string the caller sets;
 * size() counts the junctions.
 */
package com.huawei.datasight.ai.demo.model;

import java.util.ArrayList;
import java.util.List;

public class CarMovement {
	private List<Junction> junctions = new ArrayList<>();
	private String time;

	public CarMovement(List<Junction> junctions) {
		super();
		// Keeps the caller's list itself, so later changes to that list show here.
		this.junctions = junctions;
	}

	public List<Junction> getHighTrafficAreas() {
		return junctions;
	}

	public void setHighTrafficAreas(List<Junction> junctions) {
		this.junctions = junctions;
	}

	public int size() {
		return junctions.size();
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
