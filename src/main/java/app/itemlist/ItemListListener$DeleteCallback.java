package app.itemlist;

import se.melroro.ads.AdManager;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;

/**
 * Makes a list the default on the server, then locally, so local state only changes if the server
 * call did not throw.
 */
class ItemListListener$DeleteCallback extends BackgroundAction
{
	final ItemListListener listener;
	final int itemListId;

	ItemListListener$DeleteCallback(ItemListListener listener, int itemListId)
	{
		this.listener = listener;
		this.itemListId = itemListId;
	}

	@Override
	public void onError(final Exception e)
	{
		// UI is only touched while the fragment is still added, since the result may arrive later.
		if (((ItemListFragment) target).isAdded())
			ActivityHelper.showServerError(((ItemListFragment) target).getActivity(), e);
	}

	@Override
	public void execute()
	{
		listener.fragment.server.setItemListDefault(itemListId);
		listener.fragment.itemListRepository.setDefaultItemList(itemListId);
	}

	@Override
	public void onSuccess()
	{
		if (((ItemListFragment) target).isAdded())
		{
			((ItemListFragment) target).refreshView();

			AdManager.getInstance().showAd(getActivity());
		}
	}
}
