/*
 * Static conversions between the FGC metadata and token types and their protobuf messages, used in
 * both directions by the client and server translators. Each pair copies the same fields both
 * ways, so a value converted to a message and back carries the same fields. Optional parts, such
 * as a status's file index meta, are set only when present and restored only when present, so a
 * null one stays null across the wire.
 */
package com.huawei.datasight.smallfs.protocolPB;

import com.google.protobuf.ByteString;
import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.FileIndexMetaProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.FileMetaStatusProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.KVFileIndexMetaProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.ListFileIndexMetaResponseProto;
import com.huawei.datasight.smallfs.protocol.proto.ClientFGCProtocolProtos.TokenProto;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;

/**
 * Utilities for converting protobuf classes to corresponding FGC data types.
 */
public final class PBHelper {
	
	/**
	 * Private constructor: the class holds only static methods.
	 */
	private PBHelper(){
		
	}
	
	public static FileIndexMeta convert(
			FileIndexMetaProto fileIndexMetaProto) {
		// Copies path, length and offset, so a meta with length 1024 and offset 0 comes back as a
		// FileIndexMeta with the same path and those same two numbers.
		return new FileIndexMeta(fileIndexMetaProto.getFilePath(),fileIndexMetaProto.getLength(),
				fileIndexMetaProto.getOffset());
	}

	public static FileIndexMetaProto convert(FileIndexMeta fgcFileMeta) {
		return FileIndexMetaProto
				.newBuilder().setFilePath(fgcFileMeta.getFilePath()).setLength(fgcFileMeta.getLength())
				.setOffset(fgcFileMeta.getOffset()).build();
	}

	public static FileMetaStatusProto convert(FileMetaStatus fileMetaStatus) {
		FileMetaStatusProto.Builder builder = FileMetaStatusProto.newBuilder();
		builder.setIsMerged(fileMetaStatus.isMerged());
		builder.setIsDir(fileMetaStatus.isDir());
		builder.setIsParentFile(fileMetaStatus.isParentFile());
		// Skipped when null because a protobuf setter rejects null; the reverse convert then
		// leaves the meta unset.
		if(fileMetaStatus.getFileIndexMeta()!=null){
			builder.setFileIndexMeta(convert(fileMetaStatus.getFileIndexMeta()));			
		}
		return builder.build();
	}

	public static FileMetaStatus convert(
			FileMetaStatusProto fileMetaStatusProto) {
		FileMetaStatus fileMetaStatus = new FileMetaStatus(fileMetaStatusProto.getIsMerged(),fileMetaStatusProto.getIsDir(),fileMetaStatusProto.getIsParentFile());
		if(fileMetaStatusProto.hasFileIndexMeta()){
			fileMetaStatus.setFileIndexMeta(convert(fileMetaStatusProto.getFileIndexMeta()));			
		}
		return fileMetaStatus;
	}
	

	public static Map<String, FileIndexMeta> convert(
			ListFileIndexMetaResponseProto responseProto) {
		List<KVFileIndexMetaProto> kvFileIndexMetaProtos = responseProto.getKvFileIndexMetasList();
		if(kvFileIndexMetaProtos==null){
			return null;
		}
		Map<String, FileIndexMeta> fileIndexMetaMap = new LinkedHashMap<String, FileIndexMeta>();
		for(KVFileIndexMetaProto kvFileIndexMetaProto :kvFileIndexMetaProtos){
			// Each entry's sf key maps to its converted meta. A repeated key keeps the later
			// entry's value at the position of the first one, as LinkedHashMap re-insertion does.
			fileIndexMetaMap.put(kvFileIndexMetaProto.getSf(), convert(kvFileIndexMetaProto.getFileIndexMeta()));
		}
		return fileIndexMetaMap;
	}
	  
	public static TokenProto convert(Token<?> tok) {
	    // Identifier and password bytes are copied into ByteStrings, and kind and service are sent
	    // as strings; convertDelegationToken rebuilds a Token from the same four fields.
	    return TokenProto.newBuilder().
	      setIdentifier(ByteString.copyFrom(tok.getIdentifier())).
	      setPassword(ByteString.copyFrom(tok.getPassword())).
	      setKind(tok.getKind().toString()).
	      setService(tok.getService().toString()).build();
	  }

	public static Token<SFSDelegationTokenIdentifier> convertDelegationToken(
			TokenProto tokenProto) {
		return new Token<SFSDelegationTokenIdentifier>(
				tokenProto.getIdentifier().toByteArray(), tokenProto
						.getPassword().toByteArray(), new Text(tokenProto.getKind()),
				new Text(tokenProto.getService()));
	}
	

}
