package app.itemlist;

class ItemListListener$ShareYesListener$ConfirmLinkDone implements Runnable
{
	final ItemListListener$ShareYesListener yesListener;

	ItemListListener$ShareYesListener$ConfirmLinkDone(ItemListListener$ShareYesListener target)
	{
		yesListener = target;
	}

	public void run()
	{
		// Skipped once detached. Otherwise redraws the lists, then reloads shares, unless a load
		// is already running.
		if (yesListener.listener.fragment.isAdded())
		{
			yesListener.listener.fragment.refreshView();

			// Reload the shares
			yesListener.listener.fragment.loadShares();
		}
	}
}
