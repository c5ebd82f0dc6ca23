package com.huawei.datasight.ai.demo;

import com.huawei.datasight.ai.demo.model.ServiceToken;

/**
 * This class maintains the application context, such as the service token.
 */
public class AppCtx {

	/**
	 * Created eagerly, so every caller of get() shares this one instance.
	 */
	private static AppCtx appCtx = new AppCtx();

	// Token to be used for every DataSight service.
	public ServiceToken serviceToken = new ServiceToken(null);

	public static AppCtx get() {
		return appCtx;
	}
}
