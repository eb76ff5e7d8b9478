package app.itemlist;

import android.content.DialogInterface;

import se.melroro.R;
import se.melroro.common.misc.AnalyticsTracker;

import app.ui.ActivityHelper;
import app.ui.ServerTask;

/**
 * Accepts an incoming share using its token. The server call runs in a ServerTask under a progress
 * dialog; done refreshes the screen and error shows the server error.
 */
class ItemListListener$ShareYesListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;
	final int itemListId;
	final String token;

	ItemListListener$ShareYesListener(ItemListListener listener, int itemListId, String token)
	{
		this.listener = listener;
		this.itemListId = itemListId;
		this.token = token;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().modalDismissed(AnalyticsTracker.ModalType.ConfirmOrIgnoreItemListShare, "yes");

		ServerTask task = new ServerTask(listener.fragment.backend, new ItemListListener$ShareYesListener$ConfirmLinkTask(this), new ItemListListener$ShareYesListener$ConfirmLinkDone(this), new ItemListListener$ShareYesListener$ConfirmLinkError(this));

		// The progress dialog is attached before execute so it is in place for the whole run.
		task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(listener.fragment.getActivity(), task, R.string.share_link_loading, "itemlist_share_loading"));
		task.execute();
	}
}
