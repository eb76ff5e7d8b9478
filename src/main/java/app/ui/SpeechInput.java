/*
 * Voice input: start launches recognition, and handleResult turns the outcome into strings for a
 * callback.
 */
package app.ui;

import android.content.Intent;

import java.util.List;

public interface SpeechInput {
    void start();
    void handleResult(Intent data, ResultCallback callback);

    boolean isAvailable();

    interface ResultCallback {
        void onResults(List<String> results);
    }
}
