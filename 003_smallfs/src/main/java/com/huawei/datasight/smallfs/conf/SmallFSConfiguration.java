package com.huawei.datasight.smallfs.conf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;

/**
 * Loads the HDFS defaults first, then smallfs-site-default.xml and smallfs-site.xml.
 */
public class SmallFSConfiguration extends Configuration {
    static {
        // adds the default resources
        HdfsConfiguration.init();
        addDeprecatedKeys();
        // Default resources added later override earlier ones, so smallfs-site.xml takes
        // precedence over smallfs-site-default.xml.
        Configuration.addDefaultResource("smallfs-site-default.xml");
        Configuration.addDefaultResource("smallfs-site.xml");
    }

    public SmallFSConfiguration(){
        super();
    }
    /**
     * false skips all default resources.
     */
    public SmallFSConfiguration(boolean loadDefaults){
        super(loadDefaults);
    }
    public SmallFSConfiguration(Configuration conf){
        super(conf);
    }
    /**
     * Invoking this method makes sure the class is loaded, which
     * adds the default resources in the static initializer.
     */
    public static void init() {
    }
    /**
     * Add a set of deprecated keys here.
     */
    private static void addDeprecatedKeys() {
    }
}
