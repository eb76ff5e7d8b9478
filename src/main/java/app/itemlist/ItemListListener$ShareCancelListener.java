package app.itemlist;

import android.content.DialogInterface;

import se.melroro.common.misc.AnalyticsTracker;

/**
 * Cancel of the confirm-or-ignore dialog. The share is left untouched and only the choice is
 * logged.
 */
class ItemListListener$ShareCancelListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;

	ItemListListener$ShareCancelListener(ItemListListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().modalDismissed(AnalyticsTracker.ModalType.ConfirmOrIgnoreItemListShare, "cancel");
	}
}
