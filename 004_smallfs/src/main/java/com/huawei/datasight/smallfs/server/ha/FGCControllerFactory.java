/*
 * Chooses the HA controller from the configuration. With a non-empty ZooKeeper quorum and HA mode
 * on, it builds the ZooKeeper controller. With no quorum, it returns the disabled controller. If
 * the quorum is set but HA mode is off, or construction throws, it logs the problem and returns
 * null, which callers must handle.
 */
package com.huawei.datasight.smallfs.server.ha;

import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public final class FGCControllerFactory {

	private static final Log LOG = LogFactory
			.getLog(FGCControllerFactory.class);

	private FGCControllerFactory() {

	}

	public static FGCAbstractController createFGCController(Configuration conf,
			FGCControllerListener listener) {
		// An empty quorum string is treated the same as an unset one and leads to the disabled
		// controller.
		if (null != conf.get(FGCZKConstants.ZKQUORUMKEY)
				&& conf.get(FGCZKConstants.ZKQUORUMKEY).length() > 0) {

			try {
				ConfigUtil cu = new ConfigUtil(conf);
				if (!cu.isHAMode()) {
					LOG.error("Error creating ZK based controller as HA services not mentioned");
					return null;
				}

				LOG.info("FGC zk bassed controller");

				return new FGCZKControllerImpl(conf, listener);
			} catch (FGCControllerException | IOException e) {
				LOG.error("Error creating ZK based controller", e);
				return null;
			}
		} else {

			LOG.info("FGC disabled controller");
			return new FGCDisabledController(conf, listener);
		}
	}

}
