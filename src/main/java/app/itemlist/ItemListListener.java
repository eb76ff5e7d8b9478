package app.itemlist;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import se.melroro.R;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.AnalyticsTracker;

import app.ui.ActivityHelper;
import app.ui.FunctionTaskProgressDialogFragment;

/**
 * Row callbacks for the item-list screen. All state and actions go through the owning fragment.
 */
class ItemListListener implements ItemListAdapter.ItemListListener
{
	final ItemListFragment fragment;

	ItemListListener(ItemListFragment target)
	{
		this.fragment = target;
	}

	@Override
	public void onSelected(int itemListId)
	{
		AnalyticsTracker.getInstance().firstTimeClicked("selected");

		Intent result = new Intent();
		result.putExtra("selected_itemlist", itemListId);

		// Hands the chosen list id back as "selected_itemlist" and closes the host activity.
		fragment.getActivity().setResult(Activity.RESULT_OK, result);
		fragment.getActivity().finish();
	}

	@Override
	public void onRemove(final int itemListId)
	{
		AnalyticsTracker.getInstance().firstTimeClicked("remove");

		// With a count of 1 the removal is refused locally, using the same message as a 406 from
		// the server in deleteList.
		if (fragment.J0().getCount() == 1)
		{
			ActivityHelper.showInfo(fragment.getActivity(), fragment.getString(R.string.could_not_delete_not_empty), "itemlist_cannot_delete_last");
			return;
		}

		// Lists with items need a confirmation first. Empty lists are deleted directly.
		if (fragment.backend.getItemStore().isNotEmpty(itemListId))
		{
			AnalyticsTracker.getInstance().onModalDismissed(AnalyticsTracker.ModalType.Confirm, "itemlist_remove_not_empty");

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.u(R.string.dialog_confirm)
				.i(R.string.dialog_remove_itemlist_content)
				.r(android.R.string.ok, new ItemListListener$DeleteConfirmListener(this, itemListId))
				.k(android.R.string.cancel, new ItemListListener$CancelClickListener(this))
				.o(new ItemListListener$CancelListener(this));
			builder.x();
			return;
		}

		fragment.deleteList(itemListId);
	}

	@Override
	public void onEdit(int itemListId, String itemListName, boolean canDelete, boolean isShared)
	{
		// The last argument is true when at most one public list exists.
		ItemListDialogFragment.show(fragment.addItemDialog).setItemListData(itemListId, itemListName, canDelete, isShared, fragment.adapter.countPublicLists() <= 1);
	}

	@Override
	public void onShareConfirm(final int itemListId, String itemListName, int shareId, final String ownerName, final String token)
	{
		AnalyticsTracker.getInstance().firstTimeClicked("share_confirm_or_ignore");

		AnalyticsTracker.getInstance().onModalShown(AnalyticsTracker.ModalType.ConfirmOrIgnoreItemListShare);

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

		builder.j(fragment.getString(R.string.share_confirm_or_ignore, itemListName, ownerName));
		builder.r(R.string.share_link_yes, new ItemListListener$ShareYesListener(this, itemListId, token));
		builder.m(R.string.share_link_ignore, new ItemListListener$ShareIgnoreListener(this, itemListId, shareId));
		builder.k(android.R.string.cancel, new ItemListListener$ShareCancelListener(this));

		builder.x();
	}

	@Override
	public void onSetDefault(final int itemListId)
	{
		AnalyticsTracker.getInstance().firstTimeClicked("default");

		// Saving dialog covers the server call and the local update in DeleteCallback.
		FunctionTaskProgressDialogFragment.show(fragment.savingDialog, new ItemListListener$DeleteCallback(this, itemListId), true);
	}

	@Override
	public void onShare(final int itemListId, String listName)
	{
		// Sharing needs a logged-in account that is not anonymous.
		if (!fragment.server.isLoggedIn() || AccountHelper.hasAnonymousUid(fragment.getContext()))
		{
			ActivityHelper.showInfo(fragment.getActivity(), fragment.getString(R.string.share_not_logged_in), "itemlist_share_not_logged_in");
			return;
		}

		// When this check returns 0, the help dialog is shown and sharing only continues from its
		// share button.
		if (ActivityHelper.checkVersionChanged(fragment.getActivity(), "help_itemlist_share_version") == 0)
		{
			AnalyticsTracker.getInstance().onModalDismissed(AnalyticsTracker.ModalType.Help, "itemlist_share");

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

			builder.j(fragment.getString(R.string.share_itemlist_help));
			builder.m(R.string.menu_links_settings, new ItemListListener$LinksSettingsListener(this));
			builder.r(R.string.share_itemlist, new ItemListListener$ShareConfirmListener(this, itemListId, listName));
			builder.x();
		}
		else
		{
			fragment.shareList(itemListId, listName);
		}
	}
}
