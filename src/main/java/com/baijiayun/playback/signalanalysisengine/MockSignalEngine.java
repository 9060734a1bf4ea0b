/*
 * Replays recorded signals to a listener as if they arrived live, drawing on a signal source and a
 * message source. Callers enqueue Command objects, and a single CommandThread takes them in order
 * and answers with tagged lists such as doc_list, shape_list, user_list and message_list. A
 * position update moves a window from offset to offset plus the playback speed. In millisecond
 * mode a Timer then spreads that window's shapes over ten 100 ms slices. Message requests load in
 * the background, and each finished request queues a full message resend; release stops the timer,
 * the thread and the loads.
 */
package com.baijiayun.playback.signalanalysisengine;

import com.baijiayun.playback.dataloader.SignalLoader;
import com.baijiayun.playback.signalanalysisengine.source.MessageSource;
import com.baijiayun.playback.signalanalysisengine.source.SignalRequest;
import com.baijiayun.playback.signalanalysisengine.source.SignalSource;
import com.baijiayun.playback.signalanalysisengine.signal.DocSignal;
import com.baijiayun.playback.signalanalysisengine.signal.Signal;
import com.baijiayun.playback.util.LPRxUtils;
import com.baijiayun.playback.util.PBJsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

public class MockSignalEngine {

    /**
     * Source of docs, shapes, users and announcements; it is queried from the command thread and
     * from the shape timer.
     */
    private SignalSource signalSource;
    private MessageSource messageSource;

    private SAEngine.OnSignalListener listener;

    /**
     * Drives the shape slices in millisecond mode; it is cancelled and replaced on each accepted
     * position update and cancelled on seek.
     */
    private Timer mockTimer;

    private CommandThread commandThread;
    /**
     * Unbounded, so offer never blocks the caller; the command thread consumes it in arrival
     * order.
     */
    private LinkedBlockingDeque<Command> commandQueue = new LinkedBlockingDeque<>();
    /**
     * Start of the current playback window in command units; it is multiplied by 1000 to compare
     * with millisecond signal times.
     */
    private int offset;
    /**
     * Width of each position window: an update covers offset to offset plus this value, truncated
     * to int.
     */
    private float playbackSpeed = 1;
    private static final Object mLock = new Object();

    /**
     * Next slice start and slice end bound of the shape timer, in signal milliseconds; the
     * negative start keeps the catch-up in position updates from running until a timer has
     * started.
     */
    private int shapeOffset = -1000;
    private int shapeEndTime = -1000;
    private int shapeStepDuration;

    private SignalLoader signalLoader;
    private Disposable disposable;

