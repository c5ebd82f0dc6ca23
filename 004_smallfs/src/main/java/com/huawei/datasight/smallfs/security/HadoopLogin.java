/*
 * Logs the process into Hadoop security according to the "hadoop.security.authentication" setting:
 * a keytab login for kerberos, and only an info line for simple. Principal and keytab are read
 * once, when the object is built.
 */
package com.huawei.datasight.smallfs.security;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class HadoopLogin {
  private static final Log LOG = LogFactory.getLog(HadoopLogin.class);

  private final Configuration conf;

  private final String principal;
  private final String keytab;

  public HadoopLogin(Configuration conf) {
    this.conf = conf;
    this.principal =
        conf.get("smallfs.hadoop.authentication.kerberos.principal");
    this.keytab =
        conf.get("smallfs.hadoop.authentication.kerberos.keytab");
  }

  /**
   * The setting is compared ignoring case; a missing or unknown value only logs an error and
   * returns without throwing, so no login happens.
   */
  public void login() throws IOException {
    if ("kerberos".equalsIgnoreCase(conf.get("hadoop.security.authentication"))) {
      // Runs before the keytab login so UserGroupInformation uses this configuration's security
      // mode.
      UserGroupInformation.setConfiguration(conf);
      UserGroupInformation.loginUserFromKeytab(principal, keytab);
    } else if ("simple".equalsIgnoreCase(conf.get("hadoop.security.authentication"))) {
      LOG.info("Authentication type is simple.");
    } else {
      LOG.error("Unsupport authentication type : " + conf.get("hadoop.security.authentication"));
    }
  }
}
