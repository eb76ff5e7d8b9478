/*
 * Robolectric tests of the main list screen against a local test backend that is started once for
 * the class. They cover first start without an account, adding items by typing or from server
 * suggestions, ticking off, deleting with undo, sorting, sharing with and without premium,
 * selection mode, shared text, picking a newly made list and refusing a blank entry. Most tests
 * log in anonymously and build the activity. They wait until the server's default list replaces
 * the placeholder, then act through views and menu items. Results are read from the view model or
 * from the list adapter's rows.
 */
package se.melroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;
import java.util.stream.Collectors;

import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.ServerModels;
import se.melroro.edititem.EditItemActivity;
import se.melroro.itemlists.ItemListActivity;
import se.melroro.items.CustomAutoCompleteView;
import se.melroro.items.MyListFragment;
import se.melroro.items.MyListViewModel;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MelroroActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        // Must run before any activity is built, so that the app talks to this backend.
        backend = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void clearToasts() {
        // The toast queue lives for the whole process: toasts of earlier tests would hold back the undo.
        com.github.johnpersano.supertoasts.SuperActivityToast.cancelAllSuperActivityToasts();
    }

    private static MelroroApp app() {
        return (MelroroApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in, builds the activity and waits until a real list is selected; tests that need an
     * account start here.
     */
    private static MelroroActivity openList() {
        AppTestSupport.logInAnonymously(app());
        MelroroActivity activity = Robolectric.buildActivity(MelroroActivity.class).setup().get();
        // The list from the server replaces the unsaved placeholder (id 0) after the first sync.
        UiTestSupport.waitFor(() -> viewModel(activity).getSelectedListId().getValue() != 0);
        return activity;
    }

    private static MyListViewModel viewModel(MelroroActivity activity) {
        // A provider on the activity returns the view model the screen already uses, not a new
        // one.
        return new androidx.lifecycle.ViewModelProvider(activity).get(MyListViewModel.class);
    }

    private static List<String> rows(MelroroActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<MyListViewModel.ItemRow> rows = new java.util.ArrayList<>();
        // Rows are read from the adapter rather than from child views, so rows that are not laid
        // out still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((MyListViewModel.ItemRow) list.getAdapter().getItem(i));
        }
        return rows.stream().map(r -> r.text).collect(Collectors.toList());
    }

    private static void type(MelroroActivity activity, String text) {
        CustomAutoCompleteView field = activity.findViewById(R.id.search_view);
        field.setText(text);
        // The IME done action submits the typed text as a new item.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void addItem(MelroroActivity activity, String text) {
        type(activity, text);
        // The add has gone through once the adapter shows the text.
        UiTestSupport.waitFor(() -> rows(activity).contains(text));
    }

    @Test
    public void firstStartWithoutAccountShowsWelcome() {
        // Only create is needed: without a stored token the activity starts the welcome screen and
        // finishes itself in onCreate.
        Activity activity = Robolectric.buildActivity(MelroroActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withSessionListOpensOnDefaultList() {
        MelroroActivity activity = openList();
        // A new account's default list is titled Shopping list.
        assertEquals("Shopping list", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view).getVisibility());
    }

    @Test
    public void addItemByTypingWithServerSuggestion() throws Exception {
        MelroroActivity activity = openList();
        addItem(activity, "Milk");
        // The server suggests texts this account added before; tick off and add it again from a suggestion.
        app().getSynchronizer().waitForSynchronize();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 0's view is built from the adapter and its check box clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_check).performClick();
        // A ticked item leaves the list.
        UiTestSupport.waitFor(() -> rows(activity).isEmpty());

        CustomAutoCompleteView field = activity.findViewById(R.id.search_view);
        // A lower-case prefix matches the text added earlier.
        field.setText("mil");
        UiTestSupport.waitFor(() -> field.getAdapter().getCount() > 0);
        assertEquals("Milk", ((ServerModels.ItemSearchResult) field.getAdapter().getItem(0)).text);
        // Picking the suggestion, as a tap on its row does: its text goes into the field, then the item click.
        field.setText(((ServerModels.ItemSearchResult) field.getAdapter().getItem(0)).text);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        UiTestSupport.waitFor(() -> rows(activity).contains("Milk"));
    }

    @Test
    public void suggestionOfAnItemOnTheListIsMarked() {
        MelroroActivity activity = openList();
        addItem(activity, "Rye bread");
        // The list's items know their matching texts once the server has answered.
        UiTestSupport.waitFor(() -> viewModel(activity).getMatchingTexts().getValue().contains("Rye bread"));
        CustomAutoCompleteView field = activity.findViewById(R.id.search_view);
        field.setText("rye");
        UiTestSupport.waitFor(() -> field.getAdapter().getCount() > 0);
        View row = field.getAdapter().getView(0, null, (ViewGroup) field.getParent());
        // A suggestion whose text is already on the list is drawn disabled.
        assertFalse(row.findViewById(R.id.suggestion_text).isEnabled());
    }

    @Test
    public void tickOffItem() {
        MelroroActivity activity = openList();
        addItem(activity, "Eggs");
        addItem(activity, "Bread");
        ListView list = activity.findViewById(android.R.id.list);
        // The position is looked up, so the test does not rely on the order of the rows.
        int eggs = rows(activity).indexOf("Eggs");
        list.getAdapter().getView(eggs, null, list).findViewById(R.id.item_check).performClick();
        UiTestSupport.waitFor(() -> !rows(activity).contains("Eggs"));
        assertEquals(List.of("Bread"), rows(activity));
    }

    @Test
    public void deleteInEditorOffersUndo() {
        MelroroActivity activity = openList();
        addItem(activity, "Butter");
        ListView list = activity.findViewById(android.R.id.list);
        // Clicking a row starts the item editor; its intent is captured to build that activity.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent editor = shadowOf(activity).getNextStartedActivity();

        EditItemActivity editing = Robolectric.buildActivity(EditItemActivity.class, editor).setup().get();
        shadowOf(editing).clickMenuItem(R.id.action_delete);
        // Robolectric does not deliver results between activities, so the editor's result is
        // handed back by hand.
        shadowOf(activity).receiveResult(editor, shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
        UiTestSupport.waitFor(() -> rows(activity).isEmpty());

        // The undo button is part of the toast view attached to the activity's window.
        View undo = activity.getWindow().getDecorView().findViewById(com.github.johnpersano.supertoasts.R.id.button);
        undo.performClick();
        UiTestSupport.waitFor(() -> rows(activity).contains("Butter"));
    }

    @Test
    public void changeSortOrder() {
        MelroroActivity activity = openList();
        app().getAppComponent().setPremium(true);
        for (String text : List.of("Milk", "Bread", "Cheese", "Soap")) {
            addItem(activity, text);
        }
        // Buttons ignore taps within half a second of the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // This button opens the popup whose menu item 2 chooses the grouped order.
        activity.findViewById(R.id.list_delete_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        // After the view model changes, the order is also checked on the list saved in the local
        // database.
        UiTestSupport.waitFor(() -> viewModel(activity).getSortOrder().getValue() == ServerModels.ItemListSortOrder.Grouped);
        int listId = viewModel(activity).getSelectedListId().getValue();
        assertEquals(ServerModels.ItemListSortOrder.Grouped, app().getShoppingDatabase().getItemListByServerId(listId).sortOrder);
        // Grouped by category: milk and cheese (dairy) stand together.
        UiTestSupport.waitFor(() -> Math.abs(rows(activity).indexOf("Milk") - rows(activity).indexOf("Cheese")) == 1);
    }

    @Test
    public void shareListAsText() {
        MelroroActivity activity = openList();
        app().getAppComponent().setPremium(true);
        addItem(activity, "Milk");
        addItem(activity, "Eggs");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // First time: the help dialog offers linked devices or sending the text.
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The chooser is started after queued work has run, so the test waits for it.
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the rows joined by newlines, in the order the list shows them: two
        // lines for the two items added.
        assertEquals(String.join("\n", rows(activity)), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, rows(activity).size());

        // The help shows on the first share only: the next one goes straight to the chooser.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // This time no dialog click is needed before the chooser starts.
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void unpaidShareGoesOnAfterTheRewardedAd() {
        MelroroActivity activity = openList();
        addItem(activity, "Tea");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // waitForAlert finds the dialog by its message text.
        UiTestSupport.waitForAlert(activity.getString(R.string.notification_help_mylist_share)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the premium sheet takes the ad path; the watched ad earns the share.
        MyListFragment list = (MyListFragment) activity.getSupportFragmentManager().findFragmentByTag("my_list");
        UiTestSupport.click(UiTestSupport.waitForPremiumSheet(list).getView().findViewById(R.id.close_button));
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With a single item, the shared text is just that item.
        assertEquals("Tea", send.getStringExtra(Intent.EXTRA_TEXT));

        // The reward counts for the day: the next share goes straight to the chooser.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        UiTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void selectionAsksUnpaidUsersFirst() {
        MelroroActivity activity = openList();
        addItem(activity, "Jam");
        shadowOf(activity).clickMenuItem(R.id.action_select);
        MyListFragment list = (MyListFragment) activity.getSupportFragmentManager().findFragmentByTag("my_list");
        // For an unpaid user the premium sheet appears and the input row stays visible.
        UiTestSupport.waitForPremiumSheet(list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view).getVisibility());

        app().getAppComponent().setPremium(true);
        shadowOf(activity).clickMenuItem(R.id.action_select);
        // Selection mode slides the input row away.
        UiTestSupport.waitFor(() -> activity.findViewById(R.id.search_view).getVisibility() == View.GONE);
    }

    @Test
    public void sharingAnEmptyListSaysSo() {
        MelroroActivity activity = openList();
        // Even with an empty list the share help comes first; after it, an alert says the list is
        // empty.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        UiTestSupport.waitForAlert(activity.getString(R.string.notification_help_mylist_share)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.waitForAlert(activity.getString(R.string.frag_rear_send_empty));
    }

    @Test
    public void sharedTextGoesIntoTheField() {
        AppTestSupport.logInAnonymously(app());
        // The explicit package limits the query to this app.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Oat milk").setPackage(app().getPackageName());
        // The manifest must declare the main activity for plain-text SEND.
        assertTrue(app().getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY).stream()
                .anyMatch(r -> MelroroActivity.class.getName().equals(r.activityInfo.name)));
        MelroroActivity activity = Robolectric.buildActivity(MelroroActivity.class, send).setup().get();
        assertEquals("Oat milk", ((CustomAutoCompleteView) activity.findViewById(R.id.search_view)).getText().toString());
    }

    @Test
    public void listAddedOnTheListsScreenCanBeChosen() {
        MelroroActivity activity = openList();
        // Tapping the toolbar starts the lists screen.
        UiTestSupport.click(activity.getToolbar());
        Intent open = shadowOf(activity).getNextStartedActivity();
        ItemListActivity lists = Robolectric.buildActivity(ItemListActivity.class, open).setup().get();
        shadowOf(lists).clickMenuItem(R.id.action_new);
        AlertDialog dialog = (AlertDialog) UiTestSupport.waitForDialog();
        ((EditText) dialog.findViewById(R.id.title_text)).setText("Party food");
        UiTestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Clicking the new list's row sets the result of the lists screen.
        UiTestSupport.click(UiTestSupport.rowOf(UiTestSupport.waitForText(lists, "Party food")));

        // The lists screen's result is handed back by hand, as with the editor above.
        shadowOf(activity).receiveResult(open, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
        UiTestSupport.waitFor(() -> true);
        assertEquals("Party food", activity.getTitle().toString());
    }

    @Test
    public void emptyEntryIsRefused() {
        MelroroActivity activity = openList();
        type(activity, "   ");
        UiTestSupport.waitFor(() -> true);
        // A blank entry adds no row.
        assertTrue(rows(activity).isEmpty());
        // No items were ever loaded into the view model.
        assertFalse(viewModel(activity).hasItemsLoaded());
    }
}