    /**
     * Starts the command thread at once, so it opens the signal source and sends the initial state
     * while the loads below run.
     */
    MockSignalEngine(SignalSource signalSource, MessageSource messageSource, SAEngine.OnSignalListener listener) {
        this.signalSource = signalSource;
        this.messageSource = messageSource;
        // set before the command thread starts, so the first doc_list and state reach it
        this.listener = listener;
        commandThread = new CommandThread();
        commandThread.start();
        signalLoader = new SignalLoader();
        // load every request in the background, then request all messages on the main thread; a
        // request that fails is reported after the others have loaded
        disposable = Observable
                .fromArray(messageSource.getRequests())
                .flatMap(this::loadSignals, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(request -> onTaskReady(request), e -> onError(e));
    }

    @Deprecated
    public void pause() {
    }

    /**
     * Command 6 resends messages from the start up to the current window end.
     */
    void requestAllMessages() {
        Command command = new Command();
        command.what = 6;
        commandQueue.offer(command);
    }

    /**
     * Interrupting makes the blocked take throw InterruptedException, which ends the loop; the
     * thread's finally then closes both sources.
     */
    public void release() {
        if (mockTimer != null) {
            mockTimer.cancel();
        }
        commandThread.interrupt();
        LPRxUtils.dispose(disposable);
        signalLoader.cancel();
        EngineLogger.log("release");
    }

    void requestAnnouncement() {
        Command command = new Command();
        command.what = 7;
        commandQueue.offer(command);
    }

    void requestAllUsers() {
        Command command = new Command();
        command.what = 4;
        commandQueue.offer(command);
    }

    @Deprecated
    public void onSeekComplete() {

    }

    /**
     * Takes effect at the next position update, where it sets the window width.
     */
    void speedUp(float speed) {
        Command command = new Command();
        command.what = 1;
        command.speed = speed;
        commandQueue.offer(command);
    }

    /**
     * Negative positions are clamped to 0 for the seek itself.
     */
    void seekTo(int msec) {
        int position = Math.max(0, msec);
        Command command = new Command();
        command.what = 2;
        command.arg1 = position;
        command.arg2 = msec;
        commandQueue.offer(command);
        onSeekComplete();
    }

    /**
     * Clamped to 0; a position of 0 is always accepted by the command thread, even when it lies
     * before the current window.
     */
    void updatePosition(int msec) {
        msec = Math.max(0, msec);
        Command command = new Command();
        command.what = 5;
        command.arg1 = msec;
        commandQueue.offer(command);
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Marks each emitted request as loaded before it reaches onTaskReady.
     */
    private ObservableSource<SignalRequest> loadSignals(SignalRequest request) throws Exception {
        return signalLoader.load(request).doOnNext(SignalRequest::onLoaded);
    }

    /**
     * For command 8, arg1 carries the flag as 1 or 0.
     */
    void clearMessagesOnly(boolean cleanAll) {
        Command command = new Command();
        command.what = 8;
        command.arg1 = cleanAll ? 1 : 0;
        commandQueue.offer(command);
    }

    /**
     * Each finished request queues a resend, so that newly loaded messages up to the window end
     * reach the listener.
     */
    private void onTaskReady(SignalRequest request) throws Exception {
        // set request to processed
        request.setProcessed(true);
        requestAllMessages();
    }

    /**
     * On a seek, messages go from the start up to t2 so the history is rebuilt; a normal step
     * sends only the t1 to t2 slice.
     */
    private void sendUsersAndMessages(int t1, int t2, boolean isSeek) {
        notifyListener(signalSource.getUsers(t1, t2), "user_list");
        dispatchSignals(signalSource.getSignals(t1, t2, isSeek));
        if (isSeek) {
            notifyListener(messageSource.getMessagesUntil(t2), "message_list");
        } else {
            notifyListener(messageSource.getMessages(t1, t2), "message_list");
        }
    }

    /**
     * Untagged delivery, used for announcements and control markers; listener exceptions are
     * printed and swallowed so the command thread keeps running.
     */
    private void dispatchSignals(List<? extends Signal> signals) {
        try {
            if (listener != null) {
                listener.onSignalRecv(null, signals);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setListener(SAEngine.OnSignalListener listener) {
        this.listener = listener;
    }

    void requestDocShapes(String docId, int page) {
        Command command = new Command();
        command.what = 3;
        command.docId = docId;
        command.arg1 = page;
        commandQueue.offer(command);
    }

    /**
     * Tagged form of dispatchSignals; the tag tells the listener which kind of list is arriving.
     */
    private void notifyListener(List<? extends Signal> signals, String from) {
        try {
            if (listener != null) {
                listener.onSignalRecv(null, signals, from);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * t1 and t2 are command units. In millisecond mode a seek to 30 (windowEnd 31) gives start
     * 30000 and end 31000, and the doc is looked up at 30000; unscaled, the doc lookup uses t2 - 1
     * = 30. When no doc is active at that time, nothing is sent, users and messages included.
     */
    private void sendPageSignals(int t1, int t2, boolean isSeek) {
        int seekDocTime = t2 - 1;
        int start = t1;
        int end = t2;
        if (signalSource.isMillisecondTime()) {
            // scale the offsets to the signal time unit
            start = t1 * 1000;
            end = t2 * 1000;
            seekDocTime = end - 1000;
        }
        Signal signal;
        if (isSeek) {
            signal = signalSource.getDocSignalAt(seekDocTime);
        } else {
            signal = signalSource.getDocSignalAt(start);
        }
        if (signal == null) {
            return;
        }
        DocSignal docSignal = (DocSignal) signal;
        List<Signal> signals = new ArrayList<>(1);
        signals.add(docSignal);
        notifyListener(signals, "doc_list");
        int page = docSignal.getPage();
        // Doc id "0" is addressed by page index rather than by page number.
        if ("0".equals(docSignal.getDocId())) {
            page = docSignal.getPageIndex();
        }
        if (isSeek) {
            // A seek needs every shape that still stands, not only those drawn inside the window.
            notifyListener(signalSource.getAllShapes(docSignal.getDocId(), page, start, end), "shape_list");
        } else {
            notifyListener(signalSource.getShapes(docSignal.getDocId(), page, start, end), "shape_list");
        }
        sendUsersAndMessages(t1, t2, isSeek);
    }

    //发送的信息在 t1~t2 之间
    private void sendShapesInRange(DocSignal docSignal, int t1, int t2) {
        // The timer passes the doc it has already looked up; the catch-up call passes null, so the
        // doc is looked up at t1.
        if (docSignal == null) {
            Signal signal = signalSource.getDocSignalAt(t1);
            if (signal == null) {
                return;
            }
            docSignal = (DocSignal) signal;
        }
        int page = docSignal.getPage();
        // Same page rule as in sendPageSignals.
        if ("0".equals(docSignal.getDocId())) {
            page = docSignal.getPageIndex();
        }
        notifyListener(signalSource.getShapes(docSignal.getDocId(), page, t1, t2), "shape_list");
    }

    /**
     * what selects the action: 1 speed, 2 seek, 3 doc shapes, 4 users, 5 position, 6 messages, 7
     * announcements, 8 clear messages; arg1, docId and speed carry its data.
     */
    private static final class Command {
        int what;
        int arg1;
        int arg2;
        String docId;
        float speed;
    }

    private static void onError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
    }

    private class CommandThread extends Thread {

        @Override
        public void run() {
            try {
                // Opening happens here, off the caller's thread; an IOException skips the loop and
                // goes straight to the finally.
                signalSource.open();
                EngineLogger.log("SignalFile has been open");
                notifyListener(signalSource.getDocs(), "doc_list");
                // Sends the initial state as if seeking to the very start: lookups at -1, or at
                // -1000 in millisecond mode.
                sendPageSignals(-1, 0, true);
                offset = 0;
                int endOffset = offset;
                out:
                for (; ; ) {
                    if (Thread.interrupted()) {
                        break out;
                    }
                    try {
                        // take blocks until a command arrives, so the loop waits without polling.
                        for (Command command; ((command = commandQueue.take()) != null); ) {
                            switch (command.what) {
                                case 1:
                                    EngineLogger.log("speedUp " + command.speed);
                                    playbackSpeed = command.speed;
                                    break;
                                case 2:
                                    EngineLogger.log("SAEngine2 seekTo " + command.arg1);
                                    // Zeroing shapeOffset stops a catch-up on the next position
                                    // update, which needs shapeOffset above 0; endOffset becomes
                                    // position + 1 so that later full requests cover the sought
                                    // unit.
                                    shapeOffset = 0;
                                    offset = command.arg1;
                                    endOffset = offset + 1;
                                    int windowEnd = command.arg1 + 1;
                                    if (mockTimer != null) {
                                        mockTimer.cancel();
                                        mockTimer = null;
                                    }
                                    // The clear marker goes first, stamped at the window end, so
                                    // the listener can drop cached state before the announcements
                                    // and the rebuilt page arrive.
                                    Signal clearCache = new Signal(PBJsonUtils.toJsonObject(
                                            "{\"message_type\":\"mock_clear_cache\"}"), windowEnd, "mock_clear_cache");
                                    List<Signal> signals = new ArrayList<>();
                                    signals.add(clearCache);
                                    signals.addAll(signalSource.getAnnouncements());
                                    dispatchSignals(signals);
                                    sendPageSignals(-1, windowEnd, true);
                                    break;
                                case 3:
                                    EngineLogger.log("SAEngine2 get doc shapes docId:" + command.docId +
                                            ", page:" + command.arg1 + ", endOffset:" + endOffset);
                                    // A start below zero makes the range include shapes from the
                                    // very beginning up to the current window end.
                                    int startTime = -1;
                                    int endTime = endOffset;
                                    if (signalSource.isMillisecondTime()) {
                                        startTime = -1000;
                                        endTime = endOffset * 1000;
                                    }
                                    notifyListener(signalSource.getAllShapes(command.docId, command.arg1, startTime, endTime), "shape_list");
                                    break;
                                case 4:
                                    EngineLogger.log("get all users " + endOffset);
                                    notifyListener(signalSource.getAllUsers(endOffset), "user_list");
                                    break;
                                case 6:
                                    EngineLogger.log("get all messages " + endOffset);
                                    notifyListener(messageSource.getMessages(-1, endOffset), "message_list");
                                    break;
                                case 7:
                                    EngineLogger.log("get announcement " + endOffset);
                                    dispatchSignals(signalSource.getAnnouncements());
                                    break;
                                case 5:
                                    // With offset 10 and speed 1, currentEnd is 11: a position of
                                    // 10 is then ignored, but 11 or 0 moves the window. endOffset
                                    // still becomes currentEnd when the position is ignored.
                                    int currentEnd = (int) (offset + playbackSpeed);
                                    endOffset = currentEnd;

                                    if (command.arg1 != 0 && command.arg1 < currentEnd) {
                                        // position lies before the current window, ignore it
                                    } else {
                                        offset = command.arg1;
                                        windowEnd = (int) (offset + playbackSpeed);
                                        endOffset = windowEnd;
                                        EngineLogger.log("update position " + command.arg1 + " ~ " + windowEnd);
                                        // Unscaled sources get the whole window at once.
                                        if (!signalSource.isMillisecondTime()) {
                                            dispatchSignals(signalSource.getAnnouncements());
                                            sendPageSignals(offset, windowEnd, false);
                                        } else {
                                            //暂停一次矢量图定时器, 补一次空挡
                                            // cancel does not wait for a running slice; the lock
                                            // keeps its shapeOffset step apart from the reset
                                            synchronized (MockSignalEngine.this) {
                                                if (mockTimer != null) {
                                                    mockTimer.cancel();
                                                    mockTimer = null;
                                                }
                                                // If the last timer stopped short of the new offset,
                                                // the gap from shapeOffset to the new start is sent
                                                // now so that no shape is skipped.
                                                if (shapeOffset > 0 && shapeOffset < offset * 1000) {
                                                    EngineLogger.log("shapeOffset "
                                                            + shapeOffset + ", shapeStepDuration=" + shapeStepDuration + ",page");
                                                    EngineLogger.log("手动补一次 " + shapeOffset + " ~ " + offset * 1000);
                                                    sendShapesInRange(null, shapeOffset, offset * 1000);
                                                }

                                                sendUsersAndMessages(offset, windowEnd, false);
                                                //开启新的定时器，每隔100ms发送新的矢量图
                                                shapeStepDuration = (windowEnd - offset) * 1000 / 10;
                                                shapeOffset = offset * 1000;
                                                shapeEndTime = windowEnd * 1000;
                                            }
                                            // Only the command thread assigns the timer, so it is
                                            // created outside the lock.
                                            mockTimer = new Timer();
                                            mockTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    synchronized (MockSignalEngine.this) {
                                                        // isInterrupted refers to the enclosing command
                                                        // thread; the task also stops itself once it reaches
                                                        // the window end or the source is closed.
                                                        if (shapeOffset >= shapeEndTime || isInterrupted() || !signalSource.isOpen()) {
                                                            cancel();
                                                        } else {
                                                            EngineLogger.log("slice shape start=" + shapeOffset + " ~ " + (shapeOffset + shapeStepDuration));
                                                            // Each slice re-reads the active doc at its own
                                                            // start, so a page change inside the window is
                                                            // announced before that page's shapes.
                                                            DocSignal docSignal = (DocSignal) signalSource.getDocSignalAt(shapeOffset);
                                                            List<Signal> signals = new ArrayList<>(1);
                                                            if (docSignal != null) {
                                                                signals.add(docSignal);
                                                            }
                                                            if (!signals.isEmpty()) {
                                                                notifyListener(signals, "doc_list");
                                                            }
                                                            sendShapesInRange(docSignal, shapeOffset, shapeOffset + shapeStepDuration);
                                                            shapeOffset += shapeStepDuration;
                                                        }
                                                    }
                                                }
                                            }, 0, 100);
                                        }
                                    }
                                    break;
                                case 8:
                                    EngineLogger.log("mock_clear_message_only" + endOffset);
                                    // Stamped at offset; the listener receives the clear marker
                                    // before the reduced message list.
                                    Signal clearMessageOnly = new Signal(PBJsonUtils.toJsonObject(
                                            "{\"message_type\":\"mock_clear_message_only\"}"), offset, "mock_clear_message_only");
                                    List<Signal> clears = new ArrayList<>(1);
                                    clears.add(clearMessageOnly);
                                    dispatchSignals(clears);
                                    // arg1 == 1 asks the message source to clear everything.
                                    messageSource.clearMessages(command.arg1 == 1);
                                    notifyListener(messageSource.getMessagesUntil(offset), "message_list");
                                    break;
                                default:
                                    //nothing
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Other exceptions are printed and the loop goes on; an interrupt, thrown
                        // by take after release, ends it.
                        if (e instanceof InterruptedException) {
                            break out;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                EngineLogger.log("SignalFile open Failed.");
            } finally {
                // Cleanup runs whether the loop ended on an interrupt or the open failed.
                if (mockTimer != null) {
                    mockTimer.cancel();
                    mockTimer = null;
                }
                signalSource.close();
                messageSource.close();
            }
            EngineLogger.log("MockServer has been destroy.");
        }
    }
}
