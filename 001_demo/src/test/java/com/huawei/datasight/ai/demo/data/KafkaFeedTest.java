/*
 * Starts a one-node Kafka broker as a child process before all tests and stops it after them.
 * Before starting it, the test switches AppConf to real data over the kafka provider. It then
 * creates the high-traffic and fake-car topics with one partition each. Tests publish records to
 * partition 0 with a plain producer and read the results back through the managers. The broker's
 * config, data and logs live under target/kafka-test, which is wiped at each start, and both tests
 * share the one broker and its topics.
 */
package com.huawei.datasight.ai.demo.data;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.datasight.ai.demo.conf.AppConf;
import com.huawei.datasight.ai.demo.manager.FakeCarDataManager;
import com.huawei.datasight.ai.demo.manager.HighTrafficDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real-time feeds through KafKaDataHandler (real.time.data.provider=kafka) against a local
 * Kafka 3.9 broker in KRaft mode, run in a child JVM on the classpath that kafka/pom.xml resolves
 * (it can't share a classpath with the demo's kafka-clients 2.8), at the port of
 * kafka.bootstrap.servers.
 */
public class KafkaFeedTest {

  /**
   * Holds server.properties, the broker's data and the format, broker and mvn logs.
   */
  private static final File DIR = new File("target/kafka-test");
  /**
   * Stays null if setup fails before the broker is launched; stopBroker checks for that.
   */
  private static Process broker;

