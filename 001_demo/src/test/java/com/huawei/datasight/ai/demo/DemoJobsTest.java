/*
 * Runs the demo's managers end to end against files on disk. setUp switches AppConf to real data
 * over the DIS provider by writing into its private properties. It then points the three
 * daily-file folders and dis.data.dir at a fresh temporary folder. Each test writes yesterday's
 * daily files or numbered stream records and calls a manager. It parses the manager's JSON with
 * fastjson and checks names, levels and order column by column. setUp resets only the provider,
 * the dummy flag and the three paths, so any other key a test sets stays on the shared AppConf
 * instance afterwards.
 */
package com.huawei.datasight.ai.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.manager.CarMovementDataManager;
import com.huawei.datasight.ai.demo.manager.CommonDataManager;
import com.huawei.datasight.ai.demo.manager.FakeCarDataManager;
import com.huawei.datasight.ai.demo.manager.HighTrafficDataManager;
import com.huawei.datasight.ai.demo.manager.TrafficStatDataManager;
import com.huawei.datasight.ai.demo.manager.UQueryDataManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The demo's jobs through its managers, on the shipped app.conf and coordinate file, with daily
 * files and DIS stream files written per test. High traffic levels: above 100 high, above 50
 * medium.
 */
public class DemoJobsTest {

  /**
   * A new folder for each test holds the daily folders and the stream folders, so files written by
   * one test are never seen by another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One day in milliseconds (24 * 3600 * 1000 = 86,400,000); subtracting it from now gives
   * yesterday's date for file names and expected values.
   */
  private static final long DAY = 24L * 3600 * 1000;

  /**
   * The three path keys each get their own subfolder because all three kinds of daily file share
   * the same name, yyyyMMdd.txt.
   */
  @Before
  public void setUp() throws Exception {
    set("use.dummy.data", "false");
    set("real.time.data.provider", "dis");
    System.setProperty("dis.data.dir", tmp.getRoot().getPath());
    for (String key : new String[] {AppConf.CAR_MOVEMENT_PATH, AppConf.TRAFFIC_STAT_PATH,
        AppConf.TRAFFIC_STAT_DAILY_INTERVAL_PATH}) {
      set(key, tmp.newFolder().getPath());
    }
  }

  /**
   * Overrides one key of the loaded configuration by reaching the private properties field of
   * AppConf.instance() through reflection, so later reads of that key see the new value.
   */
  private static void set(String key, String value) throws Exception {
    Field field = AppConf.class.getDeclaredField("properties");
    field.setAccessible(true);
    ((Properties) field.get(AppConf.instance())).setProperty(key, value);
  }

