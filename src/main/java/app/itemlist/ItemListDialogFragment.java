/*
 * Shows an add-or-edit dialog for one item list with a name field and a private switch; serverId 0
 * selects adding and any other value edits that list. show and findOrCreate attach the fragment to
 * a target fragment and a ConfirmCallback, and setItemListData must fill the list fields before
 * the dialog is built. Those fields survive recreation through the instance-state bundle. Saving
 * runs as a background action that calls the server and then updates the local store, after which
 * the dialog closes and onConfirm fires; failures show a message and leave the dialog open.
 */
package app.itemlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.MelroroAppBase;

import app.binding.SettingsFormBinding;
import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ThrottledClickListener;

import app.dialogs.ConfirmCallback;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class ItemListDialogFragment extends DialogFragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.AddEditItemListDialogFragment");
    public static String TAG = "addEditItemList";

    /**
     * 0 means a new list is being added; set through setItemListData or restored in onCreate.
     */
    private int serverId;
    private String name;
    private boolean isPrivate;
    private boolean isSharedToMe;

    /**
     * Receives onConfirm after a save and onCancel from the cancel button; it is not kept in
     * instance state, so findOrCreate sets it again on a fragment found by tag.
     */
    private ConfirmCallback listener;
    /**
     * When true and the list is not private, taps on the switch force it off.
     */
    private boolean isSingleItem;
    private ShoppingDatabase itemListStore;
    private Server server;
    private Synchronizer synchronizer;
    private SettingsFormBinding binding;
    private DialogRequest savingTask;

    public static ItemListDialogFragment show(DialogRequest request) {
        LOG.debug("Show");

        ItemListDialogFragment f = new ItemListDialogFragment();
        // Target fragment and request code come from the request; the listener travels as the
        // request's extra and must be a ConfirmCallback for the cast to succeed.
        f.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        f.listener = (ConfirmCallback) request.getExtra();
        f.show(request.getTargetFragment().getActivity().getSupportFragmentManager(), TAG);
        return f;
    }

    public static DialogRequest findOrCreate(Fragment targetFragment, ConfirmCallback listener) {
        // A fragment already registered under TAG is rewired to the new target and listener; in
        // either case a fresh request is returned for passing to show.
        ItemListDialogFragment f = (ItemListDialogFragment) targetFragment.getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
        if (f != null) {
            LOG.debug("Target fragment created");
            f.setTargetFragment(targetFragment, 0);
            f.listener = listener;
        }
        return new DialogRequest(targetFragment, 0, "add_edit_itemlist", listener);
    }

    public void setItemListData(int serverId, String name, boolean isPrivate, boolean isSharedToMe, boolean isSingleItem) {
        this.serverId = serverId;
        this.name = name;
        this.isPrivate = isPrivate;
        this.isSharedToMe = isSharedToMe;
        this.isSingleItem = isSingleItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("onCreate");

        // Server, store and synchronizer are read from the application each time the fragment is
        // created, including after recreation.
        MelroroAppBase application = (MelroroApp) getActivity().getApplication();
        server = application.getServer();
        itemListStore = application.getSession();
        synchronizer = application.getExecutor();

        savingTask = ProgressDialogFragment.attachToTarget(this,
                R.string.prompt_saving_itemlist, "itemlist_saving");

        // The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            serverId = savedInstanceState.getInt("mServerId");
            name = savedInstanceState.getString("mName");
            isPrivate = savedInstanceState.getBoolean("mIsPrivate");
            isSharedToMe = savedInstanceState.getBoolean("mIsSharedToMe");
            isSingleItem = savedInstanceState.getBoolean("mIsSingleItem");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.debug("onCreateDialog");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        if (serverId != 0) {
            dialogBuilder.setTitle(R.string.settings_list_item_edit_itemlist_title);
        } else {
            dialogBuilder.setTitle(R.string.settings_list_item_add_itemlist_title);
        }

        binding = SettingsFormBinding.inflate(getActivity().getLayoutInflater(), null, false);
        dialogBuilder.setView(binding.getRoot());

        // Prefills only on first creation in edit mode; after recreation the restored dialog state
        // is left as it is rather than reset to the stored name.
        if (savedInstanceState == null && serverId != 0) {
            binding.inputText.setText(name);
            // Places the cursor after the prefilled name.
            binding.inputText.setSelection(name.length());
            binding.toggleSwitch.setChecked(isPrivate);
        }

        // Each tap on a shared-to-me list's switch forces it back on and explains why, so such a
        // list cannot be made public here.
        if (isSharedToMe) {
            binding.toggleSwitch.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    binding.toggleSwitch.setChecked(true);
                    ActivityHelper.showSimpleInfo(getActivity(),
                            getString(R.string.prompt_shared_itemlist_always_private), "shared_itemlist_always_private");
                }
            });
        } else if (isSingleItem && !isPrivate) {
            // A single-item list that is not private gets the opposite rule: taps force the switch
            // off with an explanation.
            binding.toggleSwitch.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    binding.toggleSwitch.setChecked(false);
                    ActivityHelper.showSimpleInfo(getActivity(), getString(R.string.prompt_single_item_list_cannot_be_set_to_private),
                            "single_item_list_cannot_be_set_to_private");
                }
            });
        }

        // This button only opens the private-list hint; it does not change the input.
        binding.clearButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityHelper.showSimpleInfo(getActivity(), getString(R.string.itemlist_private_hint), "private_itemlist_help");
            }
        });

        // The real click handling is installed in onStart so the dialog stays open on invalid input
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The callback is optional, so cancel still closes the dialog when none was
                // supplied.
                if (listener != null) {
                    listener.onCancel(getTargetFragment());
                }
            }
        });

        Dialog dialog = dialogBuilder.create();
        // Outside taps do not close the dialog, and the soft keyboard is asked to show when its
        // window opens.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Every dismissal reports the item-list sheet as dismissed to analytics.
        Analytics.getInstance().sheetDismissed(Analytics.SheetType.ItemList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LOG.debug("Save instance state");
        outState.putInt("mServerId", serverId);
        outState.putString("mName", name);
        outState.putBoolean("mIsPrivate", isPrivate);
        outState.putBoolean("mIsSharedToMe", isSharedToMe);
        outState.putBoolean("mIsSingleItem", isSingleItem);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.getInstance().navigateToSheetPublic(Analytics.SheetType.ItemList);
        AlertDialog dialog = (AlertDialog) getDialog();
        // The positive button exists only once the dialog is shown, so its listener is replaced
        // here; this replacement keeps the dialog from closing on every tap, letting invalid input
        // be ignored.
        Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The name is trimmed, so whitespace-only input counts as empty and the tap does
                // nothing, leaving the dialog open.
                final String name = binding.inputText.getText().toString().trim();
                final boolean isPrivate = binding.toggleSwitch.isChecked();

                if (name.length() == 0) {
                    return;
                }

                FunctionTaskProgressDialogFragment.show(savingTask, new BackgroundAction() {
                    @Override
                    public void execute() {
                        // Editing sends the list's server id and writes the returned list to the
                        // store by that id; adding inserts the list the server returns. If the
                        // server call throws, the store is not touched.
                        if (serverId != 0) {
                            ServerModels.ItemList itemList = ((MelroroApp) getActivity().getApplication()).getServer().editItemList(serverId, name, isPrivate);
                            itemListStore.updateItemListByServerId(serverId, itemList);
                        } else {
                            ServerModels.ItemList itemList = ((MelroroApp) getActivity().getApplication()).getServer().addItemList(name, isPrivate);
                            itemListStore.insertItemList(itemList);
                        }
                    }

                    @Override
                    public boolean isCancellable() {
                        return true;
                    }

                    @Override
                    public void onSuccess() {
                        // target is cast to this fragment type, and the result is dropped when it
                        // is absent or no longer added.
                        if (target == null || !((ItemListDialogFragment) target).isAdded()) {
                            return;
                        }

                        // The dialog is closed before onConfirm informs the target fragment of the
                        // save.
                        ActivityHelper.dismissSafely(((ItemListDialogFragment) target).getDialog());

                        ItemListDialogFragment dialog = (ItemListDialogFragment) target;
                        if (dialog.listener != null) {
                            dialog.listener.onConfirm(dialog.getTargetFragment());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LOG.e(e, "Failed to add or edit item list");
                        if (target != null && ((ItemListDialogFragment) target).isAdded()) {
                            ItemListDialogFragment fragment = (ItemListDialogFragment) target;
                            // Status 409 shows the conflict message and 406 the cannot-delete-last
                            // message; any other failure, server or not, goes to the generic
                            // server error display, and the dialog stays open for another try.
                            if (e instanceof Server.ServerException && ((Server.ServerException) e).getStatusCode() == 409) {
                                ActivityHelper.showSimpleInfo(fragment.getActivity(), fragment.getString(R.string.itemlist_conflict), "itemlist_conflict");
                            } else if (e instanceof Server.ServerException && ((Server.ServerException) e).getStatusCode() == 406) {
                                ActivityHelper.showSimpleInfo(fragment.getActivity(), fragment.getString(R.string.itemlist_cannot_delete_last), "itemlist_cannot_delete_last");
                            } else {
                                ActivityHelper.showServerError(fragment.getActivity(), e);
                            }
                        }
                    }
                }, true);
            }
        });
    }
}
