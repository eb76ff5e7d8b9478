package app.itemlist;

import app.ui.Task;

class ItemListListener$ShareIgnoreListener$IgnoreShareTask implements Task
{
	final ItemListListener$ShareIgnoreListener ignoreListener;

	ItemListListener$ShareIgnoreListener$IgnoreShareTask(ItemListListener$ShareIgnoreListener listener)
	{
		this.ignoreListener = listener;
	}

	@Override
	public void run() throws Exception
	{
		// Server call only. The in-memory share model is updated afterwards in IgnoreShareDone.
		ignoreListener.listener.fragment.server.deleteItemListShare(ignoreListener.itemListId, ignoreListener.shareId);
	}
}
