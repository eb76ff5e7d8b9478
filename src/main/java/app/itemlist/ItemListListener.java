/*
 * Handles the row actions of the item list adapter for one ItemListFragment, reading and calling
 * into that fragment's package-private fields and methods. Selecting a list returns its id to the
 * calling activity and finishes it. Removing, editing, renaming, setting the default, sharing and
 * answering a share invitation each run their checks or dialogs before they reach the fragment or
 * the server. Dialog buttons are handled by small static classes that keep a back reference to
 * this listener plus the ids they need. The share-invitation answers run as ServerTasks made of an
 * action, a done step and an error step, shown behind a progress dialog.
 */
package app.itemlist;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import se.melroro.R;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;

import app.ui.ActivityHelper;
import app.ui.FunctionTaskProgressDialogFragment;
import android.content.DialogInterface;
import app.ui.BackgroundAction;
import app.ui.ServerTask;
import app.ui.ServerAction;
import se.melroro.ads.AdManager;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Releaser;
import se.melroro.settings.LinksSettingsActivity;

class ItemListListener implements ItemListAdapter.ItemListListener
{
	/**
	 * The fragment whose services, dialogs and adapter every action here uses; nested classes
	 * reach it through listener.fragment.
	 */
	final ItemListFragment fragment;

	ItemListListener(ItemListFragment target)
	{
		this.fragment = target;
	}

	@Override
	public void onSelected(int itemListId)
	{
		Analytics.getInstance().firstTimeClicked("selected");

		// The chosen id goes back to the activity that started this screen under the
		// selected_itemlist extra.
		Intent result = new Intent();
		result.putExtra("selected_itemlist", itemListId);

		fragment.getActivity().setResult(Activity.RESULT_OK, result);
		fragment.getActivity().finish();
	}

