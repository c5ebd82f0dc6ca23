/*
 * Loads app.conf from the classpath root once, into a Properties object held by an eagerly created
 * singleton, and serves its values as trimmed strings or parsed numbers and booleans. The static
 * helpers useDummyData and isDIS read switches from the same instance. propStartingWith builds a
 * smaller Properties set whose keys have a prefix removed; the Kafka handler uses it to collect
 * consumer settings.
 */
package com.huawei.datasight.ai.demo.conf;

import com.huawei.datasight.ai.demo.data.UQueryDataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to read configuration files.
 * 
 */
public class AppConf {

  /** Logger object */
  public static final Logger LOG = LoggerFactory.getLogger(AppConf.class);

  /**
   * Created during class initialization, so app.conf is read the first time AppConf is touched,
   * and any exception from init surfaces at that point.
   */
  private static AppConf appConf = new AppConf();

  private Properties properties;
  public static final String CAR_MOVEMENT_PATH = "car.movemement.path";
  public static final String TRAFFIC_STAT_PATH = "traffic.stat.path";
  public static final String TRAFFIC_STAT_DAILY_INTERVAL_PATH =
      "traffic.stat.time.interval.path";

  private AppConf() {
    init();
  }

  private void init() {
    properties = new Properties();

    try (InputStream resourceAsStream =
        AppConf.class.getResourceAsStream("/app.conf")) {
      properties.load(resourceAsStream);
    } catch (IOException e) {
      LOG.error("Failed to load app.conf", e);
      // Rethrowing stops startup here instead of letting the application run with an empty
      // Properties set.
      throw new IllegalStateException("Failed to load app.conf", e);
    }
    LOG.info("Configuration file app.conf loaded successfully.");
  }

  public static AppConf instance() {
    return appConf;
  }

  public String get(final String key) {
    // A missing key gives null, and a present value is trimmed, so a value written as "  5 " is
    // returned as "5".
    final String property = properties.getProperty(key);
    if (property != null) {
      return property.trim();
    }
    return property;
  }

  public int getInt(final String key) {
    // A missing key reaches Integer.parseInt as null and throws NumberFormatException; getLong
    // behaves the same way.
    return Integer.parseInt(get(key));
  }

  public long getLong(final String key) {
    return Long.parseLong(get(key));
  }

  public boolean getBool(final String key) {
    // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so a
    // missing key reads as false.
    return Boolean.parseBoolean(get(key));
  }

  public static boolean useDummyData() {
    return appConf.getBool("use.dummy.data");
  }

  public static boolean isDIS() {
    // Only an exact "dis" after trimming selects DIS; a missing key or any other value gives
    // false.
    return "dis".equals(appConf.get("real.time.data.provider"));
  }

  /**
   * Returns all properties starting with given prefix, after removing prefix.
   * SOURCE: app.conf. <br>
   * Input prefix=source.xyz.
   * 
   * <pre>
   * 			source.xyz.one.item = someval1
   * 			source.xyz.two.item = someval2
   * </pre>
   * 
   * Output:
   * 
   * <pre>
   * 			Properties: one.item = someval1
   * 			            two.item =someval2
   * </pre>
   * 
   * @param prefix
   *          of string
   * @return property
   */
  public Properties propStartingWith(final String prefix) {
    final Properties prop = new Properties();

    final Set keySet = properties.keySet();

    for (final Object entry : keySet) {
      final String key = (String) entry;
      if (key.startsWith(prefix)) {
        // String.replace removes every occurrence of the prefix in the key; for example,
        // "kafka.property.group.id" with prefix "kafka.property." becomes "group.id".
        final String newkey = key.replace(prefix, "");
        prop.put(newkey, properties.getProperty(key));
      }
    }

    return prop;
  }

  /**
   * Prints the configured value for the key held in UQueryDataHandler.USER, or "null" if that key
   * is absent.
   */
  public static void main(final String[] args) {
    final AppConf instance = AppConf.instance();
    System.out.println(instance.get(UQueryDataHandler.USER));
  }
}
