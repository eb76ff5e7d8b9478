package se.melroro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * The start command (see README): the stand-in backend, a new anonymous session and the launcher
 * under Robolectric; prints the texts the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        BackendServer backend = AppTestSupport.startBackend();
        try {
            AppTestSupport.logInAnonymously((MelroroApp) RuntimeEnvironment.getApplication());
            MelroroActivity activity = Robolectric.buildActivity(MelroroActivity.class).setup().get();
            UiTestSupport.waitFor(() -> true);
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