  @BeforeClass
  public static void startBroker() throws Exception {
    set("use.dummy.data", "false");
    set("real.time.data.provider", "kafka");
    String bootstrap = AppConf.instance().get("kafka.bootstrap.servers");
    deleteAll(DIR);
    DIR.mkdirs();
    String cp = brokerClasspath();

    int controllerPort;
    // Port 0 lets the operating system pick a free port for the controller listener; the socket is
    // closed at once so the broker can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      controllerPort = socket.getLocalPort();
    }
    Properties props = new Properties();
    // The single node is both broker and controller, and it is the only voter of its quorum (node
    // 1 at the controller port).
    props.setProperty("process.roles", "broker,controller");
    props.setProperty("node.id", "1");
    props.setProperty("controller.quorum.voters", "1@localhost:" + controllerPort);
    // The client listener binds the host:port of kafka.bootstrap.servers, which is the address the
    // producer and admin client here connect to.
    props.setProperty("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://localhost:" + controllerPort);
    props.setProperty("controller.listener.names", "CONTROLLER");
    props.setProperty("log.dirs", new File(DIR, "data").getAbsolutePath());
    // Internal topics would default to a replication factor of 3, which one broker cannot satisfy,
    // so these set it to 1.
    props.setProperty("offsets.topic.replication.factor", "1");
    props.setProperty("transaction.state.log.replication.factor", "1");
    props.setProperty("transaction.state.log.min.isr", "1");
    props.setProperty("group.initial.rebalance.delay.ms", "0");
    File conf = new File(DIR, "server.properties");
    try (OutputStream out = new FileOutputStream(conf)) {
      props.store(out, null);
    }
    // KRaft storage needs a cluster id: 16 ASCII characters of a random UUID, base64url-encoded
    // without padding, give 22 characters.
    String clusterId = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.US_ASCII));
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // The log directory must be formatted with the cluster id before the broker's first start; a
    // non-zero exit fails setup, and details are in format.log.
    assertEquals(0, run(new File(DIR, "format.log"), java, "-cp", cp, "kafka.tools.StorageTool", "format",
        "-t", clusterId, "-c", conf.getPath()));
    // start returns at once. Readiness is not polled here; the topic creation below waits for the
    // broker instead.
    broker = new ProcessBuilder(java, "-cp", cp, "kafka.Kafka", conf.getPath()).redirectErrorStream(true)
        .redirectOutput(new File(DIR, "broker.log")).start();

    Properties client = new Properties();
    client.setProperty("bootstrap.servers", bootstrap);
    // The long timeouts cover a broker that is still starting: createTopics waits up to 120
    // seconds, which also serves as the wait for the broker to come up.
    client.setProperty("default.api.timeout.ms", "120000");
    try (AdminClient admin = AdminClient.create(client)) {
      admin.createTopics(Arrays.asList(
          new NewTopic(AppConf.instance().get("kafka.highTraffic.topic"), 1, (short) 1),
          new NewTopic(AppConf.instance().get("kafka.fakeCar.topic"), 1, (short) 1)))
          .all().get(120, TimeUnit.SECONDS);
    }
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    if (broker != null) {
      broker.destroy();
      // destroy asks the broker to stop; if it hasn't exited within 60 seconds, it is killed
      // outright.
      if (!broker.waitFor(60, TimeUnit.SECONDS)) {
        broker.destroyForcibly().waitFor();
      }
    }
  }

  /** The broker's classpath, written once into target by mvn (on the PATH) from kafka/pom.xml. */
  private static String brokerClasspath() throws Exception {
    File file = new File("target/kafka-broker.classpath");
    // The classpath is cached across runs: mvn runs only when this file is missing, so deleting it
    // forces a new resolution.
    if (!file.isFile()) {
      List<String> mvn = new ArrayList<>(Arrays.asList("mvn", "-q", "-B", "-f", "kafka/pom.xml",
          "dependency:build-classpath", "-Dmdep.outputFile=" + file.getAbsolutePath()));
      // Hands the test JVM's localRepository property to the child mvn, so both use the same local
      // repository.
      if (System.getProperty("localRepository") != null) {
        mvn.add("-Dmaven.repo.local=" + System.getProperty("localRepository"));
      }
      assertEquals(0, run(new File(DIR, "mvn.log"), mvn.toArray(new String[0])));
    }
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
  }

  /**
   * Blocks with no time limit until the command exits, merging its output into log, and returns
   * the exit code.
   */
  private static int run(File log, String... command) throws Exception {
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
  }

  /**
   * Deletes depth first, children before their folder, since File.delete leaves a non-empty
   * directory in place; for a missing path, listFiles returns null and nothing happens.
   */
  private static void deleteAll(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteAll(child);
      }
    }
    file.delete();
  }

  private static void set(String key, String value) throws Exception {
    Field field = AppConf.class.getDeclaredField("properties");
    field.setAccessible(true);
    ((Properties) field.get(AppConf.instance())).setProperty(key, value);
  }

  private static void send(String topic, List<String> values) throws Exception {
    Properties props = new Properties();
    props.setProperty("bootstrap.servers", AppConf.instance().get("kafka.bootstrap.servers"));
    props.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    props.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    // Each value goes to partition 0 with a null key. Waiting on every send's future stores the
    // records in list order before any manager reads them.
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
      for (String value : values) {
        producer.send(new ProducerRecord<String, String>(topic, 0, null, value)).get();
      }
    }
  }

  /**
   * Only the last kafka.batchNumber (100) records are read: the busy junction of the first of 101
   * records is left out. Within them the first line per junction counts; levels by the thresholds.
   */
  @Test
  public void highTrafficFromTheLastBatchOfRecords() throws Exception {
    List<String> records = new ArrayList<>();
    // This is record 0 of 101. Only the last 100 are read, so 10300203 at 999 must not appear.
    records.add("10300203,999");
    records.add("10300201,150\n10300202,70\nnosuch,300\nbad");
    // These 98 records repeat 10300202, whose first line in the window (70, medium) already
    // counts, so they add nothing.
    for (int i = 0; i < 98; i++) {
      records.add("10300202,80");
    }
    records.add("02010070,20");
    send(AppConf.instance().get("kafka.highTraffic.topic"), records);

    JSONArray areas = JSON.parseObject(new HighTrafficDataManager().getHighTrafficJunctions())
        .getJSONArray("highTrafficAreas");
    // The result is 10300201 at 150 (high, above 100), 10300202 at 70 (medium, above 50) and
    // 02010070 at 20 (low). "nosuch" and "bad" are skipped.
    assertEquals(3, areas.size());
    String[][] expected = {{"10300201", "150", "high"}, {"10300202", "70", "medium"}, {"02010070", "20", "low"}};
    for (int i = 0; i < expected.length; i++) {
      JSONObject area = areas.getJSONObject(i);
      assertEquals(expected[i][0], area.getString("junction"));
      assertEquals(expected[i][1], area.getString("throughPut"));
      assertEquals(expected[i][2], area.getString("level"));
    }
  }

  /**
   * An empty topic gives no fake cars. They come from the newest record alone; its one-field line
   * is the total.
   */
  @Test
  public void fakeCarsFromTheNewestRecord() throws Exception {
    FakeCarDataManager manager = new FakeCarDataManager();
    // Called before anything is sent, so the topic is empty.
    assertEquals(0, JSON.parseObject(manager.getFakeCars()).getJSONArray("fakeCars").size());
    send(AppConf.instance().get("kafka.fakeCar.topic"), Arrays.asList(
        "AA111,10300201,08:00:00,10300202,08:03:00\n1",
        "BB222,02010070,09:00:00,Gate0569,09:02:00\nCC333,10300203,09:10:00,nosuch,09:11:00\n7"));

    JSONObject data = JSON.parseObject(manager.getFakeCars());
    assertEquals(7, data.getIntValue("totalNumberOfCars"));
    JSONArray cars = data.getJSONArray("fakeCars");
    // Only BB222 is kept: AA111 sits in the older record, and CC333 has the unknown id "nosuch".
    assertEquals(1, cars.size());
    JSONObject car = cars.getJSONObject(0);
    assertEquals("BB222", car.getString("licenceNumber"));
    assertEquals(Arrays.asList("02010070", "Gate0569"), car.getJSONArray("locations").toJavaList(String.class));
    // carList index 1 is BB222's second sighting, at Gate0569, with its time kept as the string
    // sent.
    assertEquals("09:02:00", car.getJSONArray("carList").getJSONObject(1).getString("time"));
  }
}
