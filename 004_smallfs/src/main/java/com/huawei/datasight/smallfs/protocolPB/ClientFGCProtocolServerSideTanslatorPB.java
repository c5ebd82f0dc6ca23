/*
 * Server-side adapter that receives protobuf requests from the RPC layer, calls the matching
 * ServerFGCProtocol method and packs its result into a protobuf reply. getFileMetaStatus,
 * listFileIndexMeta and delete first call canServe, while getMeta and getDelegationToken do not.
 * Any IOException, including a StandbyException from canServe, is wrapped in a ServiceException,
 * which the client translator unwraps back into an IOException. The RpcController argument is
 * never read.
 */
package com.huawei.datasight.smallfs.protocolPB;

import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.protocol.ServerFGCProtocol;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.DeleteRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.DeleteResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetDelegationTokenRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetDelegationTokenResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetFileMetaStatusRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetFileMetaStatusResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetMetaRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.GetMetaResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.KVFileIndexMetaProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.ListFileIndexMetaRequestProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.ListFileIndexMetaResponseProto;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;

/**
 * 
 * Implements the server-side protobuf over RPC mechanism.
 */

public class ClientFGCProtocolServerSideTanslatorPB implements
		ClientFGCProtocolPB {

	/**
	 * All work is delegated to this object; the translator keeps no state of its own.
	 */
	private final ServerFGCProtocol server;// server-side API.

	public ClientFGCProtocolServerSideTanslatorPB(ServerFGCProtocol server) {
		this.server = server;

	}

	/**
	 * Shared empty replies stand for a null result; protobuf messages are immutable, so one
	 * instance can serve every call. The client turns an empty status reply into null and an empty
	 * list reply into an empty map.
	 */
	public final static GetFileMetaStatusResponseProto VOID_GETFILEMETASTATUS_RESPONSE = GetFileMetaStatusResponseProto
			.newBuilder().build();

	public final static ListFileIndexMetaResponseProto VOID_LISTFILEINDEXMETA_RESPONSE = ListFileIndexMetaResponseProto
			.newBuilder().build();

	@Override
	public GetFileMetaStatusResponseProto getFileMetaStatus(
			RpcController controller, GetFileMetaStatusRequestProto request)
			throws ServiceException {
		try {
			// Any exception from canServe stops the call before the lookup; its boolean result is
			// not used here.
			server.canServe();
			FileMetaStatus fileMetaStatus = server.getFileMetaStatus(request
					.getSrc());
			if (fileMetaStatus != null) {
				return GetFileMetaStatusResponseProto
						.newBuilder()
						.setFileMetaStatus(PBHelper.convert(fileMetaStatus))
						.build();
			} else {
				return VOID_GETFILEMETASTATUS_RESPONSE;
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public ListFileIndexMetaResponseProto listFileIndexMeta(
			RpcController controller, ListFileIndexMetaRequestProto request)
			throws ServiceException {
		try {
			server.canServe();
			Map<String, FileIndexMeta> metaMap = server.listFileIndexMeta(
					request.getSrc(), request.getStart(), request.getSize());
			if (metaMap == null) {
				return VOID_LISTFILEINDEXMETA_RESPONSE;
			}
			ListFileIndexMetaResponseProto.Builder builder = ListFileIndexMetaResponseProto.newBuilder();
			// i always equals the number of entries added so far, so each add appends, and entries
			// go out in the map's iteration order, which the client keeps in a LinkedHashMap. For
			// a map with keys a then b, a is written at index 0 and b at index 1.
			int i = 0;
			for (Map.Entry<String, FileIndexMeta> entry : metaMap.entrySet()) {
				builder.addKvFileIndexMetas(
						i,
						KVFileIndexMetaProto.newBuilder().setSf(entry.getKey())
								.setFileIndexMeta(PBHelper.convert(entry.getValue()))
								.build());
				i++;
			}
			return builder.build();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public DeleteResponseProto delete(RpcController controller,
			DeleteRequestProto request) throws ServiceException {
		try {
			server.canServe();
			boolean result = server.delete(request.getSrc(),
					request.getRecursive());
			return DeleteResponseProto.newBuilder().setResult(result).build();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public GetMetaResponseProto getMeta(RpcController controller,
			GetMetaRequestProto request) throws ServiceException {
		String result;
		try {
			// No canServe check runs before this call.
			result = server.getMeta();
			return GetMetaResponseProto.newBuilder().setMetaData(result)
					.build();
		} catch (IOException e) {
			throw new ServiceException(e);
		}

	}

	@Override
	public GetDelegationTokenResponseProto getDelegationToken(
			RpcController controller, GetDelegationTokenRequestProto request)
			throws ServiceException {
		try {
			Text renewer = null;
			// A renewer is built only when the request carries one; otherwise null reaches the
			// server.
			if (request.hasRenewer()) {
				renewer = new Text(request.getRenewer());
			}
			Token<SFSDelegationTokenIdentifier> token = server
					.getDelegationToken(renewer);
			GetDelegationTokenResponseProto.Builder rspBuilder = GetDelegationTokenResponseProto
					.newBuilder();
			// A null token leaves the field unset, which the client reads as no token and returns
			// as null.
			if (token != null) {
				rspBuilder.setToken(PBHelper.convert(token));
			}
			return rspBuilder.build();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

}
