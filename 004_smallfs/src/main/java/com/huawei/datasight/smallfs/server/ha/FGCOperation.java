/*
 * Kinds of metadata change an edit-log record describes: create or delete.
 */
package com.huawei.datasight.smallfs.server.ha;

public enum FGCOperation {
    CREATE,
    DELETE
}
