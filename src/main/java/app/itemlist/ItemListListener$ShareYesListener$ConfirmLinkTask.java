package app.itemlist;

import app.ui.Task;

class ItemListListener$ShareYesListener$ConfirmLinkTask implements Task
{
	final ItemListListener$ShareYesListener yesListener;

	ItemListListener$ShareYesListener$ConfirmLinkTask(ItemListListener$ShareYesListener listener)
	{
		this.yesListener = listener;
	}

	@Override
	public void run() throws Exception
	{
		// Failing here throws, so the sync below is skipped and the error path runs instead.
		yesListener.listener.fragment.server.confirmItemListShare(yesListener.itemListId, yesListener.token);

		ItemListFragment.LOG.info("Successfully confirmed link %s", yesListener.token);

		// Let backend handle the details
		yesListener.listener.fragment.backend.waitForSynchronize();
	}
}
