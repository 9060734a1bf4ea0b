package com.baijiayun.playback.signalanalysisengine.source;

import com.baijiayun.playback.signalanalysisengine.signal.Signal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The messages of every message file, answered from the requests that are loaded and processed.
 * Times are seconds; windows are t1 < time <= t2.
 */
public class MessageSource {

    private SignalRequest[] requests;

    public MessageSource(List<String> urls) {
        requests = new SignalRequest[urls.size()];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new SignalRequest(urls.get(i));
        }
    }

    public SignalRequest[] getRequests() {
        return requests;
    }

    public List<Signal> getMessages(int t1, int t2) {
        List<Signal> loaded = new ArrayList<>();
        for (SignalRequest request : requests) {
            if (request.isProcessed()) {
                loaded.addAll(request.getMessages());
            }
        }
        List<Signal> result = SignalSource.between(loaded, t1, t2);
        result.sort(Comparator.comparingInt(Signal::getTime));
        return result;
    }

    public List<Signal> getMessagesUntil(int t) {
        return getMessages(Integer.MIN_VALUE, t);
    }

    /**
     * With all, every loaded message is dropped; otherwise they stay, to be sent again.
     */
    public void clearMessages(boolean all) {
        if (all) {
            for (SignalRequest request : requests) {
                request.clear();
            }
        }
    }

    public void close() {
        clearMessages(true);
    }
}