  /**
   * Missing parent folders are created first, so stream and daily paths need no preparation;
   * Files.write replaces any existing file.
   */
  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes the exact file OBSDataHandler.readYesterday opens: the folder configured under pathKey,
   * plus yesterday as yyyyMMdd, plus ".txt".
   */
  private static void writeYesterday(String pathKey, String text) throws Exception {
    String name = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - DAY));
    write(new File(AppConf.instance().get(pathKey), name + ".txt"), text);
  }

  /** Writes record seq of the configured shard of stream "highTraffic" or "fakeCar". */
  private void writeRecord(String stream, int seq, String text) throws Exception {
    AppConf conf = AppConf.instance();
    // The layout is temp root / dis.<stream>.streamName / dis.<stream>.shardId / seq, for example
    // .../<stream name>/<shard id>/2 for the second record.
    File shard = new File(new File(tmp.getRoot(), conf.get("dis." + stream + ".streamName")),
        conf.get("dis." + stream + ".shardId"));
    write(new File(shard, String.valueOf(seq)), text);
  }

  /**
   * Collects one field of every element in array order, so a whole ordering can be checked in one
   * go against a List.toString such as "[high, medium]".
   */
  private static List<String> column(JSONArray array, String key) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      values.add(array.getJSONObject(i).getString(key));
    }
    return values;
  }

  /**
   * Expected value of the managers' "time" field, in the same yyyy-MM-dd form as
   * OBSDataHandler.getYesterdayDate.
   */
  private static String yesterdayDate() {
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - DAY));
  }

  /**
   * Needs no daily files. The coordinates are compared as exact strings ("121.4860" keeps its
   * trailing zero), because Location keeps them as they were read.
   */
  @Test
  public void allJunctionsComeFromTheCoordinateFile() {
    JSONArray junctions = JSON.parseArray(new CommonDataManager().getAllJunctions());
    assertEquals(10, junctions.size());
    // If Gate0568 is absent, gate stays null and the test fails with a NullPointerException rather
    // than an assertion message.
    JSONObject gate = null;
    for (int i = 0; i < junctions.size(); i++) {
      if ("Gate0568".equals(junctions.getJSONObject(i).getString("name"))) {
        gate = junctions.getJSONObject(i);
      }
    }
    assertEquals("121.4860", gate.getString("longitude"));
    assertEquals("31.2444", gate.getString("latitude"));
  }

  @Test
  public void everyManagerAnswersFromDummyData() throws Exception {
    set("use.dummy.data", "true");
    // With use.dummy.data true, no file is written. Each count here is the size of the
    // corresponding dummy set.
    assertEquals(9, JSON.parseObject(new CarMovementDataManager().getCarMovementData())
        .getJSONArray("highTrafficAreas").size());
    assertEquals(10, JSON.parseObject(new FakeCarDataManager().getFakeCars())
        .getJSONArray("fakeCars").size());
    assertEquals(250, JSON.parseObject(new HighTrafficDataManager().getHighTrafficJunctions())
        .getJSONArray("highTrafficAreas").size());
    TrafficStatDataManager stats = new TrafficStatDataManager();
    assertEquals(3, JSON.parseObject(stats.getTrafficStatsData()).getJSONArray("highTrafficAreas").size());
    assertEquals(24, JSON.parseObject(stats.getTrafficStatsDailyData("any")).getJSONArray("values").size());

    UQueryDataManager uquery = new UQueryDataManager();
    JSONObject map = JSON.parseObject(uquery.getUQueryData("2017-05-02 08:00:00", "2017-05-02 09:00:00", "x"));
    assertEquals(10, map.getJSONArray("mapData").size());
    assertEquals(5, map.getJSONArray("tableData").size());
    JSONObject detail = JSON.parseObject(uquery.getAllCars("2017-05-02 08:00:00", "2017-05-02 09:00:00", "10300201"));
    assertEquals(10, detail.getJSONArray("junctionDetailData").size());
    assertEquals("{\"junctionDetailData\":[],\"mapData\":[],\"tableData\":[]}", uquery.getEmptyData());
  }

  @Test
  public void carMovementFromYesterdaysFileSkipsBadLines() throws Exception {
    // Traced line by line: 120 is high (above 100), 75 is medium and 10 is low. The line with
    // "nosuch" has an unknown id, and the two-field line fails the three-field count. "xx" fails
    // to parse and the blank line is passed over. Gate0568-Gate0569 at 101 is high, because 101 is
    // above 100.
    writeYesterday(AppConf.CAR_MOVEMENT_PATH, "10300201,10300202,120\n10300202,10300203,75\n"
        + "10300203,10300201,10\n10300201,nosuch,500\n10300201,10300202\n02010070,02010071,xx\n\n"
        + "Gate0568,Gate0569,101\n");
    JSONObject movement = JSON.parseObject(new CarMovementDataManager().getCarMovementData());
    assertEquals(yesterdayDate(), movement.getString("time"));
    JSONArray routes = movement.getJSONArray("highTrafficAreas");
    // Sorted busiest first: 120, 101, 75, 10.
    assertEquals("[10300201 - 10300202, Gate0568 - Gate0569, 10300202 - 10300203, 10300203 - 10300201]",
        column(routes, "srcDestName").toString());
    assertEquals("[high, high, medium, low]", column(routes, "level").toString());
    assertEquals("31.2891", routes.getJSONObject(0).getJSONObject("srcLocation").getString("latitude"));
    assertEquals("121.5090", routes.getJSONObject(1).getJSONObject("destLocation").getString("longitude"));
  }

  @Test
  public void trafficStatsFromYesterdaysFiles() throws Exception {
    // Traced: 30 is low, 160 is high and 51 is medium (above 50). "nosuch" is unknown and "abc"
    // doesn't parse. Gate0568 at 100 is medium, not high, because the threshold is exclusive.
    // Sorted, this gives 160, 100, 51, 30.
    writeYesterday(AppConf.TRAFFIC_STAT_PATH,
        "10300201,30\n10300202,160\n10300203,51\nnosuch,1000\n02010070,abc\nGate0568,100\n");
    // Builds "10300202,10,20,...,240": an id plus 24 hourly counts, so 25 fields.
    StringBuilder daily = new StringBuilder("10300202");
    for (int i = 1; i <= 24; i++) {
      daily.append(',').append(i * 10);
    }
    // The 10300203 line has only 4 fields and is dropped. The Gate0568 copy has its last hour
    // ",240" replaced by ",x", so its parse fails and the whole line is skipped.
    writeYesterday(AppConf.TRAFFIC_STAT_DAILY_INTERVAL_PATH, daily + "\n10300203,1,2,3\n"
        + daily.toString().replace("10300202", "Gate0568").replace(",240", ",x") + "\n");
    TrafficStatDataManager manager = new TrafficStatDataManager();

    JSONObject stats = JSON.parseObject(manager.getTrafficStatsData());
    assertEquals(yesterdayDate(), stats.getString("time"));
    JSONArray junctions = stats.getJSONArray("highTrafficAreas");
    assertEquals("[10300202, Gate0568, 10300203, 10300201]", column(junctions, "junction").toString());
    assertEquals("[high, medium, medium, low]", column(junctions, "level").toString());

    JSONObject day = JSON.parseObject(manager.getTrafficStatsDailyData("10300202"));
    assertEquals("10300202", day.getJSONObject("location").getString("name"));
    assertEquals("01:00", day.getJSONArray("times").getString(0));
    assertEquals("24:00", day.getJSONArray("times").getString(23));
    // The hour "24:00" sits at index 23 and holds 24 * 10 = 240.
    assertEquals(240, day.getJSONArray("values").getIntValue(23));
    // A junction without a stored day comes back as the JSON text null: 10300203 failed the field
    // count and Gate0568 failed the parse.
    assertEquals("null", manager.getTrafficStatsDailyData("10300203"));
    assertEquals("null", manager.getTrafficStatsDailyData("Gate0568"));
  }

  @Test
  public void missingDayGivesEmptyResults() {
    // No file was written, so readYesterday logs a warning and returns no lines; every list is
    // empty and the daily lookup gives null.
    assertEquals(0, JSON.parseObject(new CarMovementDataManager().getCarMovementData())
        .getJSONArray("highTrafficAreas").size());
    TrafficStatDataManager manager = new TrafficStatDataManager();
    assertEquals(0, JSON.parseObject(manager.getTrafficStatsData()).getJSONArray("highTrafficAreas").size());
    assertEquals("null", manager.getTrafficStatsDailyData("10300202"));
  }

  /**
   * An empty shard gives no junctions. Lines "monitId,throughput": bad lines, unknown ids and
   * repeated locations are skipped; the list stops at dis.highTraffic.max.record; both level
   * thresholds are exclusive.
   */
  @Test
  public void highTrafficFromTheStream() throws Exception {
    set("dis.highTraffic.max.record", "4");
    AppConf conf = AppConf.instance();
    // The shard folder exists but holds no record, which gives the empty first answer.
    new File(new File(tmp.getRoot(), conf.get("dis.highTraffic.streamName")), conf.get("dis.highTraffic.shardId"))
        .mkdirs();
    HighTrafficDataManager manager = new HighTrafficDataManager();
    assertEquals(0, JSON.parseObject(manager.getHighTrafficJunctions()).getJSONArray("highTrafficAreas").size());
    // Traced: record 1 gives 10300201 at 101 (high) and 10300202 at 100 (medium). Record 2 adds
    // 10300203 at 51 (medium), after "nosuch", the repeated 10300201 and the unparsable "x" are
    // skipped. Record 3 adds 02010071 at 50 (low), reaching the limit of 4, so Gate0568 is left
    // out.
    writeRecord("highTraffic", 1, "10300201,101\nbad line\n10300202,100");
    writeRecord("highTraffic", 2, "nosuch,500\n10300201,999\n10300203,51\n02010070,x");
    writeRecord("highTraffic", 3, "02010071,50\nGate0568,70");
    JSONArray junctions = JSON.parseObject(manager.getHighTrafficJunctions())
        .getJSONArray("highTrafficAreas");
    assertEquals("[10300201, 10300202, 10300203, 02010071]", column(junctions, "junction").toString());
    assertEquals("[101, 100, 51, 50]", column(junctions, "throughPut").toString());
    assertEquals("[high, medium, medium, low]", column(junctions, "level").toString());
  }

  /**
   * Only the newest record counts. Lines "licence,monitId,time,monitId,time"; a single-field line
   * is the total and ends the record; a record with no fake car keeps the last cars.
   */
  @Test
  public void fakeCarsFromTheNewestRecord() throws Exception {
    // Record 1 is older, so OLD must not appear. In record 2, B2 has an unknown id and B3 has only
    // two fields. "7" is the total, so B5 after it is never read.
    writeRecord("fakeCar", 1, "OLD,10300201,07:00,10300202,07:05\n3");
    writeRecord("fakeCar", 2, "B1,10300201,09:00,10300203,09:01\nB2,nosuch,09:00,10300203,09:02\n"
        + "B3,10300202\nB4,02010070,09:10,10300201,09:11\n7\nB5,10300201,10:00,10300202,10:01");
    FakeCarDataManager manager = new FakeCarDataManager();
    String json = manager.getFakeCars();
    // The location 10300201 occurs in both B1 and B4; this checks the output holds no "$ref"
    // placeholder for it.
    assertFalse(json, json.contains("$ref"));
    JSONObject data = JSON.parseObject(json);
    assertEquals(7, data.getIntValue("totalNumberOfCars"));
    JSONArray cars = data.getJSONArray("fakeCars");
    assertEquals("[B1, B4]", column(cars, "licenceNumber").toString());
    // fastjson prints ["02010070","10300201"]; dropping the quotes and spacing the commas turns it
    // into the List.toString form to compare.
    assertEquals("[02010070, 10300201]", cars.getJSONObject(1).getJSONArray("locations").toString()
        .replace("\"", "").replace(",", ", "));
    assertEquals("09:11", cars.getJSONObject(1).getJSONArray("carList").getJSONObject(1).getString("time"));

    // Record 3 is newer but holds only a total, so the cars asserted are still those of record 2.
    writeRecord("fakeCar", 3, "5");
    assertEquals("[B1, B4]", column(JSON.parseObject(manager.getFakeCars()).getJSONArray("fakeCars"),
        "licenceNumber").toString());
  }
}
