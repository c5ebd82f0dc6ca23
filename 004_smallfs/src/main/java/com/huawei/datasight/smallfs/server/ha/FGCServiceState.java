/*
 * States a service instance can be in, such as active or standby.
 */
package com.huawei.datasight.smallfs.server.ha;

public enum FGCServiceState {
    ACTIVE, STANDBY, FAULTY, SAFEMODE, PASSIVE_ACTIVE
}
