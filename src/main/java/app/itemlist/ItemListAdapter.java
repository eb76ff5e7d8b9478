/*
 * Backs a ListView of the user's item lists followed by pending share requests, built from the
 * lists and share data passed to updateData. List rows show a delete or default icon, a subtitle
 * combining private and sharing state, and a popup menu; the request rows after them confirm the
 * request on click. User actions leave through ItemListListener as list ids. updateData must run
 * before rows appear, since getCount reports zero until a list has been supplied.
 */
package app.itemlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;

import app.ui.PopupMenus;
import app.ui.PopupMenus.PopupItem;
import app.ui.ThrottledClickListener;

public class ItemListAdapter extends BaseAdapter {
    private final Context context;
    private List items;
    /**
     * Latest share data from updateData; null disables the share menu entry and drops per-list
     * sharing subtitles except the generic one for lists shared to the user.
     */
    private ServerModels.ItemListShares shares;
    /**
     * Popup entries in fixed order edit, share, rename; the menu callback in getView maps
     * selection positions 0, 1 and 2 back to this order, so reordering here needs that switch
     * changed too.
     */
    private ArrayList<PopupItem> menuItems;
    /**
     * Shares whose first share info has status Requested, rebuilt on every updateData and shown as
     * extra rows after the lists.
     */
    private ArrayList<ServerModels.ItemListShare> sharedRequests;
    private ItemListListener listener;
    private LayoutInflater inflater;

    public ItemListAdapter(Context context, ItemListListener listener) {
        sharedRequests = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);

