/*
 * Turns an EditText's edits and socket.io events into RxJava observables, and maps text streams to
 * validity flags. The text from getTextWatcherObs feeds getEmailObs, getPaswordObs or
 * getTextFieldObs, each of which emits true or false for every text value. getDashboardObs wraps a
 * socket listener. Each source adds its listener when subscribed and removes it through its
 * Cancellable when that subscription is disposed.
 */
package com.valvomex.app.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Observables over text fields and socket events.
 */
public class RxUtils {

    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * The field's text now and after each change (setText included), on the thread that changes
     * it, the main thread for views.
     */
    public static Observable<String> getTextWatcherObs(final EditText editText) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Emits the whole current text after each edit, not just the changed part.
                        emitter.onNext(s.toString());
                    }
                };
                editText.addTextChangedListener(watcher);
                // Disposing removes the watcher, so the view stops calling an emitter nobody
                // reads.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        editText.removeTextChangedListener(watcher);
                    }
                });
                // Sent after the watcher is in place, so a subscriber always gets the present text
                // first, before any edit.
                emitter.onNext(editText.getText().toString());
            }
        });
    }

    public static Observable<Boolean> getEmailObs(Observable<String> textObs) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                return Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
            }
        });
    }

    public static Observable<Boolean> getPaswordObs(Observable<String> textObs) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                // Counts untrimmed characters, unlike the other checks: six spaces pass, while
                // "abc12" (5) fails.
                return s.length() >= MIN_PASSWORD_LENGTH;
            }
        });
    }

    public static Observable<Boolean> getTextFieldObs(Observable<String> textObs, final int minLength) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                // Uses the trimmed length, so with minLength 3 the text "  ab " gives 2 and false.
                return s.trim().length() >= minLength;
            }
        });
    }

    /**
     * Each payload of the socket event as text. Shared, the listener is registered once for all
     * subscribers and the last payload is replayed to later ones.
     */
    public static Observable<String> getDashboardObs(final Socket socket, final String event, boolean shared) {
        Observable<String> obs = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                final Emitter.Listener listener = new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Skips events with no arguments or a null first one, and passes on only
                        // the first argument, via toString.
                        if (args.length > 0 && args[0] != null) emitter.onNext(args[0].toString());
                    }
                };
                socket.on(event, listener);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        // Removes just this listener and leaves any others on the same event.
                        socket.off(event, listener);
                    }
                });
            }
        });
        // replay(1).autoConnect() subscribes upstream on the first subscriber and does not
        // disconnect, so the listener stays registered after every subscriber leaves. When not
        // shared, each subscriber adds its own listener.
        return shared ? obs.replay(1).autoConnect() : obs;
    }
}
