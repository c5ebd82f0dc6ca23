/*
 * Client for FGC metadata and delegation-token calls, forwarding each ClientFGCProtocol method to
 * one client object built in the constructor. When ConfigUtil reports HA mode, it connects to the
 * first two configured FGC addresses and wraps both in FGCFailoverProxyProvider and a RetryProxy
 * so that calls fail over between them. Otherwise it connects to a single address.
 * clientAddressMap records each underlying translator's address so that delegation tokens can be
 * stamped with the service of the server that issued them.
 */
package com.huawei.datasight.smallfs.client;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.protocol.ClientFGCProtocol;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolClientSideTanslatorPB;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolPB;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.retry.RetryProxy;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.token.Token;

/**
 * Provides all FGC operations<br>
 * It calls @see ClientFGCProtocolClientSideTanslatorPB to transfer requests to server
 */
public class FGCRPCClient implements ClientFGCProtocol, Closeable {
    /**
     * Number of FGC instances in HA mode.
     */
    public static final int HA_INSTANCE_NUM = 2;
    private final ClientFGCProtocol client;
    
    /**
     * Keys are the translator objects built in formNonHAProxy or formHAProxy, one per connected
     * FGC server. The map holds one entry in non-HA mode and two in HA mode.
     */
    private HashMap<ClientFGCProtocol, InetSocketAddress> clientAddressMap =
        new HashMap<ClientFGCProtocol, InetSocketAddress>();
    /**
     * Stays null in non-HA mode; getStandbyDelegationToken and getStandbyServiceName rely on this
     * to tell the modes apart.
     */
    private FGCFailoverProxyProvider<ClientFGCProtocol> fgcFailoverProxyProvider = null;

