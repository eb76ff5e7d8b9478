/*
 * Robolectric tests of the item editor for a list holding Milk and Bread, opened through
 * EditItemContract. Each test presses the toolbar's Done or Delete entry, then parses the
 * activity's result code and intent back through the same contract. It then checks the local item
 * and the backend. ListsTestSupport supplies the app, backend and list, and is stopped after each
 * test.
 */
package se.melroro.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.waitFor;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.itemedit.EditItemContract;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;
import se.melroro.R;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.edititem.EditItemActivity;

@RunWith(RobolectricTestRunner.class)
public class EditItemTest {
    private ListsTestSupport t;
    private Item milk;
    private EditItemActivity activity;

    @Before
    public void setUp() {
        t = new ListsTestSupport().withItems("Milk", "Bread");
        milk = t.localItem("Milk");
        EditItemRequest request = new EditItemRequest();
        request.itemId = milk.id_local;
        // The intent is built by the contract, so the activity gets the same extras a caller would
        // send, with only the item id set.
        activity = Robolectric.buildActivity(EditItemActivity.class, new EditItemContract().createIntent(t.app, request)).setup().get();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Reads the result code and intent recorded on the activity and decodes them the way a caller
     * of the contract would.
     */
    private EditItemResult result() {
        return new EditItemContract().parseResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    private boolean serverHasItem(String text) {
        return t.server.getItems().list.stream().anyMatch(i -> text.equals(i.text));
    }

    @Test
    public void editingTheTextSavesIt() {
        EditText name = activity.findViewById(R.id.name_input);
        assertEquals("Milk", name.getText().toString());

        // A blank text is nothing to save, so Done leaves the screen open.
        name.setText("  ");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertFalse(activity.isFinishing());

        name.setText("Oat milk");
        shadowOf(activity).clickMenuItem(R.id.action_done);

        // Done with a non-blank text finishes the screen with RESULT_OK and the new text, marked
        // as not deleted.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Oat milk", result().text);
        assertFalse(result().deleted);
        assertEquals("Oat milk", t.localItem("Oat milk").text_local);
        // The local rename is checked at once, while the backend copy is polled until a later sync
        // delivers it.
        waitFor(() -> serverHasItem("Oat milk"));
    }

    @Test
    public void deletingFromTheEditorReportsItForUndo() {
        shadowOf(activity).clickMenuItem(R.id.action_delete);

        assertTrue(activity.isFinishing());
        EditItemResult result = result();
        // The result carries the deleted item's text and list id, so the caller can offer undo.
        assertTrue(result.deleted);
        assertEquals("Milk", result.text);
        assertEquals(t.list.id, result.listId);
        assertNull(t.localItem("Milk"));
        waitFor(() -> !serverHasItem("Milk"));
    }
}
