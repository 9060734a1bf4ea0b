package com.baijiayun;

public class BJYPlayerSDK {

    /**
     * Turns on EngineLogger; set it before the engine is first used.
     */
    public static boolean IS_DEVELOP_MODE = false;
}
