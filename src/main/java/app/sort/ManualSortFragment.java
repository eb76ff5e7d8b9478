/*
 * Lets the user reorder a list's items by drag and drop. When the view is created, it takes the
 * first emission of an ItemsStream synchronously and hands its entries to SortAdapter, which
 * groups them into rows. A drop that moves a row reorders the adapter, marks the order as changed
 * and sets the activity result to OK. On pause, and only after such a change, the per-row item ids
 * are written as the manual sorting for this list and store. Arguments are set by newInstance and
 * carried through recreation by the saved-state keys.
 */
package app.sort;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import java.util.List;

import se.melroro.MelroroApp;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.items.ItemsStream;
import se.melroro.common.backend.items.StoreSortSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import com.mobeta.android.dslv.DragSortListView;

public class ManualSortFragment extends ListFragment {
    private static final Logging.Logger LOG;
    private SortAdapter adapter;
    private Synchronizer backend;
    private MelroroApp app;
    private ShoppingDatabase repository;
    private Handler handler;
    private int listId;
    private ServerModels.ItemListSortOrder sortOrder;
    private int sortByStoreId;
    private DragSortListView listView;
    /**
     * Set only by the drop listener; it gates the save in onPause.
     */
    private boolean orderChanged = false;
    private boolean grouped;
    static {
        LOG = new Logging.Logger("Groceria.ManualSortFragment");
    }

    /**
     * The values go straight into fields, not an arguments bundle, so after recreation they come
     * back only through onSaveInstanceState and onCreate.
     */
    public static ManualSortFragment newInstance(int listId, ServerModels.ItemListSortOrder sortOrder, boolean grouped, int sortByStoreId) {
        ManualSortFragment f = new ManualSortFragment();
        f.listId = listId;
        f.sortOrder = sortOrder;
        f.sortByStoreId = sortByStoreId;
        f.grouped = grouped;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.log("Creating");
        this.app = (MelroroApp)this.getActivity().getApplication();
        this.backend = this.app.getSynchronizer();
        this.repository = this.app.getDatabase();
        if (savedInstanceState != null) {
            LOG.log("Loading instance state");
            this.listId = savedInstanceState.getInt("listId");
            // The enum is restored by ordinal, so reordering ItemListSortOrder constants would
            // change which value a saved state maps to.
            this.sortOrder = ServerModels.ItemListSortOrder.values()[savedInstanceState.getInt("sortOrder")];
            this.sortByStoreId = savedInstanceState.getInt("sortByStoreId");
            this.grouped = savedInstanceState.getBoolean("isGrouped");
        }

        // sortOrder must be non-null by here, because toString is called on it.
        LOG.log("List " + this.listId + ", order " + this.sortOrder.toString());
        this.handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558508, container, false);
        this.listView = (DragSortListView)view.findViewById(16908298);
        // && binds tighter than ||, so Grouped and Store always show categories, while Manual
        // shows them only when grouped is true.
        boolean showCategories = this.sortOrder == ServerModels.ItemListSortOrder.Grouped || this.sortOrder == ServerModels.ItemListSortOrder.Store || this.sortOrder == ServerModels.ItemListSortOrder.Manual && this.grouped;
        // blockingFirst waits on the calling thread until the stream emits its first items, then
        // the adapter is built once from that snapshot.
        this.adapter = new SortAdapter(this.getActivity(), ((ItemsStream.ItemsEmission) new ItemsStream(this.listId, true, this.sortOrder, this.sortByStoreId, this.backend.getItemStore()).getObservable().blockingFirst()).items, showCategories);
        this.setListAdapter(this.adapter);
        this.listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop back onto its own position is ignored, so it neither logs analytics nor
                // marks the order as changed.
                if (from != to) {
                    Analytics.getInstance().dragDrop("item");
                    ManualSortFragment.LOG.log("User dropped item %d at %d", from, to);
                    ManualSortFragment.this.adapter.moveItem(from, to);
                    ManualSortFragment.this.orderChanged = true;
                    // getActivity can be null once the fragment is detached, hence the check
                    // before setting the result.
                    if (ManualSortFragment.this.getActivity() != null) ManualSortFragment.this.getActivity().setResult(Activity.RESULT_OK);
                }
            }
        });
        // A remove only logs; the adapter and the saved order are left untouched.
        this.listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int position) {
                ManualSortFragment.LOG.log("User dragging item at %d", position);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.log("Pausing");
        if (this.orderChanged) {
            // One list of item ids per row, in current on-screen order, becomes the manual sort
            // for this list and store.
            final List groups = this.adapter.getGroupItemIds();
            ((StoreSortSynchronizer) this.backend.getItemStore().getOrCreateVisit(this.listId, sortByStoreId).getValue()).setManualSorting(groups);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.log("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.ManualSort, this.getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        LOG.log("Saving instance state");
        bundle.putInt("listId", this.listId);
        // Stored as an ordinal to match the lookup in onCreate.
        bundle.putInt("sortOrder", this.sortOrder.ordinal());
        bundle.putInt("sortByStoreId", this.sortByStoreId);
        bundle.putBoolean("isGrouped", this.grouped);
    }
}
