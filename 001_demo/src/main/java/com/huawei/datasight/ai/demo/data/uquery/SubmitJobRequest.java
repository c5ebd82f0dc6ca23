/*
 * Carries a query job's target database, SQL text, description and conf strings. All are set once
 * in the constructor and read back only through getters, which is what fastjson serializes; main
 * builds a sample request and prints its JSON.
 */
package com.huawei.datasight.ai.demo.data.uquery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class SubmitJobRequest {
  private String currentdb;
  private String sql;
  private String description;
  private List<String> conf;

  /**
   * The conf list is stored as given, so later changes to the caller's list show up in this
   * request.
   */
  public SubmitJobRequest(String currentdb, String sql, String description, List<String> conf) {
    this.currentdb = currentdb;
    this.sql = sql;
    this.description = description;
    this.conf = conf;
  }

  public String getCurrentdb() {
    return currentdb;
  }

  public String getSql() {
    return sql;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getConf() {
    return conf;
  }

  public static void main(String[] args) {
    SubmitJobRequest jobRequest = new SubmitJobRequest("hcc_union", "select * from " +
            "hcc_union.kakou where time >= \u20182017-05-01 00:00:00\u2019 and time <= \u20182017-05-01 00:05:00\u2019 and " +
            "carNumber = \u2018\u534eAS0BU4\u2019", "this is my test", new ArrayList<String>());
    String jsonString = JSON.toJSONString(jobRequest);
    System.out.println(jsonString);
  }
}
