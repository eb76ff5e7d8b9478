/*
 * Builds and shows PopupMenus from a list of PopupItem entries or plain labels and reports the
 * chosen entry's position to a SelectionListener. Each menu item's id is its index in the input,
 * and that index is what the listener receives. Both show methods call Analytics when the menu is
 * shown. They then log "select" on a click, or "cancel" when the menu closes without one.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Maybe;

public abstract class PopupMenus {

    public interface SelectionListener {
        void onItemSelected(int position);
    }

    public static class PopupItem {
        public String label;
        public boolean disabled;
        public boolean checked;
        /**
         * A Maybe holding a Boolean check state; any item with a value makes the whole menu
         * checkable.
         */
        public Maybe state;

        public PopupItem(String label, boolean disabled) {
            this.label = label;
            this.disabled = disabled;
            this.state = Maybe.empty();
        }

        public PopupItem withChecked(boolean checked) {
            this.checked = checked;
            return this;
        }
    }

    public static void showMenu(Context context, View anchor, List<PopupItem> items, int gravity, String metricLabel, SelectionListener listener) {
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Popup, metricLabel);

        // One item with a present state is enough to make every item checkable. Only items with a
        // state are ticked, and the state is cast to boolean, so a non-Boolean value would throw.
        boolean showCheckbox = items.stream().anyMatch(i -> isItemChecked(i));

        PopupMenu popup = new PopupMenu(context, anchor);
        // One-element array, so the anonymous listeners below can set and read a shared flag
        // through a final local.
        Boolean[] actionTaken = { false };
        int i = 0;
        for (PopupItem item : items) {
            // Id and order both use the index, so getItemId in the click listener returns the
            // item's position in the list.
            MenuItem menuItem = popup.getMenu().add(Menu.NONE, i, i, item.label);
            if (item.disabled) {
                menuItem.setEnabled(false);
            }
            if (showCheckbox) {
                menuItem.setCheckable(true);
                item.state.ifPresent(b -> menuItem.setChecked((boolean)b));
            }
            i++;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Popup, metricLabel, "select");
                actionTaken[0] = true;
                listener.onItemSelected(menuItem.getItemId());
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                // The dismiss listener also fires after a selection closes the menu; the flag
                // keeps that case from being logged as a cancel.
                if (!actionTaken[0]) {
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Popup, metricLabel, "cancel");
                }
            }
        });

        popup.setGravity(gravity);

        popup.show();
    }

    public static void showMenuAtStart(Context context, View anchor, List<PopupItem> items, String metricLabel, PopupMenus.SelectionListener listener) {
        showMenu(context, anchor, items, Gravity.START, metricLabel, listener);
    }

    /**
     * Same flow as showMenu but for plain labels, with no disabled or checkable items and the
     * default gravity.
     */
    public static void showSimpleMenu(Context context, View anchor, CharSequence[] items, String metricLabel, SelectionListener listener) {
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Popup, metricLabel);

        PopupMenu popup = new PopupMenu(context, anchor);
        Boolean[] actionTaken = { false };
        int i = 0;
        for (CharSequence item : items) {
            popup.getMenu().add(Menu.NONE, i, i, item);
            i++;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Popup, metricLabel, "select");
                actionTaken[0] = true;
                listener.onItemSelected(menuItem.getItemId());
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                if (!actionTaken[0]) {
                    Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Popup, metricLabel, "cancel");
                }
            }
        });

        popup.show();
    }

    private static boolean isItemChecked(PopupMenus.PopupItem item) {
        return item.state.isPresent();
    }
}
