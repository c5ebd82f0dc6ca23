/*
 * Reads SmallFS build details (version, branch, user, date, url, source checksum, protoc version)
 * from a properties resource once, when the class is initialized. The private constructor loads
 * the resource and fills one instance held in a static field. The static getters read that
 * instance's fields. Any value the resource lacks, or every value if the resource cannot be read,
 * becomes "Unknown". The main method prints these details and the jar containing this class.
 */
package com.huawei.datasight.smallfs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ClassUtil;

/**
 * This class finds the package info for SmallFS.
 */
public final class VersionInfo {
    
    private static final Log LOG = LogFactory.getLog(VersionInfo.class);
    
  // loads <component>-version-info.properties from the context class loader
  private VersionInfo(String component){
      // Stays empty if loading fails, so every getter below falls back to its "Unknown" default
      // instead of the instance failing to build.
      Properties info = new Properties();
      String versionInfoFile = component +"-version-info.properties";
      InputStream is = null;
      try {
          is = Thread.currentThread().getContextClassLoader()
                  .getResourceAsStream(versionInfoFile);
          // getResourceAsStream returns null rather than throwing when the resource is absent;
          // raising IOException here sends that case through the same warning path as a read
          // error.
          if (is == null) {
              throw new IOException("Resource not found");
          }
          info.load(is);
      } catch (IOException ex) {
          // The failure is only logged, not rethrown, so class initialization still succeeds and
          // the getters stay usable.
          LogFactory.getLog(getClass()).warn("Could not read '" + versionInfoFile + 
                  "', " + ex.toString(), ex);
      } finally {
          // Runs whether or not loading succeeded, so the stream is not left open after a failed
          // load.
          IOUtils.closeStream(is);
      }
      // Only version takes its key as an argument; the other fields use fixed keys. Each lookup
      // yields "Unknown" when its key is missing.
      version = getVersionInner(info, "version");
      branch = getBranchInner(info);
      user = getUserInner(info);
      date = getDateInner(info);
      url = getUrlInner(info);
      srcChecksum = getSrcChecksumInner(info);
      protocVersion = getProtocVersionInner(info);
  }
  
  private String getVersionInner(Properties info, String versionInfoKey){
      return info.getProperty(versionInfoKey, "Unknown");
  }
  private String getBranchInner(Properties info){
      return info.getProperty("branch", "Unknown");
  }
  private String getDateInner(Properties info){
      return info.getProperty("date", "Unknown");
  }
  private String getUserInner(Properties info){
      return info.getProperty("user", "Unknown");
  }
  private String getUrlInner(Properties info){
      return info.getProperty("url", "Unknown");
  }
  private String getSrcChecksumInner(Properties info){
      return info.getProperty("srcChecksum", "Unknown");
  }
  private String getProtocVersionInner(Properties info){
        return info.getProperty("protocVersion", "Unknown");
    }
    
  private String version;
  private String branch;
  private String user;
  private String date;
  private String url;
  private String srcChecksum;
  private String protocVersion;
  /**
   * Built during static initialization after LOG, so the resource
   * "smallfs-version-info.properties" is read exactly once, on first use of any static getter or
   * main.
   */
  private static final VersionInfo COMMON_VERSIONINFO = new VersionInfo("smallfs");
  public static String getVersion() {
      return COMMON_VERSIONINFO.version;
  }
  public static String getBranch() {
      return COMMON_VERSIONINFO.branch;
  }
  public static String getDate() {
      return COMMON_VERSIONINFO.date;
  }
  public static String getUser() {
      return COMMON_VERSIONINFO.user;
  }
  public static String getUrl() {
      return COMMON_VERSIONINFO.url;
  }
  public static String getSrcChecksum() {
      return COMMON_VERSIONINFO.srcChecksum;
  }
  public static String getProtocVersion() {
      return COMMON_VERSIONINFO.protocVersion;
  }
  
    /**
     * Logs the version, then prints the details to standard output.
     */
    public static void main(String[] args) {
        LOG.info("version: "+getVersion());
        System.out.println("SmallFS " + getVersion());
        System.out.println("Compiled by " + getUser() + " on " + getDate());
        System.out.println("From source with checksum " + getSrcChecksum());
        System.out.println("This command was run using "
            + ClassUtil.findContainingJar(VersionInfo.class));
    }
}
