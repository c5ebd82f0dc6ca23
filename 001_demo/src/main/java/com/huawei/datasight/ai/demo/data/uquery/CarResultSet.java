/*
 * Holds one query reply (success flag, row count and rows of string cells) and turns its rows into
 * UQueryCar objects. getCarData keeps only two-cell rows whose first cell parses as a long. Except
 * for JUNCTION_DETAIL, it also resolves the second cell through LocationStore and drops rows that
 * have no mapping. The DataType then picks which UQueryCar constructor is used. main fills one
 * from a sample JSON reply with fastjson and prints its rows.
 */
package com.huawei.datasight.ai.demo.data.uquery;

import com.alibaba.fastjson.JSON;
import com.huawei.datasight.ai.demo.data.LocationStore;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.model.UQueryCar;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarResultSet {

  private static final Logger LOG = LoggerFactory.getLogger(CarResultSet.class);
  private String isSuccess;
  private int rowCount;
  private List<List<String>> rows;


  public String getIsSuccess() {
    return isSuccess;
  }

  public void setIsSuccess(String isSuccess) {
    this.isSuccess = isSuccess;
  }

  public int getRowCount() {
    return rowCount;
  }

  public void setRowCount(int rowCount) {
    this.rowCount = rowCount;
  }

  public List<List<String>> getRows() {
    return rows;
  }

  public void setRows(List<List<String>> rows) {
    this.rows = rows;
  }

  /**
   * Returns a new list, empty when rows is null, in row order. Example with MAP: the row ["12",
   * "m1"], where m1 has a known location, gives a car for m1 whose car count is 12, because MAP
   * reads the first cell as a count rather than a time.
   */
  public List<UQueryCar> getCarData(DataType dataType) {
    List<UQueryCar> result = new ArrayList<>();
    if (rows == null) {
      return result;
    }

    for (List<String> row : rows) {
      // Rows of any other width are logged and skipped, so a three-cell row like the one in main
      // yields nothing.
      if (row.size() != 2) {
        LOG.warn("data {} is not valid. skipping it", row);
        continue;
      }
      long timeStamp = 0;
      try {
        timeStamp = Long.parseLong(row.get(0));
      }
      catch (NumberFormatException e) {
        LOG.warn("Data {} can not be parsed to long. skipping the record", row.get(0));
        continue;
      }
      String monitId = null;
      Location location = null;
      // JUNCTION_DETAIL passes the second cell straight to UQueryCar, so its rows are never
      // dropped for a missing location.
      if (dataType != DataType.JUNCTION_DETAIL) {
        monitId = row.get(1);
        location = LocationStore.getLocation(monitId);
        if (location == null) {
          LOG.warn("There is no monitor id to location mapping for monitor id {}. skipping the record", monitId);
          continue;
        }
      }
      UQueryCar car = null;
      if (dataType == DataType.MAP) {
        car = new UQueryCar(monitId, location);
        car.setCarCount(timeStamp);
      }
      else if (dataType == DataType.CAR_MAP) {
        car = new UQueryCar(timeStamp, monitId, location);
      }
      else if (dataType == DataType.JUNCTION_DETAIL) {
        car = new UQueryCar(timeStamp, row.get(1));
      }
      result.add(car);

    }
    return result;
  }


  public static void main(String[] args) {
    String json = "{\"is_success\":true,\"message\"" +
            ":\"\",\"job_id\":\"be594201-3e01-4f4e-9a39-25b1140aa074\",\"job_type\":\"QUERY\",\"row_count\":1,\"input_size\":321193," +
            "\"plan\":\"\",\"schema\":[{\"carNumber\":\"string\"},{\"time\":\"timestamp\"}," +
            "{\"kakouID\":\"string\"}],\"rows\":[[\"\u534eAS0BU4\",1493568103000,\"02010070\"]]}";
    CarResultSet rs = JSON.parseObject(json, CarResultSet.class);
    System.out.println(rs.getRows());
  }

}
