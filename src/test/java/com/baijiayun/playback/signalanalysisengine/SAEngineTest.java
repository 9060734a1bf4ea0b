/*
 * Drives a real SAEngine through temporary files and records each listener callback in a queue as
 * its list name plus "type@time" for each signal. Callbacks arrive asynchronously and lists
 * interleave, so next skips other lists' callbacks and await skips until the expected content;
 * both fail after five seconds of silence. Each test builds its engine with start, and the @After
 * method releases it.
 */
package com.baijiayun.playback.signalanalysisengine;

import com.baijiayun.playback.signalanalysisengine.signal.Signal;
import com.baijiayun.playback.signalanalysisengine.source.MessageSource;
import com.baijiayun.playback.signalanalysisengine.source.SignalSource;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SAEngineTest {

    /**
     * Offsets in seconds, with shapes on pages 1 and 2 of d1, users at 1 and 4 and one signal of
     * no other list at 3.
     */
    private static final String SECONDS = "{'millisecond':false,'signals':["
            + "{'offset':0,'message_type':'doc_add','doc_id':'d1'},"
            + "{'offset':0,'message_type':'notice'},"
            + "{'offset':0,'message_type':'shape_add','doc_id':'d1','page':1},"
            + "{'offset':1,'message_type':'user_in'},"
            + "{'offset':2,'message_type':'page_change','doc_id':'d1','page':1,'page_index':1},"
            + "{'offset':2,'message_type':'shape_add','doc_id':'d1','page':1},"
            + "{'offset':3,'message_type':'shape_add','doc_id':'d1','page':1},"
            + "{'offset':3,'message_type':'hand_up'},"
            + "{'offset':4,'message_type':'user_in'},"
            + "{'offset':4,'message_type':'shape_add','doc_id':'d1','page':2}]}";

    /**
     * Offsets in milliseconds and not in time order in the file.
     */
    private static final String MILLISECONDS = "{'millisecond':true,'signals':["
            + "{'offset':0,'message_type':'page_change','doc_id':'d1','page':1,'page_index':1},"
            + "{'offset':1000,'message_type':'user_in'},"
            + "{'offset':2000,'message_type':'user_in'},"
            + "{'offset':1050,'message_type':'shape_add','doc_id':'d1','page':1},"
            + "{'offset':1950,'message_type':'shape_add','doc_id':'d1','page':1}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Each callback as its list's name, then "type@time" of each signal. */
    private final BlockingQueue<String[]> callbacks = new LinkedBlockingQueue<>();
    /**
     * Volatile because it is set on the test thread and read inside callbacks.
     */
    private volatile boolean throwing;
    private SAEngine engine;

    private final SAEngine.OnSignalListener listener = new SAEngine.OnSignalListener() {
        @Override
        public void onSignalRecv(SAEngine engine, List<? extends Signal> signals) {
            // The two-argument callback is recorded under "signals" so tests match it like any
            // named list.
            onSignalRecv(engine, signals, "signals");
        }

        @Override
        public void onSignalRecv(SAEngine engine, List<? extends Signal> signals, String from) {
            List<String> names = new ArrayList<>();
            for (Signal signal : signals) {
                names.add(signal.getType() + "@" + signal.getTime());
            }
            // Recorded before the throw, so tests with a throwing listener still see every
            // callback.
            callbacks.add(new String[]{from, String.join(" ", names)});
            if (throwing) {
                throw new IllegalStateException("listener fails");
            }
        }
    };

    /**
     * Set once for the class so it is in place before any test creates an engine.
     */
    @BeforeClass
    public static void setUpMainThread() {
        // the host's part: the main thread
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(scheduler -> Schedulers.single());
    }

    @After
    public void release() {
        // Null when a test failed before calling start.
        if (engine != null) {
            engine.release();
        }
    }

    private String write(String json) throws Exception {
        File file = folder.newFile();
        // Single quotes in the fixtures become double quotes, giving valid JSON; so no fixture
        // value may hold an apostrophe.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        return file.getPath();
    }

    private void start(String recording, String... messageFiles) throws Exception {
        List<String> urls = new ArrayList<>();
        for (String messages : messageFiles) {
            // Message files go in as file: URLs, while the recording goes in as a plain path.
            urls.add(new File(write(messages)).toURI().toString());
        }
        engine = new SAEngine(write(recording), urls, listener);
    }

    /** The next callback of that list, waited for a bounded time. */
    private String next(String from) throws InterruptedException {
        for (;;) {
            // Bounded so a missing callback fails the test instead of hanging it; callbacks of
            // other lists are consumed and lost.
            String[] callback = callbacks.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + from + " callback", callback);
            if (callback[0].equals(from)) {
                return callback[1];
            }
        }
    }

    /** Passes over that list's other callbacks until one with these signals comes. */
    private void await(String from, String signals) throws InterruptedException {
        // Fails only when no callback of that list arrives for five seconds.
        while (!next(from).equals(signals)) {
            // not yet
        }
    }

    @Test
    public void startSendsDocumentsAndStateAtZero() throws Exception {
        start(SECONDS);
        assertEquals("doc_add@0", next("doc_list"));
        // before the first page change, its page is taken
        assertEquals("page_change@2", next("doc_list"));
        // Only the page 1 shape at time 0 lies at or before the start.
        assertEquals("shape_add@0", next("shape_list"));
        // The first user joins at 1, so the start sends an empty user list.
        assertEquals("", next("user_list"));
    }

    @Test
    public void playbackInSecondsSendsTheWindow() throws Exception {
        start(SECONDS);
        // With no message files the start ends with an empty message list; waiting for it passes
        // the start burst before updating.
        await("message_list", "");
        // Position 2 gives the window 2 < time <= 3, which leaves both users out and takes
        // hand_up@3.
        engine.updatePosition(2);
        assertEquals("notice@0", next("signals"));
        assertEquals("page_change@2", next("doc_list"));
        // 2 < time <= 3
        assertEquals("shape_add@3", next("shape_list"));
        assertEquals("", next("user_list"));
        assertEquals("hand_up@3", next("signals"));
    }

    @Test
    public void playbackInMillisecondsSlicesShapesAndCatchesUp() throws Exception {
        start(MILLISECONDS);
        // Users are scaled: position 1 yields 1000 < time <= 2000, so user_in@2000 is sent and
        // user_in@1000 is not.
        engine.updatePosition(1);
        // 1000 < time <= 2000
        await("user_list", "user_in@2000");
        await("shape_list", "shape_add@1050");
        // the timer has not reached 1950; the next update sends it
        engine.updatePosition(2);
        await("shape_list", "shape_add@1950");
    }

    @Test
    public void staleUpdateIsIgnoredAndZeroApplied() throws Exception {
        start(SECONDS);
        // Once 2 is processed, a repeated 2 must send nothing, since the next user list expected
        // is that of position 0.
        engine.updatePosition(2);
        await("signals", "hand_up@3");
        engine.updatePosition(2);
        engine.updatePosition(0);
        // Position 0 gives 0 < time <= 1, so only the user at 1 is sent.
        assertEquals("user_in@1", next("user_list"));
    }

    @Test
    public void seekClearsThenSendsTheWholeState() throws Exception {
        start(SECONDS);
        // A seek expects a clear signal first, then the whole state rather than a window.
        engine.seekTo(3);
        await("signals", "mock_clear_cache@4 notice@0");
        assertEquals("page_change@2", next("doc_list"));
        assertEquals("shape_add@0 shape_add@2 shape_add@3", next("shape_list"));
        // user_in@4 is expected with user_in@1, matching the clear signal's time of 4.
        assertEquals("user_in@1 user_in@4", next("user_list"));
        // A negative seek is accepted and still sends the clear signal and the state.
        engine.seekTo(-5);
        await("signals", "mock_clear_cache@1 notice@0");
        assertEquals("user_in@1", next("user_list"));
    }

    @Test
    public void speedWidensTheWindow() throws Exception {
        start(SECONDS);
        // At speed 2 the update from 0 must reach the shape at 2, beyond the one-second window.
        engine.speedUp(2);
        engine.updatePosition(0);
        await("shape_list", "shape_add@2");
    }

    @Test
    public void requestsAnswerUpToNow() throws Exception {
        start(SECONDS);
        // Each request is expected to answer for the current position, 3, with the same reach past
        // it as the updates.
        engine.updatePosition(3);
        engine.requestDocShapes("d1", 2);
        engine.requestAllUsers();
        engine.requestAnnouncement();
        await("shape_list", "shape_add@4");
        await("user_list", "user_in@1 user_in@4");
        await("signals", "notice@0");
    }

    private void loadMessages() throws Exception {
        // Two message files, the first holding messages at 0 and 3, the second one at 1.
        start(SECONDS, "[{'offset':0,'message_type':'message'},{'offset':3,'message_type':'message'}]",
                "[{'offset':1,'message_type':'message'}]");
        // sent once the files load
        await("message_list", "message@0");
        engine.updatePosition(3);
        // Messages from both files are expected merged and sorted by time.
        engine.requestAllMessages();
        await("message_list", "message@0 message@1 message@3");
    }

    @Test
    public void messagesAreSentOnceLoaded() throws Exception {
        loadMessages();
    }

    @Test
    public void messagesAreSentPastAFileThatFailsToLoad() throws Exception {
        // The first file is cut off mid-JSON, so it fails to parse while the second still loads.
        start(SECONDS, "[{'offset'", "[{'offset':0,'message_type':'message'}]");
        await("message_list", "message@0");
    }

    @Test
    public void clearResendsOrDropsMessages() throws Exception {
        loadMessages();
        // Without all, the clear signal carries the position, 3, and the same messages are sent
        // again.
        engine.clearMessagesOnly(false);
        assertEquals("mock_clear_message_only@3", next("signals"));
        assertEquals("message@0 message@1 message@3", next("message_list"));
        // With all, the loaded messages are dropped and an empty list follows the clear signal.
        engine.clearMessagesOnly(true);
        assertEquals("mock_clear_message_only@3", next("signals"));
        assertEquals("", next("message_list"));
    }

    @Test
    public void listenerThatThrowsDoesNotStopTheEngine() throws Exception {
        // The listener throws on every callback; the engine must keep sending.
        throwing = true;
        start(SECONDS);
        assertEquals("doc_add@0", next("doc_list"));
        engine.updatePosition(2);
        await("shape_list", "shape_add@3");
    }

    private void assertSourcesClose(String recording, boolean release) throws Exception {
        // Counts down once per source close, so it opens only when both are closed.
        CountDownLatch closed = new CountDownLatch(2);
        SignalSource signalSource = new SignalSource(recording) {
            @Override
            public void close() {
                super.close();
                closed.countDown();
            }
        };
        MessageSource messageSource = new MessageSource(Collections.emptyList()) {
            @Override
            public void close() {
                super.close();
                closed.countDown();
            }
        };
        // Built directly, within the package, to inject sources that report their close.
        MockSignalEngine mockSignalEngine = new MockSignalEngine(signalSource, messageSource, listener);
        // Without release, the test expects the failed open alone to close both sources.
        if (release) {
            mockSignalEngine.release();
        }
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void releaseClosesBothSources() throws Exception {
        assertSourcesClose(write(SECONDS), true);
    }

    @Test
    public void unopenableRecordingStillClosesBothSources() throws Exception {
        // A path that does not exist, so opening the recording fails.
        assertSourcesClose(new File(folder.getRoot(), "missing.json").getPath(), false);
    }
}
