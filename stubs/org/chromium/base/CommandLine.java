/*
 * Stand-in for Crosswalk's command line, part of a renderer that is not rebuilt here: it keeps
 * the switches it is started with; the system WebView behind the XWalkView stand-in reads none.
 */
package org.chromium.base;

public class CommandLine {
    private static String[] switches;

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = args;
    }
}
