package app.itemlist;

import android.content.DialogInterface;

import se.melroro.common.misc.AnalyticsTracker;

/**
 * Back or outside cancel of the remove confirmation. It is logged as "cancel", the same as the
 * Cancel button.
 */
class ItemListListener$CancelListener implements DialogInterface.OnCancelListener
{
	final ItemListListener listener;

	ItemListListener$CancelListener(ItemListListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		AnalyticsTracker.getInstance().onModalDismissedWithMessage(AnalyticsTracker.ModalType.Confirm, "itemlist_remove_not_empty", "cancel");
	}
}
