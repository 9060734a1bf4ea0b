package com.baijiayun.playback.signalanalysisengine.signal;

import com.google.gson.JsonObject;

/**
 * One recorded signal: its JSON as recorded, its time in the recording's unit and its type.
 */
public class Signal {

    private JsonObject json;
    private int time;
    private String type;

    public Signal(JsonObject json, int time, String type) {
        this.json = json;
        this.time = time;
        this.type = type;
    }

    public JsonObject getJson() {
        return json;
    }

    public int getTime() {
        return time;
    }

    public String getType() {
        return type;
    }
}
