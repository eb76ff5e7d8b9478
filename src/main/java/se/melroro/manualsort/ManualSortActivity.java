/*
 * Hosts the manual sort screen. On first creation it reads a list id, a sort order ordinal, a
 * store id and a grouped flag from the launching intent, builds a ManualSortFragment from them and
 * adds it to the content container. The lifecycle overrides only log each transition around the
 * base class calls.
 */
package se.melroro.manualsort;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Logging;
import app.sort.ManualSortFragment;
import app.ui.BaseActivity;

public class ManualSortActivity extends BaseActivity {
    /**
     * Each extra key is prefixed with this class's name so it cannot collide with other extras.
     * Callers put the sort order under SORT_ORDER_EXTRA as its enum ordinal.
     */
    public static final String LIST_ID_EXTRA = ManualSortActivity.class.getName() + ".list_id";
    public static final String SORT_ORDER_EXTRA = ManualSortActivity.class.getName() + ".sort_order";
    public static final String SORT_STORE_ID_EXTRA = ManualSortActivity.class.getName() + ".sort_store_id";
    public static final String IS_GROUPED_EXTRA = ManualSortActivity.class.getName() + ".is_grouped";

    private static final Logging.Logger LOG5 = new Logging.Logger("Melroro.ManualSortActivity");

    public ManualSortActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000000");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG5.log("Creating");
        setupLayout();
        setTitle(R.string.manual_sort_title);

        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, so adding one here again would stack a second copy.
        if (savedInstanceState == null) {
            final int listId = getIntent().getIntExtra(LIST_ID_EXTRA, 0);
            // The int extra indexes values(). A missing extra gives 0, the first constant, while
            // an index outside the enum's range throws.
            final ServerModels.ItemListSortOrder sortOrder = ServerModels.ItemListSortOrder.values()[getIntent().getIntExtra(SORT_ORDER_EXTRA, 0)];
            final int sortStoreId = getIntent().getIntExtra(SORT_STORE_ID_EXTRA, 0);
            final boolean grouped = getIntent().getBooleanExtra(IS_GROUPED_EXTRA, true);

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_container, ManualSortFragment.newInstance(listId, sortOrder, grouped, sortStoreId));
            ft.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG5.log("Pausing");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG5.log("Resuming");
    }

    @Override
    protected void onStart() {
        LOG5.log("Starting");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LOG5.log("Stopping");
        super.onStop();
    }
}
