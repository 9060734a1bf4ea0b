package com.baijiayun.playback.dataloader;

import com.baijiayun.playback.signalanalysisengine.source.SignalRequest;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SignalLoader {

    private CompositeDisposable loads = new CompositeDisposable();

    /**
     * Reads the request's location (a file: or http: URL) on the thread that subscribes, hands
     * the text to the request and emits it.
     */
    public Observable<SignalRequest> load(SignalRequest request) {
        return Observable.fromCallable(() -> {
            try (InputStream in = new URL(request.getUrl()).openStream()) {
                request.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return request;
        }).doOnSubscribe(loads::add);
    }

    /**
     * Stops the loads still under way; later loads stop as they start.
     */
    public void cancel() {
        loads.dispose();
    }
}
