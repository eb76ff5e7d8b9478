package app.itemlist;

import se.melroro.common.misc.Releaser;

import app.ui.ActivityHelper;

class ItemListListener$ShareYesListener$ConfirmLinkError implements Releaser<Exception>
{
	final ItemListListener$ShareYesListener yesListener;

	ItemListListener$ShareYesListener$ConfirmLinkError(ItemListListener$ShareYesListener listener)
	{
		this.yesListener = listener;
	}

	@Override
	public void releaseValue(Exception value)
	{
		showError(value);
	}

	/**
	 * Shown only while the fragment is added. Otherwise the error is dropped.
	 */
	public void showError(Exception result)
	{
		if (yesListener.listener.fragment.isAdded())
		{
			ActivityHelper.showServerError(yesListener.listener.fragment.getActivity(), result);
		}
	}
}
