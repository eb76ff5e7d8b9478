/*
 * Robolectric tests of the item list screen and the list share screen. Each test starts from a
 * backend account holding one list with Milk, prepared by ListsTestSupport and stopped after the
 * test. Tests change state on the backend, sync, and wait for the local database before opening a
 * screen. They then click rows, row menus, dialogs and preferences, and poll the backend or the
 * database until the change lands. Rows are built by the list fragment's adapter at the position
 * of a server id, and incoming shares come from a second Server registered under a fresh email on
 * another device name.
 */
package se.melroro.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.alert;
import static se.melroro.UiTestSupport.pickPopupItem;
import static se.melroro.UiTestSupport.click;
import static se.melroro.UiTestSupport.tapPreference;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForAlert;
import static se.melroro.UiTestSupport.waitForDialog;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.itemlists.ItemListActivity;
import se.melroro.itemlists.ItemListShareActivity;
import se.melroro.settings.NewLinkActivity;

@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {
    private ListsTestSupport t;

    @Before
    public void setUp() {
        t = new ListsTestSupport().withItems("Milk");
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private ItemListActivity open() {
        return Robolectric.buildActivity(ItemListActivity.class).setup().get();
    }

    private static ListView listView(ItemListActivity activity) {
        // The lists are shown by a ListFragment in the content_fragment container, and its
        // ListView holds the adapter.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getListView();
    }

    /** The row view of the list with the given id, made by the screen's adapter. */
    private static View row(ItemListActivity activity, int listId) {
        ListView listView = listView(activity);
        ListAdapter adapter = listView.getAdapter();
        // Waits until the adapter knows the list, because rows fill in after loading; the view is
        // then built by the adapter instead of being taken from the screen.
        waitFor(() -> position(adapter, listId) != -1);
        return adapter.getView(position(adapter, listId), null, listView);
    }

    /**
     * Compares each adapter item id with the list id and returns the first matching position, or
     * -1 if none matches; ids 7 and 12 with listId 12 give 1.
     */
    private static int position(ListAdapter adapter, int listId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == listId) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the row's menu and picks an entry once it is enabled (sharing waits for the shares). */
    private static void pickFromRowMenu(View row, int entry) {
        // The menu is reopened on each poll until the entry is enabled; entries count from 0 in
        // the popup menu.
        waitFor(() -> {
            click(row.findViewById(R.id.list_menu_button));
            return ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(entry).isEnabled();
        });
        pickPopupItem(entry);
    }

    private boolean serverHasList(String name) {
        return t.server.getItemLists().list.stream().anyMatch(l -> l.name.equals(name));
    }

    private boolean hasLocalList(String name) {
        // getItemLists is untyped, so each entry is cast to ItemList before its name is compared.
        for (Object list : t.app.getShoppingDatabase().getItemLists()) {
            if (((ServerModels.ItemList) list).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private Server otherAccount(String email) {
        // A separate Server on another device name, registered as its own account, so it can share
        // lists with this test's user.
        Server other = new Server(t.app, "other-device", t.app);
        other.register(email, "secret12", false);
        return other;
    }

    @Test
    public void listsShowPrivateAndShareLabels() {
        t.server.addItemList("Secret", true);
        t.server.shareItemList(t.list.id, null, "friend@example.com", null, null);
        // Both changes are made on the backend, so a sync is needed before the screen can show
        // them.
        t.sync();
        waitFor(() -> hasLocalList("Secret"));

        ItemListActivity activity = open();

        waitForText(activity, "Secret");
        waitForText(activity, "Private");
        waitForText(activity, "Waiting for friend@example.com to accept");
    }

    @Test
    public void choosingAListReturnsItsId() {
        ServerModels.ItemList secret = t.server.addItemList("Secret", true);
        t.sync();
        waitFor(() -> hasLocalList("Secret"));
        ItemListActivity activity = open();

        click(row(activity, secret.id));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen list's server id comes back under the selected_itemlist extra, with 0 as the
        // fallback if the extra is missing.
        assertEquals(secret.id, shadowOf(activity).getResultIntent().getIntExtra("selected_itemlist", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addingAListNeedsAName() {
        ItemListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_new);
        AlertDialog dialog = (AlertDialog) waitForDialog();

        // A blank name is ignored and the dialog stays open.
        ((EditText) dialog.findViewById(R.id.title_text)).setText("   ");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        // Only the starting list exists on the backend, so the blank name created nothing.
        assertEquals(1, t.server.getItemLists().list.size());

        ((EditText) dialog.findViewById(R.id.title_text)).setText("Party");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(() -> hasLocalList("Party"));
        assertTrue(serverHasList("Party"));
        waitForText(activity, "Party");
    }

    @Test
    public void editingAListRenamesItOnTheServer() {
        ItemListActivity activity = open();

        // Entry 0 of the row menu is edit.
        pickFromRowMenu(row(activity, t.list.id), 0);
        AlertDialog dialog = (AlertDialog) waitForDialog();
        EditText name = dialog.findViewById(R.id.title_text);
        // The dialog starts filled with the default list's current name.
        assertEquals("Shopping list", name.getText().toString());
        name.setText("Weekend");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(() -> serverHasList("Weekend"));
        waitForText(activity, "Weekend");
    }

    @Test
    public void theOnlyPublicListCannotBeMadePrivateAfterRotation() {
        ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class).setup();
        pickFromRowMenu(row(screen.get(), t.list.id), 0);
        waitForDialog();

        // Recreating the activity restores the edit dialog, and the switch in the restored dialog
        // must still refuse to make the only public list private.
        screen.recreate();
        SwitchCompat privateSwitch = waitForDialog().findViewById(R.id.private_switch);
        click(privateSwitch);

        assertFalse(privateSwitch.isChecked());
    }

    @Test
    public void deletingAListWithItemsAsksFirst() {
        ServerModels.ItemList old = t.server.addItemList("Old", false);
        t.server.addItem("Bread", old.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        t.sync();
        // Waits until the local store counts the item, so the screen sees a non-empty list and
        // asks before deleting.
        waitFor(() -> t.app.getSynchronizer().getItemStore().countItemsInList(old.id) == 1);
        ItemListActivity activity = open();

        // The row icon deletes; with items present a confirm dialog comes first, and the list
        // stays on the backend until it is accepted.
        click(row(activity, old.id).findViewById(R.id.row_icon));
        AlertDialog confirm = (AlertDialog) waitForDialog();
        assertTrue(serverHasList("Old"));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(() -> !serverHasList("Old"));
        waitFor(() -> !hasLocalList("Old"));
    }

    @Test
    public void sharingAListOpensItsShareScreen() {
        ItemListActivity activity = open();

        // Entry 1 of the row menu is share, which pickFromRowMenu waits for until it is enabled.
        pickFromRowMenu(row(activity, t.list.id), 1);
        // The first share explains sharing; its share button goes on.
        AlertDialog help = (AlertDialog) waitForDialog();
        click(help.getButton(DialogInterface.BUTTON_POSITIVE));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemListShareActivity.class.getName(), started.getComponent().getClassName());
        // The list's share is passed as the extra_share parcelable.
        ServerModels.ItemListShare share = started.getParcelableExtra("extra_share");
        assertEquals(t.list.id, share.itemListId);
    }

    @Test
    public void acceptingAnIncomingShareAddsTheList() {
        String me = t.email;
        // nanoTime makes the email unique on each run, so the registration does not collide with
        // an earlier account.
        Server other = otherAccount("owner" + System.nanoTime() + "@example.com");
        ServerModels.ItemList family = other.addItemList("Family", false);
        other.shareItemList(family.id, null, me, null, null);
        ItemListActivity activity = open();

        // The shared list already shows as a row before it is accepted, and tapping it asks
        // whether to accept.
        click(row(activity, family.id));
        AlertDialog answer = (AlertDialog) waitForDialog();
        click(answer.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(() -> hasLocalList("Family"));
    }

    private ActivityController<ItemListShareActivity> shareScreen() {
        // Takes the first share the backend returns and passes it to the share screen as
        // extra_share.
        ServerModels.ItemListShare share = t.server.getItemListShares().list.get(0);
        Intent intent = new Intent(t.app, ItemListShareActivity.class).putExtra("extra_share", share);
        return Robolectric.buildActivity(ItemListShareActivity.class, intent).setup();
    }

    private static String title(ItemListShareActivity activity, int position) {
        return activity.getPreferenceScreen().getPreference(position).getTitle().toString();
    }

    @Test
    public void withdrawingOneOfTwoInvitationsFromTheShareScreen() {
        t.server.shareItemList(t.list.id, null, "friend@example.com", null, null);
        t.server.shareItemList(t.list.id, null, "cousin@example.com", null, null);
        ItemListShareActivity activity = shareScreen().get();

        // After the "share with someone new" entry come the shares.
        assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());
        // Position 1 is the first invitation; position 0 is the share-with-someone-new entry.
        Preference invitation = activity.getPreferenceScreen().getPreference(1);
        assertEquals("friend@example.com", invitation.getTitle().toString());
        // The listener is invoked directly instead of through a click, and it withdraws this
        // invitation.
        invitation.getOnPreferenceClickListener().onPreferenceClick(invitation);

        // The screen drops to two entries, and the backend keeps only the second invitation.
        waitFor(() -> activity.getPreferenceScreen().getPreferenceCount() == 2);
        assertEquals(1, t.server.getItemListShares().list.get(0).shareInfos.size());
        assertEquals("cousin@example.com", t.server.getItemListShares().list.get(0).shareInfos.get(0).sharedWithName);
    }

    @Test
    public void aSecondInvitationShowsItsOwnAddress() {
        t.server.shareItemList(t.list.id, null, "friend@example.com", null, null);
        ActivityController<ItemListShareActivity> screen = shareScreen();
        ItemListShareActivity activity = screen.get();

        tapPreference(activity, activity.getString(R.string.itemlist_share_new));
        // The share screen starts the new-link screen for a result, and its request intent is used
        // to build that NewLinkActivity by hand.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        NewLinkActivity newLink = Robolectric.buildActivity(NewLinkActivity.class, request).setup().get();
        tapPreference(newLink, newLink.getString(R.string.pref_new_link_email));
        ((EditText) alert().findViewById(R.id.text)).setText("cousin@example.com");
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirms the success alert naming the invited address, which finishes the new-link
        // screen.
        click(waitForAlert(newLink.getString(R.string.itemlist_share_email_success, "cousin@example.com")).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(newLink.isFinishing());

        // Pausing, delivering the result and resuming hands the new-link result back to the share
        // screen as the framework would.
        screen.pause();
        shadowOf(activity).receiveResult(request, shadowOf(newLink).getResultCode(), shadowOf(newLink).getResultIntent());
        screen.resume();
        // Both invitations are listed in the order they were made.
        assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());
        assertEquals("friend@example.com", title(activity, 1));
        assertEquals("cousin@example.com", title(activity, 2));
    }

    @Test
    public void aShareLinkIsConfirmedAfterAsking() {
        String me = t.email;
        Server other = otherAccount("owner" + System.nanoTime() + "@example.com");
        ServerModels.ItemList cabin = other.addItemList("Cabin", false);
        // The share carries a link token, which the view intent below passes as its confirm query
        // parameter.
        other.shareItemList(cabin.id, "cabin-link", me, null, null);
        // The view intent carries the list's server id in its path and the token in its query.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.groceries.example/itemlists/" + cabin.id + "?confirm=cabin-link"));

        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, link).setup().get();
        // Opening the screen from the link shows a confirmation alert, and accepting it joins the
        // list and finishes the screen.
        waitFor(() -> alert() != null);
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor(activity::isFinishing);
        assertTrue(serverHasList("Cabin"));
        // The joined list must exist both on the backend for this user and in the local database.
        assertNotNull(t.app.getShoppingDatabase().getItemListByServerId(cabin.id));
    }
}
