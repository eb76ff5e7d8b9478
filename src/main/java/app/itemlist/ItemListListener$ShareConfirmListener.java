package app.itemlist;

import android.content.DialogInterface;

import se.melroro.common.misc.AnalyticsTracker;

/**
 * Share button of the help dialog. Continues into shareList, which only opens the share screen
 * once shares are loaded.
 */
class ItemListListener$ShareConfirmListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;
	final int itemListId;
	final String listName;

	ItemListListener$ShareConfirmListener(ItemListListener listener, int itemListId, String listName)
	{
		this.listener = listener;
		this.itemListId = itemListId;
		this.listName = listName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().onModalDismissedWithMessage(AnalyticsTracker.ModalType.Help, "itemlist_share", "share");

		listener.fragment.shareList(itemListId, listName);
	}
}
