/*
 * Serves high traffic junctions as JSON, timing each call with APIPerfLogger.
 * getHighTrafficJunctions takes them from getHighTrafficAreasList when AppConf.useDummyData is
 * set, and from a RealTimeDataHandler otherwise. The sample list is ten fixed junctions plus 240
 * random ones, sorted by Junction's natural order, after which addLevel overwrites the level of
 * the first seven positions. main prints the sample, then sorts it again and prints its
 * throughputs.
 */
package com.huawei.datasight.ai.demo.manager;

import com.alibaba.fastjson.JSON;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.RealTimeDataHandler;
import com.huawei.datasight.ai.demo.data.RealTimeDataHandlerFactory;
import com.huawei.datasight.ai.demo.model.HighTraffic;
import com.huawei.datasight.ai.demo.model.Junction;
import com.huawei.datasight.ai.demo.model.Location;
import com.huawei.datasight.ai.demo.util.APIPerfLogger;
import com.huawei.datasight.ai.demo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class HighTrafficDataManager {

  private RealTimeDataHandler dataHandler = RealTimeDataHandlerFactory.getRealTimeDataHandler(false);

  public String getHighTrafficJunctions() {
    APIPerfLogger t = new APIPerfLogger();
    t.start();
    HighTraffic highTrafficAreas = null;
    if(AppConf.useDummyData()) {
      highTrafficAreas = getHighTrafficAreasList();
    }else {
      highTrafficAreas = dataHandler.getHighTrafficJunctions();
    }

    // Serialized with fastjson directly rather than through Util.json, which the other managers
    // use.
    String jsonString = JSON.toJSONString(highTrafficAreas);
    t.end("getHighTrafficJunctions");
    return jsonString;
  }


  public HighTraffic getHighTrafficAreasList() {
    // Fixed junctions; the name AP192 is used twice, by j2 and j10, with different locations.
    Junction j1 = new Junction("AP191", 60, new Location("Beijing", "121.363625", "31.2674099679678"),"high");
    Junction j2 = new Junction("AP192", 40, new Location("Shanghai", "121.522179", "31.267406"),"medium");
    Junction j3 = new Junction("AP193", 35, new Location("Shanghai", "121.422179", "31.267407"),"low");
    Junction j4 = new Junction("AP194", 23, new Location("Shanghai", "121.322179", "31.267402"),"low");
    Junction j5 = new Junction("AP195", 18, new Location("Shanghai", "121.222179", "31.267405"),"low");
    Junction j6 = new Junction("AP196", 15, new Location("Shanghai", "121.122179", "31.267404"),"low");
    Junction j7 = new Junction("AP197", 12, new Location("Shanghai", "121.822179", "31.267402"),"low");
    Junction j8 = new Junction("AP198", 10, new Location("Shanghai", "121.922179", "31.267403"),"low");
    Junction j9 = new Junction("AP199", 5, new Location("Hangzhou", "120.290375", "30.1641263431611"),"low");
    Junction j10 = new Junction("AP192", 10, new Location("Shanghai", "121.622179", "31.267401"),"low");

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
    junctions.add(j10);

    // pad the list with randomly generated junctions
    for (int i = 0; i < 240; i++) {
      // throughPut falls in 0 to 99998 and also names the junction, so random junctions can
      // outrank the fixed ones. Names may repeat.
      int throughPut = (int) Math.floor(Math.random() * 99999);
      // digit is 0 to 9 and becomes the first digit after the decimal point of both coordinates.
      int digit = (int) Math.floor(Math.random() * 10);
      // Coordinates are string concatenations; for example, digit = 3 and throughPut = 512 give
      // "121.3512" and "31.3512".
      junctions.add(new Junction("Junction" + throughPut,
              throughPut, new Location(UUID.randomUUID().toString(), "121." + digit + throughPut, "31." + digit + throughPut),"low"));
    }
    // Sorting must come before addLevel, since levels are given by position in the sorted list,
    // not by the level each junction was built with.
    Collections.sort(junctions);
    addLevel(junctions);
    return new HighTraffic(junctions);
  }

  /**
   * Sets positions 0 to 2 to high and 3 to 6 to medium; every later junction keeps its constructor
   * level. The guards are strict, so a list of exactly 3 gets no high levels and a list of exactly
   * 7 gets no medium ones; the 250-entry sample always passes both.
   */
  private void addLevel(List<Junction> junctions) {
    if(junctions.size() > 3) {
      junctions.get(0).setLevel("high");
      junctions.get(1).setLevel("high");
      junctions.get(2).setLevel("high");
    }

    if(junctions.size() > 7) {
      junctions.get(3).setLevel("medium");
      junctions.get(4).setLevel("medium");
      junctions.get(5).setLevel("medium");
      junctions.get(6).setLevel("medium");
    }
  }


  public static void main(String[] args) {
    HighTrafficDataManager trafficManager = new HighTrafficDataManager();
    HighTraffic highTrafficAreasList = trafficManager.getHighTrafficAreasList();
    List<Junction> highTrafficAreas = highTrafficAreasList.getHighTrafficAreas();
    System.out.println(Util.json(highTrafficAreas));

    // Sorts the returned list with the same natural order and prints each throughput, which shows
    // the order the levels were assigned in.
    Collections.sort(highTrafficAreas);
    for (Junction junction : highTrafficAreas) {
      System.out.println(junction.getThroughPut());

    }
  }
}
