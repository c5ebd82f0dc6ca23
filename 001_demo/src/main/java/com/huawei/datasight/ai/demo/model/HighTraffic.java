/*
 * Holds a junction list with a creation time formatted HH:mm:ss in the system default zone; size()
 * counts the junctions.
 */
package com.huawei.datasight.ai.demo.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class HighTraffic {
	private List<Junction> junctions = new ArrayList<>();
	private String time;

	private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	public HighTraffic(List<Junction> junctions) {
		super();
		this.junctions = junctions;
		// The time is captured once here; only setTime changes it afterwards.
		time = dateFormat.format(Instant.now());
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
