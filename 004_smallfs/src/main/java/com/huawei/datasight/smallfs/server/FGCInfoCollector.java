package com.huawei.datasight.smallfs.server;

import com.huawei.datasight.smallfs.VersionInfo;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;
import com.huawei.datasight.smallfs.server.ha.FGCNode;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Status text of this server for getMeta: "Key:Value" fields joined by "#", one of them
 * "Current host State:&lt;state&gt;" (read by FGCRPCStatusClient).
 */
public final class FGCInfoCollector {

	private FGCInfoCollector() {

	}

	public static String getInfoJSON(FGCAbstractController controller) throws IOException {
		// Node data is "address#session"; only the address goes out, as "#" separates fields.
		FGCNode activeNode = controller.getActiveNode();
		String activeData = null == activeNode ? null : activeNode.getData();
		String active = null == activeData ? "NONE" : activeData.split("#")[0];
		return "Current host:" + InetAddress.getLocalHost().getHostName()
				+ "#Current host State:" + controller.getControllerState()
				+ "#Active host:" + active
				+ "#HA mode:" + new ConfigUtil(controller.getConf()).isHAMode()
				+ "#Version:" + VersionInfo.getVersion();
	}
}
