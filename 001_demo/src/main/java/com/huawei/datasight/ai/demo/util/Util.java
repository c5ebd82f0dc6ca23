package com.huawei.datasight.ai.demo.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Util
{
    /**
     * Circular-reference detection is off, so an object met twice (a Location shared by several
     * junctions) is written out each time instead of as a "$ref".
     */
    public static String json(Object object)
    {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * True for null and for a string that is blank after trimming.
     */
    public static boolean isEmpty(String value)
    {
        return value == null || value.trim().length() == 0;
    }
}
