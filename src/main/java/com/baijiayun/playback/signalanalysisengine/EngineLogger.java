/*
 * Writes messages at info level to the java.util.logging logger named SAEngine, but only when the
 * SDK develop-mode flag read at class load is set; a null message becomes empty.
 */
package com.baijiayun.playback.signalanalysisengine;

import com.baijiayun.BJYPlayerSDK;

import java.util.logging.Logger;

public class EngineLogger {

    private static boolean developMode = BJYPlayerSDK.IS_DEVELOP_MODE;

    private static Logger getLogger() {
        return Logger.getLogger("SAEngine");
    }

    public static void log(String message) {
        if (developMode) {
            if (message == null) {
                message = "";
            }
            getLogger().info(message);
        }

    }
}
