package com.huawei.dataaccess.sdk;

import com.huawei.dataaccess.data.iface.request.GetRecordsRequest;
import com.huawei.dataaccess.data.iface.request.GetShardIteratorRequest;
import com.huawei.dataaccess.data.iface.response.GetRecordsResult;
import com.huawei.dataaccess.data.iface.response.GetShardIteratorResult;

/**
 * Stand-in (stubs module, see README) for the DIS stream client interface: only the two calls the
 * demo makes. HwIngestionClient serves them from local files.
 */
public interface DIS {

  GetShardIteratorResult getShardIterator(GetShardIteratorRequest request);

  GetRecordsResult getRecords(GetRecordsRequest request);
}
