/*
 * Builds the engine from the arguments and turns each input line into one engine call. The
 * optional -v flag is read first, the next argument is the recording path, and every later one is
 * a message file converted to a file: URL. Commands run until end of input or "quit", after which
 * the engine is released. Every callback goes through print, one output line each.
 */
package com.baijiayun.playback.example;

import com.baijiayun.BJYPlayerSDK;
import com.baijiayun.playback.signalanalysisengine.SAEngine;
import com.baijiayun.playback.signalanalysisengine.signal.Signal;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays a recording as a host program would: does the host's part (the main thread), prints one
 * line per callback and reads commands from standard input, one a line.
 * Usage: [-v] RECORDING [MESSAGE_FILE ...]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the host's main thread: a JVM thread in place of Android's
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(scheduler -> Schedulers.single());
        // Index into args that moves past the flag and the recording in turn.
        int i = 0;
        if (args.length > 0 && "-v".equals(args[0])) {
            // Set before the engine is built, as the flag requires.
            BJYPlayerSDK.IS_DEVELOP_MODE = true;
            i++;
        }
        // No recording path was given.
        if (i >= args.length) {
            System.err.println("usage: [-v] RECORDING [MESSAGE_FILE ...]");
            return;
        }
        String recording = args[i++];
        List<String> messageUrls = new ArrayList<>();
        for (; i < args.length; i++) {
            // toURI gives an absolute file: URL, the form the message list takes.
            messageUrls.add(new File(args[i]).toURI().toString());
        }
        SAEngine engine = new SAEngine(recording, messageUrls, new SAEngine.OnSignalListener() {
            @Override
            public void onSignalRecv(SAEngine engine, List<? extends Signal> signals) {
                print("signals", signals);
            }

            @Override
            public void onSignalRecv(SAEngine engine, List<? extends Signal> signals, String from) {
                print(from, signals);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Surrounding spaces are ignored, so " quit " also stops the loop.
        for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
            // An empty line splits to one empty word and falls to the unknown-command branch.
            String[] words = line.trim().split("\\s+");
            // A missing argument or a bad number throws a RuntimeException caught below, so one
            // bad line does not end the loop.
            try {
                switch (words[0]) {
                    case "update":
                        engine.updatePosition(Integer.parseInt(words[1]));
                        break;
                    case "seek":
                        engine.seekTo(Integer.parseInt(words[1]));
                        break;
                    case "speed":
                        engine.speedUp(Float.parseFloat(words[1]));
                        break;
                    case "shapes":
                        engine.requestDocShapes(words[1], Integer.parseInt(words[2]));
                        break;
                    case "users":
                        engine.requestAllUsers();
                        break;
                    case "messages":
                        engine.requestAllMessages();
                        break;
                    case "announcements":
                        engine.requestAnnouncement();
                        break;
                    case "clear":
                        // Only "clear all" drops the loaded messages; "clear" alone keeps them.
                        engine.clearMessagesOnly(words.length > 1 && "all".equals(words[1]));
                        break;
                    default:
                        System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line);
            }
        }
        // Reached on "quit" and at end of input alike.
        engine.release();
    }

    /**
     * Synchronized so that two callbacks printing at once cannot mix their lines.
     */
    private static synchronized void print(String from, List<? extends Signal> signals) {
        StringBuilder line = new StringBuilder(from);
        for (Signal signal : signals) {
            // Each signal is printed as its time, then its JSON.
            line.append(' ').append(signal.getTime()).append(' ').append(signal.getJson());
        }
        System.out.println(line);
    }
}
