package app.itemlist;

class ItemListListener$ShareIgnoreListener$IgnoreShareDone implements Runnable
{
	final ItemListListener$ShareIgnoreListener ignoreListener;

	ItemListListener$ShareIgnoreListener$IgnoreShareDone(ItemListListener$ShareIgnoreListener target)
	{
		ignoreListener = target;
	}

	public void run()
	{
		// Removes only the first share matching the list id from the loaded model and redraws from
		// it, with no server reload.
		if (ignoreListener.listener.fragment.isAdded())
		{
			// Try to remove the old share from model, no need to reload from server
			for (int i=0; i!=ignoreListener.listener.fragment.shares.list.size(); i++)
			{
				if (ignoreListener.listener.fragment.shares.list.get(i).itemListId == ignoreListener.itemListId)
				{
					ignoreListener.listener.fragment.shares.list.remove(i);
					break;
				}
			}
			ignoreListener.listener.fragment.adapter.updateData(null, ignoreListener.listener.fragment.shares);
		}
	}
}
