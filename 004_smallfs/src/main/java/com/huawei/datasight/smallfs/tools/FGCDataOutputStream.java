/*
 * Wraps a stream as a DataOutputStream and keeps its own reference so callers can reach the raw
 * stream.
 */
package com.huawei.datasight.smallfs.tools;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class FGCDataOutputStream extends DataOutputStream{

	private OutputStream out;
	
	public FGCDataOutputStream(OutputStream out) {
		super(out);
		this.out = out;
	}
	
	public OutputStream getOutputStream(){
		return out;
	}
}
