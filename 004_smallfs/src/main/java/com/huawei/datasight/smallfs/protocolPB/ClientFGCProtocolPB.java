package com.huawei.datasight.smallfs.protocolPB;

import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenSelector;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.ipc.ProtocolInfo;
import org.apache.hadoop.security.KerberosInfo;
import org.apache.hadoop.security.token.TokenInfo;

/**
 * Protocol used from client to the fgc.
 */
@KerberosInfo(
		serverPrincipal = "smallfs.hadoop.authentication.kerberos.principal")
@ProtocolInfo(protocolName = "com.huawei.datasight.smallfs.protocol.ClientFGCProtocol", protocolVersion = 1)
@InterfaceAudience.Private
@InterfaceStability.Stable
@TokenInfo(SFSDelegationTokenSelector.class)
public interface ClientFGCProtocolPB extends ClientFGCProtocolProtos.ClientFGCProtocol.BlockingInterface {
}