        menuItems = new ArrayList<>();
        menuItems.add(new PopupItem(context.getString(R.string.itemlist_menu_edit), false));
        menuItems.add(new PopupItem(context.getString(R.string.itemlist_menu_share), true));
        menuItems.add(new PopupItem(context.getString(R.string.itemlist_menu_rename), false));
    }

    private void deleteList(ServerModels.ItemList item) {
        listener.onRemove(item.id);
    }


    /**
     * Counts lists whose isPrivate flag is false and returns 0 before any list has been supplied;
     * for example three lists with one private give 2.
     */
    public int countPublicLists() {
        if (items == null) {
            return 0;
        }
        int count = 0;
        for (ServerModels.ItemList itemList : (List<ServerModels.ItemList>) items) {
            if (!itemList.isPrivate) {
                count++;
            }
        }

        return count;
    }

    public void updateData(final List items, ServerModels.ItemListShares sharedItems) {
        // A null list keeps the previously supplied one while shares are always replaced, so
        // passing null items refreshes only the sharing state.
        if (items != null) {
            this.items = items;
        }

        this.shares = sharedItems;

        sharedRequests.clear();
        if (shares != null) {
            for (ServerModels.ItemListShare share : shares.list) {
                // Shares with no share info are skipped because both this status check and the
                // request row read the first entry.
                if (share.shareInfos.size() == 0) {
                    continue;
                }
                if (share.shareInfos.get(0).status == ServerModels.ItemListShareStatus.Requested) {
                    sharedRequests.add(share);
                }
            }
        }

        // Index 1 is the share entry, added second in the constructor.
        menuItems.get(1).disabled = sharedItems == null;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // No rows at all until a list is supplied, even when share requests exist.
        if (items == null) {
            return 0;
        }
        // For example 3 lists and 2 pending requests give 5 rows, positions 3 and 4 being the
        // requests.
        return items.size() + sharedRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the same split as getCount: a list's id for the first rows, the request's
        // itemListId after them, and 0 beyond both; with 3 lists, position 4 returns
        // sharedRequests.get(1).itemListId.
        if (position < items.size()) {
            return ((ServerModels.ItemList) items.get(position)).id;
        } else if (position < items.size() + sharedRequests.size()) {
            return sharedRequests.get(position - items.size()).itemListId;
        }

        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Recycled views arrive with listeners and visibility left from an earlier row, so
            // each branch below sets them again.
            view = inflater.inflate(R.layout.list_row2, parent, false);
        }

        ImageView icon = ((ImageView) view.findViewById(R.id.row_icon));
        TextView title = ((TextView) view.findViewById(R.id.list_name));
        TextView subtitle = ((TextView) view.findViewById(R.id.list_nitems));
        View emptyRow = view.findViewById(R.id.list_nitems_empty);
        ImageButton moreButton = view.findViewById(R.id.list_menu_button);

        if (position < items.size()) {
            final ServerModels.ItemList item = (ServerModels.ItemList) items.get(position);
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    listener.onSelected(item.id);
                }
            });

            title.setText(item.name);

            icon.setVisibility(View.VISIBLE);
            if (item.isDefault) {
                icon.setImageDrawable(context.getDrawable(R.drawable.ic_list_default));
                // Clears a delete listener a recycled row may still hold, so tapping the default
                // list's icon does nothing.
                icon.setOnClickListener(null);
            } else {
                icon.setImageDrawable(context.getDrawable(R.drawable.ic_delete));
                icon.setOnClickListener(ThrottledClickListener.fromRunnable(() -> deleteList(item)));
            }

            String subtitleText = "";

            // Sharing text is built when the list is shared to the user or share data exists; the
            // loop takes the first share whose itemListId equals this list's id.
            if (item.isSharedToMe || shares != null) {
                ServerModels.ItemListShare share = null;

                if (shares != null) {
                    for (ServerModels.ItemListShare i : shares.list) {
                        if (i.itemListId == item.id) {
                            share = i;
                            break;
                        }
                    }
                }

                // Lists shared to the user with no matching share entry get the generic shared
                // text.
                if (item.isSharedToMe && share == null) {
                    subtitleText += context.getString(R.string.itemlist_shared);
                } else if (share != null) {
                    // One recipient gives status-specific text with that recipient's name; any
                    // other count, zero included, uses the multiple-recipients text with that
                    // count.
                    if (share.shareInfos.size() == 1) {
                        ServerModels.ItemListShareInfo info = share.shareInfos.get(0);
                        switch (info.status) {
                            case Confirmed:
                                subtitleText += context.getString(R.string.itemlist_shares_to_others, info.sharedWithName);
                                break;
                            case Requested:
                                subtitleText += context.getString(R.string.itemlist_shared_request, info.sharedWithName);
                                break;
                            case Initiated:
                                subtitleText += context.getString(R.string.itemlist_shared_initiated, info.sharedWithName);
                                break;
                            default:
                                subtitleText += context.getString(R.string.itemlist_shared);
                                break;
                        }
                    } else {
                        subtitleText += context.getString(R.string.itemlist_shared_with_multiple, share.shareInfos.size());
                    }
                }
            }

            // The private marker goes first, joined to any sharing text by a spaced middle dot,
            // and otherwise stands as the whole subtitle.
            if (item.isPrivate) {
                String privateText = context.getString(R.string.itemlist_private);
                if (!subtitleText.isEmpty()) {
                    subtitleText = privateText + "  \u00B7  " + subtitleText;
                } else {
                    subtitleText = privateText;
                }
            }

            // An empty subtitle swaps in the empty-row view, so the two are never visible
            // together.
            if (subtitleText.isEmpty()) {
                subtitle.setVisibility(View.GONE);
                emptyRow.setVisibility(View.VISIBLE);
            } else {
                emptyRow.setVisibility(View.GONE);
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(subtitleText);
            }

            // menu handling
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Selection positions follow menuItems order, so 0 edits, 1 shares and 2
                    // renames the list captured for this row.
                    PopupMenus.showMenuAtStart(context, v, menuItems, "itemlist_actions", new PopupMenus.SelectionListener() {
                        @Override
                        public void onItemSelected(int position) {
                            switch (position) {
                                case 0:
                                    listener.onEdit(item.id, item.name, item.isPrivate, item.isSharedToMe);
                                    break;
                                case 1:
                                    listener.onShare(item.id, item.name);
                                    break;
                                case 2:
                                    listener.onRename(item.id, item.name);
                                    break;
                            }

                        }
                    });
                }
            });
        } else if (position < items.size() + sharedRequests.size()) {
            // Request rows map back by subtracting the list count; all request data comes from the
            // first share info, which updateData ensured exists.
            ServerModels.ItemListShare request = sharedRequests.get(position - items.size());
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    listener.onShareConfirm(request.itemListId, request.itemListName, request.shareInfos.get(0).sharedWithLoginId,
                            request.shareInfos.get(0).sharedWithName, request.shareInfos.get(0).linkId);
                }
            });

            // INVISIBLE rather than GONE keeps the icon and menu button's layout space on request
            // rows.
            icon.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);

            title.setText(request.itemListName);
            emptyRow.setVisibility(View.GONE);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(context.getString(R.string.itemlist_shared_request, request.shareInfos.get(0).sharedWithName));
        }

        return view;
    }


    /**
     * Callbacks receive list ids from ServerModels.ItemList.id or the share's itemListId, never
     * row positions.
     */
    public interface ItemListListener {

        void onSelected(int itemListId);

        void onEdit(int itemListId, String name, boolean isPrivate, boolean isSharedToMe);

        void onRename(int itemListId, String name);

        void onRemove(int itemListId);

        void onShare(int itemListId, String name);

        void onSetDefault(int itemListId);

        void onShareConfirm(int itemListId, String itemListName, int sharedWithLoginId, String sharedWithName, String linkId);
    }
}