	@Override
	public void onRemove(final int itemListId)
	{
		Analytics.getInstance().firstTimeClicked("remove");

		// The last remaining list is never removed: with exactly one list the not-empty info is
		// shown and nothing is deleted.
		if (fragment.itemListRepository.getItemLists().size() == 1)
		{
			ActivityHelper.showSimpleInfo(fragment.getActivity(), fragment.getString(R.string.could_not_delete_not_empty), "itemlist_cannot_delete_last");
			return;
		}

		// A list that still holds items needs confirmation first, where OK deletes through
		// DeleteConfirmListener and Cancel or a dismissed dialog only records analytics; an empty
		// list is deleted straight away.
		if (fragment.backend.getItemStore().countItemsInList(itemListId) != 0)
		{
			Analytics.getInstance().onModalDismissed(Analytics.ModalType.Confirm, "itemlist_remove_not_empty");

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(R.string.dialog_confirm)
				.setMessage(R.string.dialog_remove_itemlist_content)
				.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, itemListId))
				.setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
				.setOnCancelListener(new CancelListener(this));
			builder.show();
			return;
		}

		fragment.deleteList(itemListId);
	}

	@Override
	public void onEdit(int itemListId, String itemListName, boolean canDelete, boolean isShared)
	{
		// The last flag is true when the adapter counts at most one public list, e.g. one public
		// and two private lists gives true.
		ItemListDialogFragment.show(fragment.addItemDialog).setItemListData(itemListId, itemListName, canDelete, isShared, fragment.adapter.countPublicLists() <= 1);
	}

	/**
	 * Renaming opens the same add/edit dialog as onEdit, with the list's stored private and shared
	 * flags.
	 */
	@Override
	public void onRename(int itemListId, String itemListName)
	{
		ServerModels.ItemList itemList = fragment.itemListRepository.getItemListByServerId(itemListId);
		// Passes the stored isPrivate flag in the canDelete position and isSharedToMe as isShared.
		onEdit(itemListId, itemListName, itemList.isPrivate, itemList.isSharedToMe);
	}

	@Override
	public void onShareConfirm(final int itemListId, String itemListName, int shareId, final String ownerName, final String token)
	{
		Analytics.getInstance().firstTimeClicked("share_confirm_or_ignore");

		Analytics.getInstance().onModalShown(Analytics.ModalType.ConfirmOrIgnoreItemListShare);

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

		// Yes confirms the invitation with its token, Ignore deletes the share by its share id,
		// and Cancel only records the choice.
		builder.setMessage(fragment.getString(R.string.share_confirm_or_ignore, itemListName, ownerName));
		builder.setPositiveButton(R.string.share_link_yes, new ShareYesListener(this, itemListId, token));
		builder.setNeutralButton(R.string.share_link_ignore, new ShareIgnoreListener(this, itemListId, shareId));
		builder.setNegativeButton(android.R.string.cancel, new ShareCancelListener(this));

		builder.show();
	}

	@Override
	public void onSetDefault(final int itemListId)
	{
		Analytics.getInstance().firstTimeClicked("default");

		// DeleteCallback, despite its name, marks the list as default on the server and then
		// locally, behind the saving dialog.
		FunctionTaskProgressDialogFragment.show(fragment.savingDialog, new DeleteCallback(this, itemListId), true);
	}

	@Override
	public void onShare(final int itemListId, String listName)
	{
		// Sharing needs a real account: a logged-out or anonymous user gets an info message and
		// nothing else.
		if (!fragment.server.isLoggedIn() || AccountHelper.hasAnonymousUid(fragment.getContext()))
		{
			ActivityHelper.showSimpleInfo(fragment.getActivity(), fragment.getString(R.string.share_not_logged_in), "itemlist_share_not_logged_in");
			return;
		}

		// When the version check returns 0, the help text is shown first with buttons for link
		// settings or for going on to share; any other result goes straight to the share screen.
		if (ActivityHelper.checkVersionChanged(fragment.getActivity(), "help_itemlist_share_version") == 0)
		{
			Analytics.getInstance().onModalDismissed(Analytics.ModalType.Help, "itemlist_share");

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

			builder.setMessage(fragment.getString(R.string.share_itemlist_help));
			builder.setNeutralButton(R.string.menu_links_settings, new LinksSettingsListener(this));
			builder.setPositiveButton(R.string.share_itemlist, new ShareConfirmListener(this, itemListId, listName));
			builder.show();
		}
		else
		{
			fragment.shareList(itemListId, listName);
		}
	}

	/**
	 * Cancel button of the remove confirmation; it records the choice and leaves the list in
	 * place.
	 */
	static class CancelClickListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;

		CancelClickListener(ItemListListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, "itemlist_remove_not_empty", "cancel");
		}
	}

	/**
	 * Fires when the remove confirmation is dismissed without a button, e.g. by pressing back, and
	 * records the same cancel as the button does.
	 */
	static class CancelListener implements DialogInterface.OnCancelListener
	{
		final ItemListListener listener;

		CancelListener(ItemListListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, "itemlist_remove_not_empty", "cancel");
		}
	}

	/**
	 * Background work for onSetDefault; its success and error steps cast target to the fragment.
	 */
	static class DeleteCallback extends BackgroundAction
	{
		final ItemListListener listener;
		final int itemListId;

		DeleteCallback(ItemListListener listener, int itemListId)
		{
			this.listener = listener;
			this.itemListId = itemListId;
		}

		@Override
		public void onError(final Exception e)
		{
			if (((ItemListFragment) target).isAdded())
				ActivityHelper.showServerError(((ItemListFragment) target).getActivity(), e);
		}

		@Override
		public void execute()
		{
			// Server first, then the local repository, so a failed server call leaves the local
			// default unchanged.
			listener.fragment.server.setItemListDefault(itemListId);
			listener.fragment.itemListRepository.setDefaultItemList(itemListId);
		}

		@Override
		public void onSuccess()
		{
			// Skips the refresh and the ad when the fragment was detached before the task
			// finished.
			if (((ItemListFragment) target).isAdded())
			{
				((ItemListFragment) target).refreshView();

				AdManager.getInstance().show(getTargetActivity());
			}
		}
	}

	static class DeleteConfirmListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;
		final int itemListId;

		DeleteConfirmListener(ItemListListener listener, int itemListId)
		{
			this.listener = listener;
			this.itemListId = itemListId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Confirm, "itemlist_remove_not_empty", "ok");

			// Uses the same deleteList as an unconfirmed delete, including its 406 handling.
			listener.fragment.deleteList(itemListId);
		}
	}

	static class LinksSettingsListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;

		LinksSettingsListener(ItemListListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Help, "itemlist_share", "link");

			Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsLinks);

			// Opens link settings from the fragment instead of going on to the share screen.
			Intent intent = new Intent(listener.fragment.getActivity(), LinksSettingsActivity.class);
			listener.fragment.startActivity(intent);
		}
	}

	static class ShareCancelListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;

		ShareCancelListener(ItemListListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "cancel");
		}
	}

	static class ShareConfirmListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;
		final int itemListId;
		final String listName;

		ShareConfirmListener(ItemListListener listener, int itemListId, String listName)
		{
			this.listener = listener;
			this.itemListId = itemListId;
			this.listName = listName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Help, "itemlist_share", "share");

			listener.fragment.shareList(itemListId, listName);
		}
	}

	static class ShareIgnoreListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;
		final int itemListId;
		final int shareId;

		ShareIgnoreListener(ItemListListener listener, int itemListId, int shareId)
		{
			this.listener = listener;
			this.itemListId = itemListId;
			this.shareId = shareId;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "ignore");

			// The action deletes the share on the server, the done step patches the local shares
			// model, and the error step reports a failure. The progress dialog is attached before
			// execute so that it covers the whole call.
			ServerTask task = new ServerTask(listener.fragment.backend, new ShareIgnoreListener.IgnoreShareTask(this), new ShareIgnoreListener.IgnoreShareDone(this), new ShareIgnoreListener.IgnoreShareError(this));

			task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(listener.fragment.getActivity(), task, R.string.share_link_loading, "itemlist_share_loading"));
			task.execute();
		}

		static class IgnoreShareDone implements Runnable
		{
			final ShareIgnoreListener ignoreListener;

			IgnoreShareDone(ShareIgnoreListener target)
			{
				ignoreListener = target;
			}

			public void run()
			{
				// Only the first share with a matching itemListId is removed; the adapter then
				// gets null lists plus the trimmed shares model, and nothing is touched once the
				// fragment is detached.
				if (ignoreListener.listener.fragment.isAdded())
				{
					// Try to remove the old share from model, no need to reload from server
					for (int i=0; i!=ignoreListener.listener.fragment.shares.list.size(); i++)
					{
						if (ignoreListener.listener.fragment.shares.list.get(i).itemListId == ignoreListener.itemListId)
						{
							ignoreListener.listener.fragment.shares.list.remove(i);
							break;
						}
					}
					ignoreListener.listener.fragment.adapter.updateData(null, ignoreListener.listener.fragment.shares);
				}
			}
		}

		static class IgnoreShareError implements Releaser<Exception>
		{
			final ShareIgnoreListener ignoreListener;

			IgnoreShareError(ShareIgnoreListener listener)
			{
				this.ignoreListener = listener;
			}

			@Override
			public void releaseValue(Exception value)
			{
				showError(value);
			}

			public void showError(Exception result)
			{
				if (ignoreListener.listener.fragment.isAdded())
				{
					// A client-side error status gets a specific could-not-delete message; any
					// other failure gets the generic server error.
					if (result instanceof Server.ServerException && ((Server.ServerException) result).isClientError())
					{
						//noinspection ConstantConditions
						ActivityHelper.showErrorMessage(ignoreListener.listener.fragment.getActivity(), ignoreListener.listener.fragment.getString(R.string.share_link_delete_failed), result, "itemlist_share_delete_client_failure");
					}
					else
					{
						ActivityHelper.showServerError(ignoreListener.listener.fragment.getActivity(), result);
					}
				}
			}
		}

		static class IgnoreShareTask implements ServerAction
		{
			final ShareIgnoreListener ignoreListener;

			IgnoreShareTask(ShareIgnoreListener listener)
			{
				this.ignoreListener = listener;
			}

			@Override
			public void run()
			{
				ignoreListener.listener.fragment.server.deleteItemListShare(ignoreListener.itemListId, ignoreListener.shareId);
			}
		}
	}

	static class ShareYesListener implements DialogInterface.OnClickListener
	{
		final ItemListListener listener;
		final int itemListId;
		final String token;

		ShareYesListener(ItemListListener listener, int itemListId, String token)
		{
			this.listener = listener;
			this.itemListId = itemListId;
			this.token = token;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "yes");

			// Same task shape as ShareIgnoreListener: confirm on the server, then either refresh
			// and reload the shares or show the server error.
			ServerTask task = new ServerTask(listener.fragment.backend, new ShareYesListener.ConfirmLinkTask(this), new ShareYesListener.ConfirmLinkDone(this), new ShareYesListener.ConfirmLinkError(this));

			task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(listener.fragment.getActivity(), task, R.string.share_link_loading, "itemlist_share_loading"));
			task.execute();
		}

		static class ConfirmLinkDone implements Runnable
		{
			final ShareYesListener yesListener;

			ConfirmLinkDone(ShareYesListener target)
			{
				yesListener = target;
			}

			public void run()
			{
				if (yesListener.listener.fragment.isAdded())
				{
					// Redraws from the local database and then starts a new shares fetch;
					// loadShares does nothing if a fetch is already in flight.
					yesListener.listener.fragment.refreshView();

					// Reload the shares
					yesListener.listener.fragment.loadShares();
				}
			}
		}

		static class ConfirmLinkError implements Releaser<Exception>
		{
			final ShareYesListener yesListener;

			ConfirmLinkError(ShareYesListener listener)
			{
				this.yesListener = listener;
			}

			@Override
			public void releaseValue(Exception value)
			{
				showError(value);
			}

			public void showError(Exception result)
			{
				// Errors are shown only while the fragment is still added.
				if (yesListener.listener.fragment.isAdded())
				{
					ActivityHelper.showServerError(yesListener.listener.fragment.getActivity(), result);
				}
			}
		}

		static class ConfirmLinkTask implements ServerAction
		{
			final ShareYesListener yesListener;

			ConfirmLinkTask(ShareYesListener listener)
			{
				this.yesListener = listener;
			}

			@Override
			public void run()
			{
				// After the server accepts the token, the action logs it and waits for the
				// synchronizer before returning.
				yesListener.listener.fragment.server.confirmItemListShare(yesListener.itemListId, yesListener.token);

				ItemListFragment.LOG.info("Successfully confirmed link %s", yesListener.token);

				// Let backend handle the details
				yesListener.listener.fragment.backend.waitForSynchronize();
			}
		}
	}
}
