/*
 * Node identity that round-trips through one string via fillData and getData.
 */
package com.huawei.datasight.smallfs.server.ha;

public interface FGCNode{

     public void fillData(String data);
     public String getData();
}
