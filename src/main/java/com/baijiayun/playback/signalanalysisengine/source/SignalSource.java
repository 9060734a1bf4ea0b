/*
 * Parses the recording once in open() and sorts each signal into one list by type: page_change
 * into pageChanges as DocSignal, any shape_ type into shapes, doc_add into docs, user_in and
 * user_out into users, notice into announcements, and all others into signals. Queries then filter
 * those lists by window and never touch the file again. getUsers, getAllUsers and getSignals take
 * seconds and scale them to the recording's unit, while getShapes and getDocSignalAt compare their
 * arguments with the stored times directly, so their callers must pass times in the recording's
 * unit.
 */
package com.baijiayun.playback.signalanalysisengine.source;

import com.baijiayun.playback.signalanalysisengine.signal.DocSignal;
import com.baijiayun.playback.signalanalysisengine.signal.Signal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one recording file: {"millisecond": false, "signals": [...]}, each signal an object with
 * its time in "offset" (seconds, or milliseconds when "millisecond" is true) and its type in
 * "message_type". Windows are t1 < time <= t2; lists keep the recording's order.
 */
public class SignalSource {

    private String path;
    /**
     * Volatile so a thread other than the opening one sees it; it is set only after every signal
     * is sorted.
     */
    private volatile boolean open;
    private boolean millisecondTime;
    private List<Signal> docs = new ArrayList<>();
    private List<Signal> pageChanges = new ArrayList<>();
    private List<Signal> shapes = new ArrayList<>();
    private List<Signal> users = new ArrayList<>();
    private List<Signal> announcements = new ArrayList<>();
    private List<Signal> signals = new ArrayList<>();

    public SignalSource(String path) {
        this.path = path;
    }

    public void open() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            JsonObject recording = JsonParser.parseReader(reader).getAsJsonObject();
            // An absent "millisecond" key means the offsets are in seconds.
            millisecondTime = recording.has("millisecond") && recording.get("millisecond").getAsBoolean();
            // A missing "signals" array, a non-object entry or a missing "offset" or
            // "message_type" throws a RuntimeException, rewrapped below so callers get one failure
            // type.
            for (JsonElement element : recording.getAsJsonArray("signals")) {
                JsonObject json = element.getAsJsonObject();
                int time = json.get("offset").getAsInt();
                String type = json.get("message_type").getAsString();
                // Page changes become DocSignal so callers can read their doc id and page; all
                // lists keep the file's order.
                if ("page_change".equals(type)) {
                    pageChanges.add(new DocSignal(json, time, type));
                } else {
                    listOf(type).add(new Signal(json, time, type));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("not a recording: " + path, e);
        }
        open = true;
    }

    private List<Signal> listOf(String type) {
        // Checked before the switch so every shape type, such as shape_add, lands in shapes.
        if (type.startsWith("shape_")) {
            return shapes;
        }
        switch (type) {
            case "doc_add":
                return docs;
            case "user_in":
            case "user_out":
                return users;
            case "notice":
                return announcements;
            default:
                return signals;
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public boolean isMillisecondTime() {
        return millisecondTime;
    }

    /**
     * Seconds in the recording's unit.
     */
    private int scale(int seconds) {
        // With milliseconds, 3 becomes 3000; this holds for up to 2147483 seconds, beyond which
        // the product wraps.
        return millisecondTime ? seconds * 1000 : seconds;
    }

    /**
     * The signals of list with start < time <= end.
     */
    static List<Signal> between(List<Signal> list, int start, int end) {
        List<Signal> result = new ArrayList<>();
        for (Signal signal : list) {
            // The lower bound is excluded: with start 2 and end 3, a signal at 2 is left out and
            // one at 3 kept.
            if (signal.getTime() > start && signal.getTime() <= end) {
                result.add(signal);
            }
        }
        return result;
    }

    public List<Signal> getDocs() {
        // A copy, so callers cannot change the source's own list.
        return new ArrayList<>(docs);
    }

    /**
     * The last page change at or before time, or the first one when time lies before them all.
     */
    public Signal getDocSignalAt(int time) {
        // Seeded with the first page change so a time before all of them still yields it; null
        // only when the recording has none. The loop scans every entry, so with changes at 2 and
        // 5, time 3 gives the one at 2 and time 1 also gives the one at 2.
        Signal found = pageChanges.isEmpty() ? null : pageChanges.get(0);
        for (Signal signal : pageChanges) {
            if (signal.getTime() <= time) {
                found = signal;
            }
        }
        return found;
    }

    public List<Signal> getShapes(String docId, int page, int start, int end) {
        List<Signal> result = new ArrayList<>();
        for (Signal shape : between(shapes, start, end)) {
            JsonObject json = shape.getJson();
            // Every shape in the window needs "doc_id" and "page" fields, or this throws.
            if (docId.equals(json.get("doc_id").getAsString()) && page == json.get("page").getAsInt()) {
                result.add(shape);
            }
        }
        return result;
    }

    public List<Signal> getAllShapes(String docId, int page, int start, int end) {
        return getShapes(docId, page, start, end);
    }

    public List<Signal> getUsers(int t1, int t2) {
        return between(users, scale(t1), scale(t2));
    }

    public List<Signal> getAllUsers(int t) {
        // The start stays Integer.MIN_VALUE unscaled, so every user signal up to scale(t) counts;
        // scaling it would wrap.
        return between(users, Integer.MIN_VALUE, scale(t));
    }

    /**
     * Every signal of no other list; with isSeek all of them up to t2.
     */
    public List<Signal> getSignals(int t1, int t2, boolean isSeek) {
        // With isSeek the start is Integer.MIN_VALUE, left unscaled, so every signal at or before
        // t2 is returned.
        return between(signals, isSeek ? Integer.MIN_VALUE : scale(t1), scale(t2));
    }

    public List<Signal> getAnnouncements() {
        return new ArrayList<>(announcements);
    }
}
