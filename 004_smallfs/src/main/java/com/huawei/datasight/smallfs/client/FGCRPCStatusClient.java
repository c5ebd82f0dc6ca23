/*
 * Command-line probe that asks one FGC server for its status string and prints the server's state.
 * main puts the single "host:port" argument into fgc.services. The constructor turns that value
 * into an address and a protobuf RPC proxy. getMeta fetches the status text, and processMeta picks
 * the current host state out of it.
 */
package com.huawei.datasight.smallfs.client;

import com.huawei.datasight.smallfs.conf.SmallFSConfiguration;
import com.huawei.datasight.smallfs.protocol.ClientFGCProtocol;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolClientSideTanslatorPB;
import com.huawei.datasight.smallfs.protocolPB.ClientFGCProtocolPB;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;

/**
 * Provides FGC status operations<br>
 * It calls @see ClientFGCProtocolClientSideTanslatorPB to transfer requests to server
 */
public class FGCRPCStatusClient {
    private final ClientFGCProtocol client;

    /**
     * Instantiates a new fGC rpc client.
     *
     * @param conf the configuration @see SmallFSConfiguration
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FGCRPCStatusClient(Configuration conf) throws IOException {
        RPC.setProtocolEngine(conf, ClientFGCProtocolPB.class, ProtobufRpcEngine.class);
        long version = RPC.getProtocolVersion(ClientFGCProtocolPB.class);

        this.client = formNonHAProxy(conf, version);

    }

    private ClientFGCProtocol formNonHAProxy(Configuration conf, long version) throws IOException {
        // Throws an IOException early when the key is absent, and again when the value is not a
        // usable host:port pair.
        String service = conf.get("fgc.services");
        if (service == null) {
            throw new IOException("Conf is not correct, please check fgc.services in smallfs-site.xml");
        }
        InetSocketAddress address = formInetAddress(conf.get("fgc.services"));
        if (address == null) {
            throw new IOException("address incorrect");
        }
        ClientFGCProtocolPB proxy = RPC.getProtocolProxy(ClientFGCProtocolPB.class, version, address, conf).getProxy();

        return new ClientFGCProtocolClientSideTanslatorPB(proxy);

    }

    public String getMeta() throws IOException {
        return client.getMeta();
    }

    /**
     * Returns null unless splitting on ":" gives exactly two parts and the second part parses as
     * an integer. "fgc1:9000" yields host fgc1 and port 9000, while "fgc1" or "fgc1:x" yield null.
     * A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException, which main
     * catches.
     */
    private InetSocketAddress formInetAddress(String address) {
        String[] addressSplit = address.split(":");
        try {
            if (addressSplit.length != 2) {
                return null;
            }
            return new InetSocketAddress(addressSplit[0], new Integer(addressSplit[1]).intValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void main(String[] args) {
        boolean outFlag = false;

        // Any other argument count only prints the usage hint.
        if (args.length == 1) {
            SmallFSConfiguration.init();
            Configuration conf = new Configuration();
            conf.set("fgc.services", args[0]);
            String meta = null;
            try {
                FGCRPCStatusClient rpcClinet = new FGCRPCStatusClient(conf);
                meta = rpcClinet.getMeta();
            } catch (IOException | IllegalArgumentException e) {
                System.out.println("Error getting meta" + e.toString());
            }

            // meta stays null when connecting or the call failed; in that case only the generic
            // error line is printed.
            if (meta != null) {
                outFlag = processMeta(outFlag, meta);
            }

            // catch all.
            if (!outFlag) {
                System.out.println("Error getting status, check logs");
            }

        } else {
            System.out.println("Please specify one argument as fgcservice server:port");
        }

    }

    /**
     * Requires more than two "#"-separated fields. The first field that starts with "Current host
     * State" and splits on ":" into exactly two parts has its value printed, and the result
     * becomes true. For "x#y#Current host State:active" it prints "Current state :active". When no
     * field matches, the incoming flag is returned unchanged.
     */
    private static boolean processMeta(boolean outFlag, String meta) {
        String[] fields = meta.split("#");
        if (fields.length > 2) {
            for (String field : fields) {
                if (field.startsWith("Current host State")) {
                    String[] keyAndValue = field.split(":");
                    if (keyAndValue.length == 2) {
                        System.out.println("Current state :" + keyAndValue[1]);
                        outFlag = true;
                        break;
                    }
                }
            }
        }
        return outFlag;
    }

}
