/*
 * Speech input through the platform recognizer. start launches the recognition activity from the
 * fragment with the given request code. When that result returns, handleResult pairs each
 * recognized phrase with its confidence score. It then sends them to the server on a background
 * task while a progress dialog is shown. The server's matches reach the callback after the dialog
 * is closed.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.ProgressDialogFragment;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;

public class SpeechInputImpl implements SpeechInput {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.SpeechYes");

    private Fragment fragment;
    private int requestCode;
    private Server server;

    public SpeechInputImpl(Fragment fragment, int requestCode, Server server) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.server = server;
    }

    @Override
    public void handleResult(Intent data, ResultCallback callback) {
        ArrayList<String> recognizedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        float[] scores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);

        // With no phrases, the callback is never called.
        if (recognizedWords == null || recognizedWords.isEmpty()) {
            LOG.debug("No results");
            return;
        }

        ArrayList<se.melroro.common.backend.ServerModels.VoiceMatch> infos = new ArrayList<>(recognizedWords.size());
        // Scores line up with phrases by index. A phrase without a score, such as the third when
        // only two scores came back, leaves score unset.
        for (int i = 0; i != recognizedWords.size(); ++i) {
            se.melroro.common.backend.ServerModels.VoiceMatch info = new se.melroro.common.backend.ServerModels.VoiceMatch();
            info.text = recognizedWords.get(i);

            if (scores != null && scores.length > i) {
                info.score = scores[i];
            }

            infos.add(info);
        }

        ResultTask task = new ResultTask(infos, server, callback);
        // The dialog fragment returned by the helper becomes the task's only argument, so the task
        // can close it when done.
        task.execute(ActivityHelper.showFragmentTaskProgress(fragment.getActivity(), task,
                R.string.please_wait, "speech_matching_items"));
    }

    private class ResultTask extends AsyncTask<ProgressDialogFragment, Void, Pair<Exception, List<String>>> {
        private ArrayList<se.melroro.common.backend.ServerModels.VoiceMatch> infos;
        private Server server;
        private ResultCallback callback;
        private ProgressDialogFragment dlg;

        public ResultTask(ArrayList<ServerModels.VoiceMatch> recognizedWords, Server server, ResultCallback callback) {
            this.infos = recognizedWords;
            this.server = server;
            this.callback = callback;
        }

        @Override
        protected Pair<Exception, List<String>> doInBackground(ProgressDialogFragment... args) {
            // Kept for onPostExecute, which runs on the main thread and closes this dialog.
            dlg = args[0];
            try {
                return new Pair<>(null, server.searchVoiceMatch(infos));
            } catch (Exception e) {
                return new Pair<>(e, null);
            }
        }

        @Override
        protected void onPostExecute(Pair<Exception, List<String>> result) {
            // Only ServerException failures are recorded. On any failure the callback still runs,
            // with a null list.
            if (result.first != null) {
                if (result.first instanceof Server.ServerException) {
                    CrashReporter.getInstance().recordException(result.first);
                }
            }

            // Checked first, since the dialog fragment may no longer be active when the server
            // answers.
            if (ActivityHelper.isFragmentActive(dlg)) {
                dlg.dismissAllowingStateLoss();
            }

            callback.onResults(result.second);
        }
    }

    public boolean isAvailable() {
        return ActivityHelper.isIntentAvailable(fragment.getActivity(), RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    }

    public void start() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Recognition is requested in Swedish and limited to five alternatives.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "sv-SE");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast t = Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.speech_not_supported, Toast.LENGTH_SHORT);
            t.show();
        }
    }
}
