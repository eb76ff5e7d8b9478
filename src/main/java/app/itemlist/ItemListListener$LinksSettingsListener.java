package app.itemlist;

import android.content.DialogInterface;
import android.content.Intent;

import se.melroro.common.misc.AnalyticsTracker;
import se.melroro.settings.LinksSettingsActivity;

/**
 * Links-settings button of the share help dialog. Opens LinksSettingsActivity instead of sharing,
 * and logs both the dismissal and the new screen.
 */
class ItemListListener$LinksSettingsListener implements DialogInterface.OnClickListener
{
	final ItemListListener listener;

	ItemListListener$LinksSettingsListener(ItemListListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance().onModalDismissedWithMessage(AnalyticsTracker.ModalType.Help, "itemlist_share", "link");

		AnalyticsTracker.getInstance().onScreenShown(AnalyticsTracker.Screen.SettingsLinks);

		Intent intent = new Intent(listener.fragment.getActivity(), LinksSettingsActivity.class);
		listener.fragment.startActivity(intent);
	}
}
