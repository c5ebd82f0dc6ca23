/*
 * Times one API call: start() records the current millisecond clock and end(api) logs the elapsed
 * milliseconds at info level, so calls must come in that order on the same instance.
 */
package com.huawei.datasight.ai.demo.util;

import com.huawei.datasight.ai.demo.data.UQueryDataHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIPerfLogger
{
    private static final Logger LOGER = LoggerFactory.getLogger(UQueryDataHandler.class);

    private long startTime;
    
    public void start()
    {
        this.startTime=System.currentTimeMillis();
    }
    
    public void end(String api)
    {
        // If start() was never called, startTime is still zero and the logged value is the whole
        // epoch time in milliseconds.
        long timeTken=System.currentTimeMillis()-this.startTime;
        
        LOGER.info("API {} has taken {} ms",api,timeTken);
    }
}
