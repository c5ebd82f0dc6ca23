package com.huawei.datasight.ai.demo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.data.UQueryDataHandler;
import com.huawei.datasight.ai.demo.data.uquery.CarResultSet;
import com.huawei.datasight.ai.demo.data.uquery.DataType;
import com.huawei.datasight.ai.demo.model.UQueryCar;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.uquery.UQueryServer;

/**
 * UQueryDataManager with use.dummy.data=false against the UQuery/IAM stand-in, started at the port
 * of uquery.url on a table of passes written here. The token comes from uquery.iam.url.
 */
public class UQueryDataManagerTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final String FROM = "2017-05-02 08:00:00";
  private static final String TO = "2017-05-02 09:00:00";
  private static UQueryServer server;

  @BeforeClass
  public static void startUQuery() throws Exception {
    Field field = AppConf.class.getDeclaredField("properties");
    field.setAccessible(true);
    ((Properties) field.get(AppConf.instance())).setProperty("use.dummy.data", "false");

    // In the hour: 10, 6, 4, 3, 2 and 1 passes at six junctions, 3 at a junction with no location.
    List<String> rows = new ArrayList<>();
    String[] junctions = {"10300201", "10300202", "10300203", "02010070", "02010071", "nosuch"};
    int[] passes = {10, 6, 4, 3, 2, 3};
    for (int j = 0; j < junctions.length; j++) {
      for (int i = 0; i < passes[j]; i++) {
        rows.add(String.format("CAR%d,2017-05-02 08:%02d:30,%s", i, 10 + 4 * i - j, junctions[j]));
      }
    }
    rows.add("O'B\\1,2017-05-02 08:20:00,02010072");
    rows.add("CAR0,2017-05-02 09:00:01,10300203");
    // Next day: 250 passes of one car, one a minute from 08:00.
    for (int i = 0; i < 250; i++) {
      rows.add(String.format("PAGED,2017-05-03 %02d:%02d:00,Gate0568", 8 + i / 60, i % 60));
    }
    File csv = tmp.newFile("kakou.csv");
    Files.write(csv.toPath(), rows, StandardCharsets.UTF_8);
    server = new UQueryServer(new URL(AppConf.instance().get(UQueryDataHandler.URL)).getPort(), csv);
  }

  @AfterClass
  public static void stopUQuery() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  private static List<String> column(JSONArray array, String key) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      values.add(array.getJSONObject(i).getString(key));
    }
    return values;
  }

  /**
   * Map: counts per junction, busiest first. Six entries: midIndex 3, high (10+3)/2 = 6, medium
   * (3+1)/2 = 2, both strict, so 6 is medium and 2 is low. Table: the car's passes in time order.
   */
  @Test
  public void mapLevelsAndTableOfACar() {
    JSONObject data = JSON.parseObject(new UQueryDataManager().getUQueryData(FROM, TO, "CAR9"));
    JSONArray map = data.getJSONArray("mapData");
    assertEquals(Arrays.asList("10300201", "10300202", "10300203", "02010070", "02010071", "02010072"),
        column(map, "monitId"));
    assertEquals(Arrays.asList("10", "6", "4", "3", "2", "1"), column(map, "carCount"));
    assertEquals(Arrays.asList("high", "medium", "medium", "medium", "low", "low"), column(map, "level"));
    assertEquals("31.2891", map.getJSONObject(0).getJSONObject("location").getString("latitude"));
    JSONArray table = data.getJSONArray("tableData");
    assertEquals(Arrays.asList("2017-05-02 08:46"), column(table, "time"));
    assertEquals(Arrays.asList("10300201"), column(table, "monitId"));

    // quote and backslash in the car number reach the SQL escaped
    table = JSON.parseObject(new UQueryDataManager().getUQueryData(FROM, TO, "O'B\\1")).getJSONArray("tableData");
    assertEquals(Arrays.asList("02010072"), column(table, "monitId"));
  }

  /** 250 rows are fetched in pages of 100 as result_count tells; fewer than 4 junctions take levels in order. */
  @Test
  public void allPagesOfALongResult() {
    JSONObject data = JSON.parseObject(
        new UQueryDataManager().getUQueryData("2017-05-03 00:00:00", "2017-05-03 23:59:59", "PAGED"));
    assertEquals("high", data.getJSONArray("mapData").getJSONObject(0).getString("level"));
    List<String> times = column(data.getJSONArray("tableData"), "time");
    assertEquals(250, times.size());
    assertEquals("2017-05-03 08:00", times.get(0));
    assertEquals("2017-05-03 09:40", times.get(100));
    assertEquals("2017-05-03 12:09", times.get(249));
  }

  @Test
  public void carsOfAJunctionAndAFailedJob() {
    UQueryDataManager manager = new UQueryDataManager();
    JSONObject data = JSON.parseObject(manager.getAllCars(FROM, TO, "10300203"));
    JSONArray cars = data.getJSONArray("junctionDetailData");
    assertEquals(Arrays.asList("CAR0", "CAR1", "CAR2", "CAR3"), column(cars, "carNumber"));
    assertEquals("2017-05-02 08:08", cars.getJSONObject(0).getString("time"));
    assertEquals(FROM, data.getString("startDateTime"));

    // the service fails the job on a time it can't read: no rows, no exception
    data = JSON.parseObject(manager.getAllCars("yesterday", TO, "10300203"));
    assertEquals(0, data.getJSONArray("junctionDetailData").size());
    assertEquals(0, JSON.parseObject(manager.getUQueryData("yesterday", TO, "CAR0")).getJSONArray("mapData").size());
  }

  /**
   * The handler's clients while a case names this class in the JAX-RS builder property: each is
   * kept, and the first status poll is answered RUNNING.
   */
  public static class Clients extends JerseyClientBuilder {
    static final List<JerseyClient> BUILT = new ArrayList<>();
    static boolean running;

    @Override
    public JerseyClient build() {
      JerseyClient client = super.build();
      BUILT.add(client);
      return client.register((ClientRequestFilter) request -> {
        if (running && request.getUri().getPath().endsWith("/status")) {
          running = false;
          request.abortWith(Response.ok("{\"status\":\"RUNNING\"}").build());
        }
      });
    }
  }

  /** A job still running at the first status poll is polled again, and every client is closed. */
  @Test
  public void jobPolledTwice() {
    System.setProperty(ClientBuilder.JAXRS_DEFAULT_CLIENT_BUILDER_PROPERTY, Clients.class.getName());
    Clients.running = true;
    try {
      JSONObject data = JSON.parseObject(new UQueryDataManager().getAllCars(FROM, TO, "10300202"));
      assertEquals(6, data.getJSONArray("junctionDetailData").size());
    } finally {
      System.clearProperty(ClientBuilder.JAXRS_DEFAULT_CLIENT_BUILDER_PROPERTY);
    }
    assertFalse(Clients.running);
    for (JerseyClient client : Clients.BUILT) {
      assertTrue(client.isClosed());
    }
  }

  /** Two requests turning result rows into cars at once each get their own rows' times. */
  @Test
  public void rowsOfTwoRequestsAtOnce() throws Exception {
    List<CarResultSet> results = new ArrayList<>();
    for (long start : new long[] {0L, 1493683200000L}) {
      CarResultSet rs = new CarResultSet();
      rs.setRows(new ArrayList<>());
      for (long time = start; time < start + 50000 * 61000L; time += 61000) {
        rs.getRows().add(Arrays.asList(String.valueOf(time), "CAR"));
      }
      results.add(rs);
    }
    ExecutorService threads = Executors.newFixedThreadPool(2);
    List<Future<List<UQueryCar>>> cars = new ArrayList<>();
    for (CarResultSet rs : results) {
      cars.add(threads.submit(() -> rs.getCarData(DataType.JUNCTION_DETAIL)));
    }
    threads.shutdown();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    for (int i = 0; i < results.size(); i++) {
      List<List<String>> rows = results.get(i).getRows();
      List<UQueryCar> got = cars.get(i).get();
      int wrong = 0;
      for (int row = 0; row < rows.size(); row++) {
        String time = format.format(new Date(Long.parseLong(rows.get(row).get(0))));
        wrong += time.equals(got.get(row).getTime()) ? 0 : 1;
      }
      assertEquals(0, wrong);
    }
  }

  /** Rows that are not two cells, whose first cell is no number or whose junction has no location are skipped. */
  @Test
  public void resultRowsThatAreSkipped() {
    CarResultSet rs = JSON.parseObject("{\"is_success\":true,\"row_count\":5,\"rows\":[[5,\"10300201\"],"
        + "[\"x\",\"10300202\"],[7,\"nosuch\"],[1,\"10300203\",\"AA\"],[9,\"10300203\"]]}", CarResultSet.class);
    List<UQueryCar> map = rs.getCarData(DataType.MAP);
    assertEquals(2, map.size());
    assertEquals(9, map.get(1).getCarCount());
    List<UQueryCar> detail = rs.getCarData(DataType.JUNCTION_DETAIL);
    assertEquals(Arrays.asList("10300201", "nosuch", "10300203"),
        Arrays.asList(detail.get(0).getCarNumber(), detail.get(1).getCarNumber(), detail.get(2).getCarNumber()));
  }
}
