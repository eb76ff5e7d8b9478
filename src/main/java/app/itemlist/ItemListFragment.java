/*
 * Shows the user's item lists in a list fragment, taking list rows from the local shopping
 * database and merging in a shares model fetched from the server. onCreate pulls the repository,
 * server, billing checker, configuration and synchronizer from the application and builds the
 * adapter, while onCreateView supplies the binding whose card advertises premium once the free
 * list limit is hit. Each onResume calls reload, which clears the shares, redraws from the
 * database and starts one background share load; onPause cancels that load. Row actions arrive
 * through ItemListListener, which calls back into deleteList, shareList, refreshView and
 * loadShares here.
 */
package app.itemlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import premium.billing.BillingHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.AdManager;
import se.melroro.billing.PremiumActivity;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.itemlists.ItemListShareActivity;

import app.binding.CardListBinding3;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.ServerTask;
import app.ui.ServerAction;
import app.ui.ThrottledClickListener;

import app.dialogs.ConfirmCallback;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

public class ItemListFragment extends ListFragment
{
	final static Logging.Logger LOG = new Logging.Logger("Melroro.ItemListFragment");

	Server server;
	Synchronizer backend;
	ItemListAdapter adapter;
	ShoppingDatabase itemListRepository;

	/**
	 * Shares fetched from the server; null until loadShares succeeds and set back to null by
	 * reload, and while it is null shareList only logs a warning.
	 */
	ServerModels.ItemListShares shares;

	DialogRequest savingDialog;
	DialogRequest addItemDialog;

	/**
	 * Receives adapter row events and works on this fragment through its package-private fields
	 * and methods.
	 */
	private ItemListAdapter.ItemListListener adapterListener = new ItemListListener(this);
	/**
	 * Non-null only while a share load is in flight; loadShares starts nothing while it is set,
	 * and both the done and error steps clear it.
	 */
	private ServerTask loadTask;
	private Handler handler;

	private BillingHelper premiumChecker;
	private Configuration configuration;

	/**
	 * Static, so it holds no fragment itself; the dialog hands the fragment back as onConfirm's
	 * target, which is cast, refreshed and then followed by an ad.
	 */
	private static ConfirmCallback refreshCallback = new ConfirmCallback()
	{
		@Override
		public void onConfirm(Object target)
		{
			refreshAndShowAd((ItemListFragment) target);
		}

		public void refreshAndShowAd(final ItemListFragment target)
		{
			target.refreshView();

			AdManager.getInstance().show(target.getActivity());
		}
	};

	private CardListBinding3 binding;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		binding = CardListBinding3.inflate(inflater, container, false);

