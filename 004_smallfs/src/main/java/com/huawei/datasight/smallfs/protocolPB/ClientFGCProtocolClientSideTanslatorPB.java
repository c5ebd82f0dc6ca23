/*
 * Client-side adapter that turns each ClientFGCProtocol call into a protobuf request, sends it
 * through the ClientFGCProtocolPB proxy given to the constructor, and converts the reply back with
 * PBHelper. Every call catches the ServiceException that wraps a server-side failure and rethrows
 * it through ProtobufHelper.getRemoteException. Callers therefore see the server's error as an
 * IOException. close releases the proxy through RPC.stopProxy.
 */
package com.huawei.datasight.smallfs.protocolPB;

import com.google.protobuf.ServiceException;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.protocol.ClientFGCProtocol;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.DeleteRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.DeleteResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetDelegationTokenRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetDelegationTokenResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetFileMetaStatusRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetFileMetaStatusResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetMetaRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetMetaResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.ListFileIndexMetaRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.ListFileIndexMetaResponseProto;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufHelper;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.security.token.Token;

/**
 * This class is the client side translator to translate the requests made on
 * {@link ClientFGCProtocol} interfaces to the RPC server implementing
 * {@link ClientFGCProtocolPB}.
 */
public class ClientFGCProtocolClientSideTanslatorPB implements
		ClientFGCProtocol, Closeable {
	/** RpcController is not used and hence is set to null */
	private final ClientFGCProtocolPB rpcProxy;

	public ClientFGCProtocolClientSideTanslatorPB(ClientFGCProtocolPB rpcProxy) {
		this.rpcProxy = rpcProxy;
	}

	@Override
	public FileMetaStatus getFileMetaStatus(String src) throws IOException {
		GetFileMetaStatusRequestProto requestProto = GetFileMetaStatusRequestProto
				.newBuilder().setSrc(src).build();

		try {
			GetFileMetaStatusResponseProto responseProto = rpcProxy
					.getFileMetaStatus(null, requestProto);
			// The server replies with an empty message when it found no status, so an absent field
			// maps back to null here.
			if (!responseProto.hasFileMetaStatus()) {
				return null;
			}
			return PBHelper.convert(responseProto.getFileMetaStatus());
		} catch (ServiceException e) {
			throw ProtobufHelper.getRemoteException(e);
		}
	}

	@Override
	public Map<String, FileIndexMeta> listFileIndexMeta(String src,
			String start, int size) throws IOException {
		ListFileIndexMetaRequestProto.Builder builder = ListFileIndexMetaRequestProto
				.newBuilder();
		builder.setSrc(src).setSize(size);
		// Protobuf builder setters reject null, so start is set only when given; for an unset
		// start the server reads the field's default.
		if (start != null) {
			builder.setStart(start);
		}

		try {
			ListFileIndexMetaResponseProto responseProto = rpcProxy
					.listFileIndexMeta(null, builder.build());
			// PBHelper rebuilds the entries into a LinkedHashMap in the order the server wrote
			// them. A reply with no entries yields an empty map rather than null.
			return PBHelper.convert(responseProto);
		} catch (ServiceException e) {
			throw ProtobufHelper.getRemoteException(e);
		}

	}

	@Override
	public boolean delete(String src, boolean recursive) throws IOException {
		DeleteRequestProto requestProto = DeleteRequestProto.newBuilder()
				.setSrc(src).setRecursive(recursive).build();
		try {
			DeleteResponseProto responseProto = rpcProxy.delete(null,
					requestProto);
			return responseProto.getResult();
		} catch (ServiceException e) {
			throw ProtobufHelper.getRemoteException(e);
		}
	}

	@Override
	public void close() throws IOException {
		// RPC.stopProxy closes the connection behind the proxy; the translator holds no other
		// resource.
		RPC.stopProxy(rpcProxy);
	}

	@Override
	public String getMeta() throws IOException {
		// The request has no fields; the whole answer is the string carried in the reply.
		GetMetaRequestProto requestProto = GetMetaRequestProto.newBuilder()
				.build();

		try {
			GetMetaResponseProto responseProto = rpcProxy.getMeta(null,
					requestProto);
			return responseProto.getMetaData();
		} catch (ServiceException e) {
			throw ProtobufHelper.getRemoteException(e);
		}
	}

	@Override
	public Token<SFSDelegationTokenIdentifier> getDelegationToken(Text renewer)
			throws IOException {
		GetDelegationTokenRequestProto.Builder builder = GetDelegationTokenRequestProto.newBuilder();

		// The renewer is optional in the request: a null renewer leaves the field unset, and the
		// server then passes null on as the renewer.
		if (renewer != null && renewer.toString() != null) {
			builder.setRenewer(renewer.toString());
		}

		GetDelegationTokenRequestProto requestProto = builder.build();

		try {
			GetDelegationTokenResponseProto responseProto = rpcProxy
					.getDelegationToken(null, requestProto);
			// No token in the reply means the server returned null, which is handed back to the
			// caller as null.
			if (!responseProto.hasToken()) {
				return null;
			}

			return PBHelper.convertDelegationToken(responseProto.getToken());
		} catch (ServiceException e) {
			throw ProtobufHelper.getRemoteException(e);
		}

	}

}
