/*
 * Serves file-index metadata operations over a Hadoop protobuf RPC server. The constructor wraps
 * this object in the server-side translator and a reflective blocking service, then binds it to
 * the configured address and port. It uses the namespace's delegation-token secret manager for
 * token authentication. Incoming calls reach the protocol methods here, which delegate to
 * FGCNameSpace, while canServe refuses callers with a StandbyException unless the controller is
 * active. Nothing is served until start is called, and join blocks until stop ends the server.
 */
package com.huawei.datasight.smallfs.server;

import com.google.protobuf.BlockingService;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.protocol.ServerFGCProtocol;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolPB;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolServerSideTanslatorPB;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.security.SFSPolicyProvider;
import com.huawei.datasight.smallfs.server.ha.FGCAbstractController;
import com.huawei.datasight.smallfs.server.ha.FGCController;
import com.huawei.datasight.smallfs.tools.PathHelper;
import com.huawei.datasight.smallfs.utils.ConfigUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.StandbyException;
import org.apache.hadoop.security.token.Token;

/**
 * RPC server that serves file index metadata requests from clients.
 */
public class FGCRPCServer implements ServerFGCProtocol {

    private static final Log LOG = LogFactory.getLog(FGCRPCServer.class);

    private final FGCNameSpace fgcNameSpace;

    private final RPC.Server rpcServer;

    private final FGCController fgcController;

    /**
     * Upper bound for the size argument of listFileIndexMeta, read once from configuration at
     * construction.
     */
    private final int listMaxLimit;

    public FGCRPCServer(Configuration conf, FGCNameSpace fgcNameSpace,
            FGCController fgcController) throws HadoopIllegalArgumentException,
            IOException {
        ConfigUtil cu = new ConfigUtil(conf);

        this.fgcNameSpace = fgcNameSpace;
        this.fgcController = fgcController;

        // Registers the protobuf engine for ClientFGCProtocolPB on conf; RPC.Builder reads it from
        // the same conf, so this must precede the build below.
        RPC.setProtocolEngine(conf, ClientFGCProtocolPB.class,
                ProtobufRpcEngine.class);

        // The translator turns protobuf requests into calls on this object, which is why the
        // server instance is built around this.
        ClientFGCProtocolServerSideTanslatorPB pb =
                new ClientFGCProtocolServerSideTanslatorPB(
                        this);
        BlockingService clientFGCPBService =
                ClientFGCProtocolProtos.ClientFGCProtocol.newReflectiveBlockingService(pb);
        rpcServer =
                new RPC.Builder(conf)
                        .setProtocol(ClientFGCProtocolPB.class)
                        .setInstance(clientFGCPBService)
                        .setBindAddress(cu.getRpcServerBindIp())
                        .setPort(cu.getRpcServerBindPort())
                        .setSecretManager(this.fgcNameSpace
                                .getSFSDelegationTokenSecretManager()).build();

        // Service-level ACLs from SFSPolicyProvider are loaded only when Hadoop authorization is
        // switched on; it defaults to off.
        boolean serviceAuthEnabled =
                conf.getBoolean(
                        CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHORIZATION,
                        false);
        if (serviceAuthEnabled) {
            rpcServer.refreshServiceAcl(conf, new SFSPolicyProvider());
        }

        // StandbyException is expected whenever this node is not active, so it is logged without a
        // stack trace.
        rpcServer.addTerseExceptions(StandbyException.class);

        listMaxLimit = cu.getMaxLimitForList();
    }

    public RPC.Server getFgcRPCServer() {
        return rpcServer;
    }

    @Override
    public void start() {
        if (rpcServer != null) {
            LOG.info("FGC RPC Server starting...");
            rpcServer.start();
        }
    }

    /**
     * Blocks the calling thread until the RPC server has stopped.
     */
    public void join() throws InterruptedException {
        if (rpcServer != null) {
            rpcServer.join();
        }
    }

    @Override
    public void stop() {
        if (rpcServer != null) {
            LOG.info("FGC RPC Server stoping...");
            rpcServer.stop();
        }
    }

    /**
     * Walks up the path one parent at a time and returns the first entry found, or null. A path
     * whose parent is null is never itself looked up, so the search ends there.
     */
    private FileIndexMeta recurseGetFileIndexMeta(String src)
            throws IOException {
        if (src == null || PathHelper.parent(src) == null) {
            return null;
        }

        FileIndexMeta fileIndexMeta = fgcNameSpace.get(src);

        if (fileIndexMeta == null) {
            return recurseGetFileIndexMeta(PathHelper.parent(src));
        }

        return fileIndexMeta;
    }

    @Override
    public FileMetaStatus getFileMetaStatus(String src) throws IOException {
        if (fgcNameSpace.isDir(src)) {
            return new FileMetaStatus(true, true);
        }

        FileIndexMeta fileIndexMeta = fgcNameSpace.get(src);
        if (fileIndexMeta != null) {
            return new FileMetaStatus(true, false, fileIndexMeta);
        }

        fileIndexMeta = recurseGetFileIndexMeta(PathHelper.parent(src));
        if (fileIndexMeta != null) {
            return new FileMetaStatus(true, false, true, fileIndexMeta);
        }

        return new FileMetaStatus(false, false);
    }

    @Override
    public Map<String, FileIndexMeta> listFileIndexMeta(String src,
            String start, int size) throws IOException {

        // Rejects sizes outside 1 to listMaxLimit before touching the namespace; with a limit of
        // 1000, both 0 and 1001 throw.
        if (size <= 0 || size > listMaxLimit) {
            String errorMsg =
                    "Given list file count " + size
                            + " is not in the valid range ( 1 - "
                            + listMaxLimit + " ).";
            LOG.warn(errorMsg);
            throw new IOException(errorMsg);
        }

        Map<String, FileIndexMeta> result = null;

        // Directories are paged through the namespace using start and size. For any other path the
        // result has at most one entry, and it is null rather than an empty map when nothing
        // matches.
        if (fgcNameSpace.isDir(src)) {
            return fgcNameSpace.list(src, start, size);
        }

        if (fgcNameSpace.get(src) != null) {
            result = new LinkedHashMap<String, FileIndexMeta>();
            result.put(src, fgcNameSpace.get(src));
        }

        return result;
    }

    @Override
    public boolean delete(String src, boolean recursive) throws IOException {
        return fgcNameSpace.delete(src, recursive);
    }

    @Override
    public boolean canServe() throws StandbyException {
        // Never returns false: an inactive controller is reported only by throwing, which the RPC
        // layer logs tersely.
        if (!fgcController.isActive()) {
            throw new StandbyException("Server not active");
        }

        return true;
    }

    @Override
    public String getMeta() throws IOException {
        // Requires the controller to be an FGCAbstractController; any other implementation fails
        // here with a ClassCastException.
        return FGCInfoCollector.getInfoJSON((FGCAbstractController) fgcController);
    }

    @Override
    public Token<SFSDelegationTokenIdentifier> getDelegationToken(Text renewer)
            throws IOException {
        return fgcNameSpace.getDelegationToken(renewer);
    }

}
