/*
 * Static logging entry points by level, each taking a tag, a message and sometimes a Throwable;
 * every body is empty, so calls have no effect and initialize stores nothing.
 */
package com.ralvalio.wolproxy;

import android.content.Context;

public class ProxyLogger {
    private static Thread thread = null;

    public static void initialize(Context context) {
    }

    static void info(String tag, String message) {

    }

    static void info(String tag, String message, Throwable ex) {

    }

    static void error(String tag, String message) {

    }


    static void error(String tag, String message, Throwable ex) {

    }

    static void debug(String tag, String message) {

    }


    static void warning(String tag, String message) {

    }
}
