// Stand-in for the Helpshift SDK's state: the widget closes at once, so the web chat is never open.
package com.helpshift.core;

public class HSContext {
    public static boolean isWebchatOpen() {
        return false;
    }
}
