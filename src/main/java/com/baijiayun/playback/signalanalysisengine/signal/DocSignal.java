/*
 * Wraps a recorded page change; each getter reads its field from the recorded JSON on every call,
 * and a missing field makes that call throw.
 */
package com.baijiayun.playback.signalanalysisengine.signal;

import com.google.gson.JsonObject;

/**
 * A page change.
 */
public class DocSignal extends Signal {

    public DocSignal(JsonObject json, int time, String type) {
        super(json, time, type);
    }

    public String getDocId() {
        return getJson().get("doc_id").getAsString();
    }

    public int getPage() {
        return getJson().get("page").getAsInt();
    }

    public int getPageIndex() {
        return getJson().get("page_index").getAsInt();
    }
}
