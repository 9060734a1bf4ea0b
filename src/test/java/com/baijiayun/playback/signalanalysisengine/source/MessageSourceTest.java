/*
 * Checks that parsed messages stay out of MessageSource results until their request is marked
 * processed, and that a window excludes its lower bound.
 */
package com.baijiayun.playback.signalanalysisengine.source;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class MessageSourceTest {

    @Test
    public void messagesCountOnceTheirRequestIsProcessed() {
        // The URL is never opened; the text is set by hand.
        MessageSource source = new MessageSource(Collections.singletonList("file:messages.json"));
        SignalRequest request = source.getRequests()[0];
        request.setText("[{\"offset\":1,\"message_type\":\"message\"},{\"offset\":2,\"message_type\":\"message\"}]");
        request.onLoaded();
        // Parsed but not processed, so nothing counts.
        assertEquals(0, source.getMessagesUntil(2).size());
        request.setProcessed(true);
        assertEquals(2, source.getMessagesUntil(2).size());
        // 1 < time <= 2
        assertEquals(1, source.getMessages(1, 2).size());
    }
}