		// The card is visible only when the list limit is reached (see refreshView); tapping it
		// opens the premium screen, with repeated taps throttled.
		binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(this::showLimitMessage));

		return binding.getRoot();
	}

	final void deleteList(final int itemListId)
	{
		// Runs the deletion in the background behind the saving progress dialog; the server delete
		// comes first, so if it throws, the local row is kept and onError runs instead.
		FunctionTaskProgressDialogFragment.show(savingDialog, new BackgroundAction()
		{
			@Override
			public void execute()
			{
				server.deleteItemList(itemListId);
				itemListRepository.deleteItemListByServerId(itemListId);
			}

			@Override
			public void onSuccess()
			{
				// The task may finish after the fragment is detached, so UI work is skipped unless
				// target is still added.
				if (((ItemListFragment) target).isAdded())
				{
					((ItemListFragment) target).refreshView();

					AdManager.getInstance().show(getActivity());
				}
			}

			@Override
			public void onError(final Exception e)
			{
				if (((ItemListFragment) target).isAdded())
				{
					// A 406 status gets the same not-empty message that onRemove shows for the
					// last list; any other failure shows the generic server error.
					if (e instanceof Server.ServerException && ((Server.ServerException) e).getStatusCode() == 406)
					{
						ActivityHelper.showSimpleInfo(((ItemListFragment) target).getActivity(), ((ItemListFragment) target).getString(R.string.could_not_delete_not_empty), "itemlist_cannot_delete_last");
						return;
					}

					ActivityHelper.showServerError(((ItemListFragment) target).getActivity(), e);
				}
			}
		}, true);
	}

	final void shareList(final int itemListId, final String itemListName)
	{
		if (shares != null)
		{
			ServerModels.ItemListShare share = null;
			// Takes the first share for this list, e.g. shares for lists 4 and 7 with itemListId 7
			// picks the second entry.
			for (int i=0; i!=shares.list.size(); i++)
			{
				if (shares.list.get(i).itemListId == itemListId)
				{
					share = shares.list.get(i);
					break;
				}
			}
			// No share exists yet for this list, so a new model holding only the id and name is
			// passed to the share screen.
			if (share == null)
			{
				share = new ServerModels.ItemListShare();
				share.itemListId = itemListId;
				share.itemListName = itemListName;
			}

			Analytics.getInstance().onScreenShown(Analytics.Screen.ItemListShares);

			Intent intent = new Intent(getContext(), ItemListShareActivity.class);
			intent.putExtra("extra_share", share);
			startActivity(intent);
		}
		else
		{
			LOG.warn("onShare(): No share info, we should not end up here!");
		}
	}

	final void refreshView()
	{
		// Lists are read from the local database on every call; shares is passed as it stands and
		// may be null.
		adapter.updateData(itemListRepository.getItemLists(), shares);

		// Runs on every resume through reload, so the premium card follows the current list count.
		binding.cardView.setVisibility(isLimitReached() ? View.VISIBLE : View.GONE);
	}

	private boolean isLimitReached()
	{
		// Premium users have no limit. Otherwise a configured limit of 0 means unlimited; with a
		// limit of 3, holding 3 or more lists counts as reached and holding 2 does not.
		if (premiumChecker.isPremium())
			return false;

		int itemListLimit = configuration.getMaxItemlists();
		return itemListLimit != 0 && itemListRepository.getItemLists().size() >= itemListLimit;
	}

	private void showLimitMessage()
	{
		ActivityHelper.startPremium(getContext(), Analytics.PremiumSource.LimitMessage);
	}

	private void openPremium()
	{
		Analytics.getInstance().premiumShown(Analytics.PremiumSource.LimitMessage);
		Intent intent1 = new Intent(getContext(), PremiumActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent1);
	}

	final void loadShares()
	{
		if (loadTask == null)
		{
			// The server call fills shares; the adapter is updated only while the fragment is
			// still added and resumed.
			loadTask = new ServerTask(backend, new ServerAction()
			{
				@Override
				public void run()
				{
					shares = server.getItemListShares();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if (isAdded() && isResumed())
					{
						// May need to update display if shares have changed
						adapter.updateData(null, shares);
					}
					// Cleared on both success and error so that the next loadShares call can start
					// a new fetch.
					loadTask = null;
				}
			}, new Releaser<Exception>()
			{
				@Override
				public void releaseValue(Exception e)
				{
					loadTask = null;
				}
			});
			loadTask.execute();
		}
	}

	public void reload()
	{
		// Null shares model indicates that list needs to be reloaded
		shares = null;

		// Clear adapter to avoid stale list
		refreshView();

		// Because loadShares refuses to start while loadTask is set, an in-flight load is
		// cancelled and forgotten here so it cannot block the fresh fetch.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		loadShares();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LOG.debug("Creating");

		// All services come from the application object and must be set here, before refreshView
		// runs from onResume.
		itemListRepository = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
		server = ((MelroroApp) getActivity().getApplication()).getServer();
		premiumChecker = ((MelroroApp) getActivity().getApplication()).getAppComponent();
		configuration = ((MelroroApp) getActivity().getApplication()).getConfiguration();

		savingDialog = ProgressDialogFragment.attachToTarget(this, R.string.saving_data, "itemlist_saving");
		// The add/edit dialog is wired to refreshCallback, which refreshes this fragment when the
		// dialog confirms.
		addItemDialog = ItemListDialogFragment.findOrCreate(this, refreshCallback);

		adapter = new ItemListAdapter(getActivity(), adapterListener);
		setListAdapter(adapter);

		handler = new Handler();
		backend = ((MelroroApp) getActivity().getApplication()).getSynchronizer();

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.itemlist_list, menu);
		ActivityHelper.tintMenuDefault(getContext(), menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LOG.debug("Destroying");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu clicks are handled only while resumed; otherwise they fall through to the
		// superclass.
		if (isResumed())
		{
			if (item.getItemId() == R.id.action_new)
			{
				// At the limit, an info dialog offers premium instead of the add dialog;
				// action_new is consumed either way.
				if (isLimitReached())
				{
					ActivityHelper.InfoDialogParams params = new ActivityHelper.InfoDialogParams();

					params.message = getString(R.string.itemlist_limit_reached_message);
					params.otherTitle = getString(R.string.start_premium);
					params.otherAction = () -> openPremium();
					params.tag = "active_recipe_limit_reached";

					ActivityHelper.showInfoParams(getActivity(), params);
				}
				else
				{
					Analytics.getInstance().firstTimeClicked("add");
					ItemListDialogFragment.show(addItemDialog);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		LOG.debug("Pausing");

		// Stops the share load when leaving the screen; onResume's reload starts a new one.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		LOG.debug("Resuming");

		Analytics.getInstance().navigateTo(Analytics.Screen.ItemLists, getActivity());

		// Always refresh list since it may have changed while we were not in activity
		// (share editing)
		reload();
	}
}
