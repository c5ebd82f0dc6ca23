/*
 * Command-line entry point that asks UQueryDataHandler for a token and prints it to standard
 * output, or prints a failure message when it returns null.
 */
package com.huawei.datasight.ai.demo.util;

import com.huawei.datasight.ai.demo.data.UQueryDataHandler;

public class TokenGenerator
{
    public static void main(String[] args)
    {
        UQueryDataHandler handler = new UQueryDataHandler();
        String token = handler.generateToken();

        if (token == null) {
            System.out.println("Failed to generate the token. Please check log for detail.");
            return;
        }

        System.out.println(token);
    }
}
