package app.itemlist;

import android.content.DialogInterface;

import se.melroro.R;
import se.melroro.common.misc.AnalyticsTracker;

import app.ui.ActivityHelper;
import app.ui.ServerTask;

/**
 * Ignores an incoming share by deleting it on the server, using the list id and share id, under a
 * progress dialog.
 */
class ItemListListener$ShareIgnoreListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;
	final int itemListId;
	final int shareId;

	ItemListListener$ShareIgnoreListener(ItemListListener listener, int itemListId, int shareId)
	{
		this.listener = listener;
		this.itemListId = itemListId;
		this.shareId = shareId;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().modalDismissed(AnalyticsTracker.ModalType.ConfirmOrIgnoreItemListShare, "ignore");

		ServerTask task = new ServerTask(listener.fragment.backend, new ItemListListener$ShareIgnoreListener$IgnoreShareTask(this), new ItemListListener$ShareIgnoreListener$IgnoreShareDone(this), new ItemListListener$ShareIgnoreListener$IgnoreShareError(this));

		task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(listener.fragment.getActivity(), task, R.string.share_link_loading, "itemlist_share_loading"));
		task.execute();
	}
}
