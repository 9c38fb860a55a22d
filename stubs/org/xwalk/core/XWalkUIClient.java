/*
 * Stand-in for Crosswalk, a renderer that is not rebuilt here: told when a page stops loading.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus {
        FINISHED,
        FAILED,
        CANCELLED
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
