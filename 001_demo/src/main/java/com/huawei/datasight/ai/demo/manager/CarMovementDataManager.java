/*
 * Serves yesterday's car movement data as JSON, timing each call with APIPerfLogger. On a cache
 * miss it takes junctions from the built-in sample when AppConf.useDummyData is set, and from
 * OBSDataHandler otherwise. It wraps them in a CarMovement stamped with yesterday's date and
 * caches that object under the yesterday key. The cache lives per instance, so each manager loads
 * its own data once per distinct key.
 */
package com.huawei.datasight.ai.demo.manager;

import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.OBSDataHandler;
import com.huawei.datasight.ai.demo.model.CarMovement;
import com.huawei.datasight.ai.demo.model.Junction;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.util.APIPerfLogger;
import com.huawei.datasight.ai.demo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarMovementDataManager {

  private OBSDataHandler obsData = new OBSDataHandler();
  /**
   * Keyed by the string getYesterday returns; entries are never removed, so one is added for each
   * new day this instance sees.
   */
  private Map<String, CarMovement> cache = new HashMap<>();

  public String getCarMovementData() {
    APIPerfLogger t = new APIPerfLogger();
    t.start();
    String yesterday = obsData.getYesterday();
    CarMovement carMovement = null;
    if (cache.containsKey(yesterday)) {
      carMovement = cache.get(yesterday);
    }
    else {
      List<Junction> carMovementData = null;
      if(AppConf.useDummyData()) {
        carMovementData = getCarMovementDummyData();
      }else {
        carMovementData = obsData.getCarMovementData();
      }
      carMovement = new CarMovement(carMovementData);
      carMovement.setTime(obsData.getYesterdayDate());
      // Only non-empty results are cached, so an empty load is retried on the next call instead of
      // being served for the rest of the day.
      if (carMovementData.size() != 0) {
        cache.put(yesterday, carMovement);
      }
    }

    // Serialization runs on every call, cache hits included, so any change made to a cached
    // CarMovement shows up in later replies.
    String jsonString = Util.json(carMovement);
    t.end("getCarMovementData");
    return jsonString;
  }

  /**
   * Nine sample junctions that share one origin location, with throughput falling from 95 to 10
   * and levels going high, then medium, then low in that order.
   */
  public List<Junction> getCarMovementDummyData() {
    Junction j1 = new Junction("上海 - 浦江饭店", 95, new Location("上海", "121.4648", "31.2891"),
        new Location("浦江饭店", "121.491", "30.8441"), "high");
    Junction j2 = new Junction("上海 - 有利大楼", 90, new Location("上海", "121.4648", "31.2891"),
        new Location("有利大楼", "121.487", "31.2361"), "high");
    Junction j3 = new Junction("上海 - 外滩中心", 80, new Location("上海", "121.4648", "31.2891"),
        new Location("外滩中心", "121.5836", "30.9345"), "medium");
    Junction j4 = new Junction("上海 - 金茂大厦", 60, new Location("上海", "121.4648", "31.2891"),
        new Location("金茂大厦", "121.501", "31.0"), "medium");
    Junction j5 = new Junction("上海 - 明天廣場", 50, new Location("上海", "121.4648", "31.2891"),
        new Location("明天廣場", "121.465", "31.232"), "medium");
    Junction j6 = new Junction("上海 - 睿麗酒店", 40, new Location("上海", "121.4648", "31.2891"),
        new Location("睿麗酒店", "121.748", "31.222"), "medium");
    Junction j7 = new Junction("上海 - 上海大厦", 30, new Location("上海", "121.4648", "31.2891"),
        new Location("上海大厦", "121.486", "31.2444"), "low");
    Junction j8 = new Junction("上海 - 淀山湖", 20, new Location("上海", "121.4648", "31.2891"),
        new Location("淀山湖", "120.971", "31.12"), "low");
    Junction j9 = new Junction("上海 - 摩西会堂", 10, new Location("上海", "121.4648", "31.2891"),
        new Location("摩西会堂", "121.509", "31.2544"), "low");


    List<Junction> junctions = new ArrayList<>();
    junctions.add(j1);
    junctions.add(j2);
    junctions.add(j3);
    junctions.add(j4);
    junctions.add(j5);
    junctions.add(j6);
    junctions.add(j7);
    junctions.add(j8);
    junctions.add(j9);
    return junctions;

  }


  public static void main(String[] args) {
    CarMovementDataManager carDataManager = new CarMovementDataManager();
    String carMovementData = carDataManager.getCarMovementData();
    System.out.println(carMovementData);
  }

}