    /**
     * Instantiates a new fGC rpc client.
     *
     * @param conf the configuration @see SmallFSConfiguration
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FGCRPCClient(Configuration conf) throws IOException {
        ConfigUtil cu = new ConfigUtil(conf);

        // The protobuf engine must be set on conf before any ClientFGCProtocolPB proxy is created.
        // The version read next is the one those proxies request.
        RPC.setProtocolEngine(conf, ClientFGCProtocolPB.class, ProtobufRpcEngine.class);
        long version = RPC.getProtocolVersion(ClientFGCProtocolPB.class);

        if (cu.isHAMode()) {
            this.client = formHAProxy(conf, cu, version);
        } else {
            this.client = formNonHAProxy(conf, cu, version);
        }

    }

    private ClientFGCProtocol formNonHAProxy(Configuration conf, ConfigUtil cu, long version)
        throws IOException {
        InetSocketAddress address;
        // Uses the first entry of the FGC service list when one is configured. Otherwise it uses
        // the single address ConfigUtil derives from the configuration.
        InetSocketAddress[] fgcServices = cu.getFGCServices();

        if (null == fgcServices) {
            address = cu.getInetSocketAddress();
        } else {
            address = fgcServices[0];
        }

        ClientFGCProtocolPB proxy = RPC.getProtocolProxy(ClientFGCProtocolPB.class, version, address, conf).getProxy();

        ClientFGCProtocol nonHAClient = new ClientFGCProtocolClientSideTanslatorPB(proxy);
        clientAddressMap.put(nonHAClient, address);
        return nonHAClient;
    }

    private ClientFGCProtocol formHAProxy(Configuration conf, ConfigUtil cu, long version)
        throws IOException {
        // Needs at least two service addresses: the first becomes the initially active server and
        // the second the standby.
        InetSocketAddress[] fgcServices = cu.getFGCServices();

        ClientFGCProtocolPB proxy1 = RPC.getProtocolProxy(ClientFGCProtocolPB.class, version, fgcServices[0], conf).getProxy();
        ClientFGCProtocol client1 = new ClientFGCProtocolClientSideTanslatorPB(proxy1);
        clientAddressMap.put(client1, fgcServices[0]);
        ClientFGCProtocolPB proxy2 = RPC.getProtocolProxy(ClientFGCProtocolPB.class, version, fgcServices[1], conf).getProxy();
        ClientFGCProtocol client2 = new ClientFGCProtocolClientSideTanslatorPB(proxy2);
        clientAddressMap.put(client2, fgcServices[1]);
        fgcFailoverProxyProvider = new FGCFailoverProxyProvider<ClientFGCProtocol>(ClientFGCProtocol.class, client1,
            client2);
        // The failover limit comes from "fgc.failover.max.attempts" and falls back to
        // SmallFSConfigKeys.MAX_FAILOVER_DEFAULT.
        final int failovers = conf.getInt("fgc.failover.max.attempts",
            SmallFSConfigKeys.MAX_FAILOVER_DEFAULT);
        // Calls on the returned proxy go to whichever translator the provider marks active. They
        // move to the other translator on the errors FGCFailoverPolicy accepts.
        return (ClientFGCProtocol) RetryProxy.create(ClientFGCProtocol.class, fgcFailoverProxyProvider,
            new FGCFailoverProxyProvider.FGCFailoverPolicy(failovers));
    }

    @Override
    public FileMetaStatus getFileMetaStatus(String src) throws IOException {
        return client.getFileMetaStatus(src);
    }

    @Override
    public Map<String, FileIndexMeta> listFileIndexMeta(String src, String start, int size)
        throws IOException {
        return client.listFileIndexMeta(src, start, size);
    }

    @Override
    public boolean delete(String src, boolean recursive) throws IOException {
        return client.delete(src, recursive);
    }

    /**
     * Stop the RPC proxy to the FGC service
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public void close() throws IOException {
        RPC.stopProxy(client);
    }

    @Override
    public String getMeta() throws IOException {
        return client.getMeta();
    }

    @Override
    public Token<SFSDelegationTokenIdentifier> getDelegationToken(Text renewer)
        throws IOException {
        // A non-null token gets its service from getActiveServiceName, which looks up this.client
        // in clientAddressMap.
        Token<SFSDelegationTokenIdentifier> token = client.getDelegationToken(renewer);
        if (null != token) {
            token.setService(getActiveServiceName());
        }
        return token;
    }

    /**
     * Gets the delegation token of Standby<br>
     * Please make sure this method is called under HA mode , since non HA mode will not work as expected <br>
     *
     * @param renewer Name of the designated renewer for the token
     * @return Token<SFSDelegationTokenIdentifier>
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public Token<SFSDelegationTokenIdentifier> getStandbyDelegationToken(Text renewer)
        throws IOException {
        // only work for HA mode
        if ((clientAddressMap.size() == HA_INSTANCE_NUM) &&
            null != fgcFailoverProxyProvider) {
            Token<SFSDelegationTokenIdentifier> token = null;
            // Skips the translator the provider currently marks active and calls the other one
            // directly, bypassing the retry proxy. The token therefore comes from the standby
            // server and carries that server's address as its service.
            for (ClientFGCProtocol standbyClient : clientAddressMap.keySet()) {
                if (standbyClient == fgcFailoverProxyProvider.getCurrentlyActive()) {
                    continue;
                }
                token = standbyClient.getDelegationToken(renewer);
                if (null != token) {
                    token.setService(getStandbyServiceName());
                }
            }
            return token;
        }
        // Outside HA mode there is no standby, so null is returned.
        return null;
    }

    public Text getActiveServiceName() {
        // In non-HA mode this.client is the key stored by formNonHAProxy, so this builds the
        // service text for the one configured address.
        InetSocketAddress address = clientAddressMap.get(this.client);
        return SecurityUtil.buildTokenService(address);
    }

    public Text getStandbyServiceName() {
        if ((clientAddressMap.size() == HA_INSTANCE_NUM) &&
            null != fgcFailoverProxyProvider) {
            // Returns the service of the first entry that is not the active translator; with two
            // entries, that entry is the standby.
            for (Map.Entry<ClientFGCProtocol, InetSocketAddress> entry : clientAddressMap.entrySet()) {
                if (fgcFailoverProxyProvider.getCurrentlyActive() == entry.getKey()) {
                    continue;
                }
                return SecurityUtil.buildTokenService(entry.getValue());
            }
        }
        return null;
    }
}
