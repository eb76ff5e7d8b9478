package app.itemlist;

import android.content.DialogInterface;

import se.melroro.common.misc.AnalyticsTracker;

/**
 * OK on the remove confirmation for a non-empty list. Logs the choice, then deleteList handles the
 * server call, errors and refresh.
 */
class ItemListListener$DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;
	final int itemListId;

	ItemListListener$DeleteConfirmListener(ItemListListener listener, int itemListId)
	{
		this.listener = listener;
		this.itemListId = itemListId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().onModalDismissedWithMessage(AnalyticsTracker.ModalType.Confirm, "itemlist_remove_not_empty", "ok");

		listener.fragment.deleteList(itemListId);
	}
}
