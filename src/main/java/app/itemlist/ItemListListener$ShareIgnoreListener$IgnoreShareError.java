package app.itemlist;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Releaser;

import app.ui.ActivityHelper;

class ItemListListener$ShareIgnoreListener$IgnoreShareError implements Releaser<Exception>
{
	final ItemListListener$ShareIgnoreListener ignoreListener;

	ItemListListener$ShareIgnoreListener$IgnoreShareError(ItemListListener$ShareIgnoreListener listener)
	{
		this.ignoreListener = listener;
	}

	@Override
	public void releaseValue(Exception value)
	{
		showError(value);
	}

	public void showError(Exception result)
	{
		// Nothing is shown once the fragment is detached.
		if (ignoreListener.listener.fragment.isAdded())
		{
			// Client errors get the specific share-delete message. Any other failure gets the
			// generic server error.
			if (result instanceof Server.ServerException && ((Server.ServerException) result).isClientError())
			{
				//noinspection ConstantConditions
				ActivityHelper.showErrorMessage(ignoreListener.listener.fragment.getActivity(), ignoreListener.listener.fragment.getString(R.string.share_link_delete_failed), result, "itemlist_share_delete_client_failure");
			}
			else
			{
				ActivityHelper.showServerError(ignoreListener.listener.fragment.getActivity(), result);
			}
		}
	}
}
