package se.melroro.recipebox;

import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.findText;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.waitForDialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import se.melroro.MelroroApp;
import se.melroro.common.backend.BackendHosts;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;

import standin.BackendServer;

/**
 * The recipe tests' set-up: the stand-in backend, an account with a list, recipes the app has
 * synchronized, and small helpers to wait for the app and to find and click views.
 */
public final class RecipeTestSupport {
    public final BackendServer backend = BackendServer.start();
    public final MelroroApp app;
    public final Server server;
    public ServerModels.ItemList list;

    public RecipeTestSupport() {
        BackendHosts.apiUrl = backend.baseUrl();
        app = (MelroroApp) RuntimeEnvironment.getApplication();
        server = app.getServer();
        // Clicks closer than 500 ms to the clock's start are dropped as double clicks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        server.register("cook" + System.nanoTime() + "@example.com", "secret12", false);
        list = server.addItemList("Groceries", false);
        server.setItemListDefault(list.id);
    }

    /** Adds a recipe on the server; sync() brings it to the app. */
    public ServerModels.Recipe recipe(String title, String ingredients, String instructions, int portions, int cookTime, String... tags) {
        return server.addRecipe(title, "About " + title, null, Arrays.asList(tags), portions, "servings",
                cookTime, 0, ingredients, instructions, null, null, null);
    }

    /** Synchronizes and waits until the app holds every given recipe. */
    public void sync(ServerModels.Recipe... recipes) {
        app.getSynchronizer().syncNow();
        waitFor(() -> Arrays.stream(recipes).allMatch(r -> app.getShoppingDatabase().hasRecipe(r.id)));
    }

    public void stop() {
        backend.stop();
    }

    /** Clicks the link of the text view whose text is the given one. */
    public static void clickLink(TextView view, String linkText) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText)) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                span.onClick(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No link " + linkText + " in " + text);
    }

    /** Waits for a shown dialog that holds the text. */
    public static android.app.Dialog waitForDialogText(String text) {
        android.app.Dialog[] found = new android.app.Dialog[1];
        waitFor(() -> (found[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null && found[0].isShowing()
                && findText(found[0].getWindow().getDecorView(), text) != null);
        return found[0];
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void pressDialogButton(int which) {
        android.app.Dialog dialog = waitForDialog();
        android.widget.Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        click(button);
    }
}
