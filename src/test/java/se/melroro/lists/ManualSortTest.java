package se.melroro.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.melroro.UiTestSupport.waitFor;
import static se.melroro.UiTestSupport.waitForText;

import android.app.Activity;
import android.content.Intent;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.melroro.common.backend.ServerModels;
import se.melroro.manualsort.ManualSortActivity;


@RunWith(RobolectricTestRunner.class)
public class ManualSortTest {
    /**
     * The same store id goes into the screen's intent and into the server query in serverOrder(),
     * so the check reads back the order the screen set.
     */
    private static final int STORE_ID = 42;
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh backend and
     * account with the three items already synchronized.
     */
    private final ListsTestSupport t = new ListsTestSupport().withItems("Milk", "Bread", "Eggs");

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Returns the item ids of the list in the order the server holds for STORE_ID.
     */
    private List<Integer> serverOrder() {
        return t.server.getItemsSortedByStore(t.list.id, STORE_ID, null).value.sortedItems;
    }

    private ActivityController<ManualSortActivity> open() {
        Intent intent = new Intent(t.app, ManualSortActivity.class)
                .putExtra(ManualSortActivity.LIST_ID_EXTRA, t.list.id)
                .putExtra(ManualSortActivity.SORT_ORDER_EXTRA, ServerModels.ItemListSortOrder.Grouped.ordinal())
                .putExtra(ManualSortActivity.SORT_STORE_ID_EXTRA, STORE_ID)
                .putExtra(ManualSortActivity.IS_GROUPED_EXTRA, true);
        // setup() takes the activity through create, start and resume, so its views exist when the
        // controller is returned.
        return Robolectric.buildActivity(ManualSortActivity.class, intent).setup();
    }

    @Test
    public void groupedSortShowsItemsOfOneCategoryTogether() {
        for (String text : Arrays.asList("Cheese", "Soap")) {
            t.server.addItem(text, t.list.id, 0, null, null, null, ServerModels.ItemSource.Manual);
        }
        t.sync();
        // Waits until all five items (three from set-up plus these two) are stored locally, so the
        // screen groups every one of them.
        waitFor(() -> t.localItems().size() == 5);

        ManualSortActivity activity = open().get();

        // Milk and Cheese (dairy) make one group; Bread (bakery), Soap (household) and Eggs (none) one each.
        waitForText(activity, "Milk, Cheese");
        // Five items end up in four rows, because only the dairy pair shares a row.
        assertEquals(4, ((DragSortListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void draggingAGroupSetsTheShopOrder() {
        ActivityController<ManualSortActivity> controller = open();
        DragSortListView groups = controller.get().findViewById(android.R.id.list);
        // The three set-up items each fall in a different group, giving three rows.
        assertEquals(3, groups.getAdapter().getCount());
        // The row ids are read before the move so that the expected order can be built from them
        // afterwards.
        int first = (int) groups.getAdapter().getItemId(0);
        int second = (int) groups.getAdapter().getItemId(1);
        int third = (int) groups.getAdapter().getItemId(2);

        // Moving row 0 to position 2 turns the order A, B, C into B, C, A, which is the list the
        // final wait expects.
        groups.moveItem(0, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The server is polled only after the pause, so the new order is expected to be sent once
        // the screen leaves the foreground.
        controller.pause();

        waitFor(() -> serverOrder().equals(Arrays.asList(second, third, first)));
    }
}
