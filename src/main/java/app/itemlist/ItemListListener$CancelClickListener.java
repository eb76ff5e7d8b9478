package app.itemlist;

import android.content.DialogInterface;

import se.melroro.common.misc.AnalyticsTracker;

/**
 * Cancel button of the remove confirmation. Nothing is deleted; only the dismissal is logged.
 */
class ItemListListener$CancelClickListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;

	ItemListListener$CancelClickListener(ItemListListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().onModalDismissedWithMessage(AnalyticsTracker.ModalType.Confirm, "itemlist_remove_not_empty", "cancel");
	}
}
