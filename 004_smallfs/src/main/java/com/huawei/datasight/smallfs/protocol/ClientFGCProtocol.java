/*
 * Declares the calls an FGC client makes to the FGC server: look up a path's metadata status, page
 * through file index metadata under a path, delete, fetch a metadata string and obtain a
 * delegation token. The annotations name the configuration key for the server's Kerberos principal
 * and the selector that picks a delegation token for the connection.
 */
package com.huawei.datasight.smallfs.protocol;

import com.huawei.datasight.smallfs.meta.FileIndexMeta;
import com.huawei.datasight.smallfs.meta.FileMetaStatus;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenIdentifier;
import com.huawei.datasight.smallfs.security.SFSDelegationTokenSelector;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.KerberosInfo;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenInfo;

/**
 * 
 * This is the interface which the FGC client uses to communicate with 
 * the FGC server. 
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
@KerberosInfo(
		serverPrincipal = "smallfs.hadoop.authentication.kerberos.principal")
@TokenInfo(SFSDelegationTokenSelector.class)
public interface ClientFGCProtocol {

	FileMetaStatus getFileMetaStatus(String src) throws IOException;

	/**
	 * start and size bound one page of results; the client translator leaves start out of the
	 * request when it is null.
	 */
	Map<String, FileIndexMeta> listFileIndexMeta(String src, String start,
			int size) throws IOException;

	boolean delete(String src, boolean recursive) throws IOException;


	String getMeta() throws IOException;


	Token<SFSDelegationTokenIdentifier> getDelegationToken(Text renewer)
			throws IOException;
}
