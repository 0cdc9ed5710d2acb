/*
 * Broadcasts named UI actions to every current subscriber through one RxJava PublishSubject held
 * by a lazily created singleton.
 */
package com.fenvitor.player.library.ui.engine.views;

import android.util.Log;

import rx.Observable;
import rx.subjects.PublishSubject;

public class GeneralActionBus {

    private static final String TAG = "GeneralActionBus";

    private static GeneralActionBus instance;

    /**
     * Replays nothing, so a subscriber sees only actions posted after it subscribes.
     */
    private final PublishSubject<String> actions = PublishSubject.create();

    public static GeneralActionBus getInstance() {
        if (instance == null) {
            instance = new GeneralActionBus();
        }
        return instance;
    }

    public void post(String action) {
        Log.d(TAG, "post " + action);
        actions.onNext(action);
    }

    public Observable<String> getActions() {
        return actions;
    }
}
