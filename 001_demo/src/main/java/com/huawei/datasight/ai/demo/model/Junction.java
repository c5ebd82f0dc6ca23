/*
 * Describes one traffic point or route with a throughput and a level string. The four-argument
 * constructor fills the junction name and a single location; the five-argument one fills the
 * source-destination name and both locations, leaving the other fields null. The natural ordering
 * puts higher throughput first.
 */
package com.huawei.datasight.ai.demo.model;

public class Junction  implements Comparable<Junction>{
	private String junction;
	private int throughPut;
	private Location location;
	private Location srclocation;
	private Location destlocation;
	private String srcDest;
	private String level;

	public Junction(String junction, int throughPut, Location location, String level) {
		super();
		this.junction = junction;
		this.throughPut = throughPut;
		this.location = location;
		this.level = level;
	}
	
	/**
	 * The throughput parameter sets the same throughPut field as the other constructor.
	 */
	public Junction(String srcDest, int throughput, Location srclocation,Location destlocation, String level) {
		super();
		this.srcDest = srcDest;
		this.throughPut = throughput;
		this.srclocation = srclocation;
		this.destlocation = destlocation;
		this.level = level;
	}

	public String getJunction() {
		return junction;
	}

	public void setJunction(String junction) {
		this.junction = junction;
	}

	public int getThroughPut() {
		return throughPut;
	}

	public void setThroughPut(int throughPut) {
		this.throughPut = throughPut;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getSrcLocation() {
		return srclocation;
	}

	public void setSrcLocation(Location srclocation) {
		this.srclocation = srclocation;
	}
	
	public Location getDestLocation() {
		return destlocation;
	}

	public void setDestLocation(Location destlocation) {
		this.destlocation = destlocation;
	}

	public String getSrcDestName() {
		return srcDest;
	}

	public void setSrcDestName(String srcDest) {
		this.srcDest = srcDest;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Returns -1 when this throughput is larger, so sorting 60, 20, 30 yields 60, 30, 20; equal
	 * throughputs compare as 0.
	 */
	@Override
	public int compareTo(Junction o) {
		if (this.throughPut > o.throughPut)
			return -1;
		if (this.throughPut < o.throughPut)
			return 1;
		return 0;
	}
}
