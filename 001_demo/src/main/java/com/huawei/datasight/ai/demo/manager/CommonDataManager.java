/*
 * Serializes every location that LocationStore.getAllLocation returns into one JSON string for
 * callers asking for all junctions; main prints that string.
 */
package com.huawei.datasight.ai.demo.manager;

import com.huawei.datasight.ai.demo.data.LocationStore;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.util.Util;

import java.util.Collection;

public class CommonDataManager {
  public String getAllJunctions() {
    Collection<Location> locations = LocationStore.getAllLocation();
    return Util.json(locations);
  }

  public static void main(String[] args) {
    CommonDataManager commonDataManager = new CommonDataManager();
    System.out.println(commonDataManager.getAllJunctions());
  }
}
