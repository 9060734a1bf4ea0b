package com.baijiayun.playback.signalanalysisengine;

import com.baijiayun.playback.signalanalysisengine.signal.Signal;
import com.baijiayun.playback.signalanalysisengine.source.MessageSource;
import com.baijiayun.playback.signalanalysisengine.source.SignalSource;

import java.util.List;

/**
 * The library's entry: replays one recording file and its message files to a listener, following
 * the position that the player reports in seconds. The host must have set the main-thread
 * scheduler through RxAndroidPlugins before the first engine is created.
 */
public class SAEngine {

    public interface OnSignalListener {

        void onSignalRecv(SAEngine engine, List<? extends Signal> signals);

        void onSignalRecv(SAEngine engine, List<? extends Signal> signals, String from);
    }

    private MockSignalEngine mockSignalEngine;

    /**
     * @param signalFile   the recording file's path
     * @param messageUrls  the message files' locations, as file: or http: URLs
     */
    public SAEngine(String signalFile, List<String> messageUrls, OnSignalListener listener) {
        mockSignalEngine = new MockSignalEngine(new SignalSource(signalFile), new MessageSource(messageUrls), listener);
    }

    public void updatePosition(int second) {
        mockSignalEngine.updatePosition(second);
    }

    public void seekTo(int second) {
        mockSignalEngine.seekTo(second);
    }

    public void speedUp(float speed) {
        mockSignalEngine.speedUp(speed);
    }

    public void requestDocShapes(String docId, int page) {
        mockSignalEngine.requestDocShapes(docId, page);
    }

    public void requestAllUsers() {
        mockSignalEngine.requestAllUsers();
    }

    public void requestAllMessages() {
        mockSignalEngine.requestAllMessages();
    }

    public void requestAnnouncement() {
        mockSignalEngine.requestAnnouncement();
    }

    public void clearMessagesOnly(boolean all) {
        mockSignalEngine.clearMessagesOnly(all);
    }

    public void release() {
        mockSignalEngine.release();
    }
}
