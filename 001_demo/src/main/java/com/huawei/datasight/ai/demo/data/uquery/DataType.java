/*
 * Selects how CarResultSet.getCarData reads the two cells of each result row.
 */
package com.huawei.datasight.ai.demo.data.uquery;

public enum DataType {
  MAP, CAR_MAP, JUNCTION_DETAIL
}
