/*
 * Holds one message file's text and the messages parsed from it: a loader sets the text, onLoaded
 * turns it into signals timed by "offset" and typed by "message_type", and setProcessed(true) then
 * lets MessageSource count them.
 */
package com.baijiayun.playback.signalanalysisengine.source;

import com.baijiayun.playback.signalanalysisengine.signal.Signal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One message file: a JSON array of {"offset": seconds, "message_type": "message", ...}. Its
 * messages count once the request is processed.
 */
public class SignalRequest {

    private String url;
    private String text;
    /**
     * Volatile because these are read by other threads; onLoaded and clear swap in a whole new
     * list, so a reader sees either the old list or the complete new one, never a list being
     * filled.
     */
    private volatile List<Signal> messages = new ArrayList<>();
    private volatile boolean processed;

    public SignalRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Text must be set first; text that is not a JSON array of objects with both fields throws
     * here, leaving the earlier messages in place.
     */
    public void onLoaded() {
        List<Signal> loaded = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            loaded.add(new Signal(json, json.get("offset").getAsInt(), json.get("message_type").getAsString()));
        }
        messages = loaded;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessed() {
        return processed;
    }

    public List<Signal> getMessages() {
        return messages;
    }

    void clear() {
        messages = new ArrayList<>();
    }
}
