/*
 * Identifies a node by its host IPv4 address and a session id, carried as one "address#session"
 * string so it can be exchanged as text.
 */
package com.huawei.datasight.smallfs.server.ha;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class FGCNodeImpl implements FGCNode {
    private String inetAddress;
    private String sessionID;
    /**
     * Takes the local host's address; throws when the host cannot be resolved.
     */
    public FGCNodeImpl(long sessionID) throws UnknownHostException {
        this.inetAddress = Inet4Address.getLocalHost().getHostAddress();
        this.sessionID = ""+sessionID;
    }
    public FGCNodeImpl() {
    }
    public String getInetAddress() {
      return inetAddress;
    }
    public void setInetAddress(String inetAddress) {
      this.inetAddress = inetAddress;
    }
    public String getSessionID() {
      return sessionID;
    }
    public void setSessionID(String sessionID) {
      this.sessionID = sessionID;
    }
    /**
     * Equal only when both fields are non-null and match; hashCode uses just the address, which
     * equal nodes share.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof FGCNodeImpl) {
        FGCNodeImpl other = (FGCNodeImpl)obj;
        if (null != inetAddress && inetAddress.equals(other.inetAddress) &&
            null != sessionID && sessionID.equals(other.sessionID)) {
          return true;
        }
      }
      return false;
    }
    @Override
    public int hashCode() {
      return null == inetAddress ? 0 : inetAddress.hashCode();
    }
	@Override
	public String getData() {
		// Returns null unless both fields are set.
		if(null != inetAddress && null != sessionID) {
			return inetAddress+"#"+sessionID;
		}
		return null;
	}
	@Override
	public void fillData(String data) {
		if(null != data) {
			String[] split = data.split("#");
			if(split.length == 2) {
				inetAddress = split[0];
				sessionID = split[1];
			}
		}
	}
}
