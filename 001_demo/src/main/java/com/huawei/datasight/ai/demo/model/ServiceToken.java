/*
 * Holds a token with its creation time; getToken() returns it for less than one hour after
 * construction and null afterwards.
 */
package com.huawei.datasight.ai.demo.model;

public class ServiceToken {
	private static long ONE_HOUR = 60 * 60 * 1000;
	private String token;
	private long tokenTime;

	public ServiceToken(String token) {
		super();
		this.token = token;
		tokenTime = System.currentTimeMillis();
	}
	
	public String getToken() {
		if ( System.currentTimeMillis() - tokenTime < ONE_HOUR) {
			return token;
		}
		
		return null;
	}
	
}
