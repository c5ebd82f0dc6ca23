/*
 * Supplies Hadoop service-level authorization entries for the server-side and client-side FGC RPC
 * protocols.
 */
package com.huawei.datasight.smallfs.security;

import com.huawei.datasight.smallfs.protocol.ClientFGCProtocol;
import com.huawei.datasight.smallfs.protocol.ServerFGCProtocol;

import java.util.Arrays;

import org.apache.hadoop.security.authorize.PolicyProvider;
import org.apache.hadoop.security.authorize.Service;

public class SFSPolicyProvider extends PolicyProvider {

  /**
   * Both entries use the same ACL key, so one "security.fgc.protocol.acl" setting governs both
   * protocols.
   */
  private static final Service[] SFS_SERVICES = new Service[]{
      new Service("security.fgc.protocol.acl",
          ServerFGCProtocol.class),
      new Service("security.fgc.protocol.acl",
          ClientFGCProtocol.class),};

  @Override
  public Service[] getServices() {
    // Returns a copy so callers cannot change the shared static array.
    return Arrays.copyOf(SFS_SERVICES, SFS_SERVICES.length);
  }

}
