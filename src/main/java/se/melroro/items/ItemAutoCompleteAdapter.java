/*
 * Supplies the suggestion rows of the item text field from a server search. The Filter searches
 * for each typed text, publishResults swaps the result list the adapter shows, and getView marks
 * any result whose matching item text is among the texts given to setItems. Taps on a marked row
 * go to the listener as a duplicate, and other taps fall through to the field. A row's use button
 * hands the suggestion text to the listener.
 */
package se.melroro.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import premium.billing.BillingHelper;

import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Logging;

/**
 * Item suggestions for the text field, searched on the server as the user types. A suggestion
 * whose item is already on the list (by its matching text) is marked, and picking it reports a
 * duplicate instead of adding it; a row's "use" button puts the suggestion in the field.
 */
public class ItemAutoCompleteAdapter extends ArrayAdapter<ServerModels.ItemSearchResult> {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ItemAutoCompleteAdapter");

    public interface Listener {
        void hideSuggestions();

        void showSuggestions();

        void onDuplicateItem();

        void onAddItem(String itemText);
    }

    private final Server server;
    private final int resource;
    private final BillingHelper premiumStatus;
    /**
     * Replaced as a whole by publishResults; empty until the first search returns.
     */
    private List<ServerModels.ItemSearchResult> results = new ArrayList<>();
    /**
     * Never null: setItems turns null into an empty list.
     */
    private List<String> listMatchingTexts = new ArrayList<>();
    private Listener listener;

    /**
     * premiumStatus may be null (screens without a premium gate).
     */
    public ItemAutoCompleteAdapter(Server server, Context context, int resource, BillingHelper premiumStatus) {
        super(context, resource);
        this.server = server;
        this.resource = resource;
        this.premiumStatus = premiumStatus;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The matching texts of the items on the list now, for marking duplicates.
     */
    public void setItems(List<String> matchingTexts) {
        listMatchingTexts = matchingTexts != null ? matchingTexts : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public ServerModels.ItemSearchResult getItem(int position) {
        return results.get(position);
    }

    private boolean isOnList(ServerModels.ItemSearchResult result) {
        // Uses an exact, case-sensitive match; a result with no or empty matching text is never a
        // duplicate, whatever the list holds.
        return result.matchingItemText != null && result.matchingItemText.length() != 0 && listMatchingTexts.contains(result.matchingItemText);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row may be recycled, so every listener and state below is set on both branches.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ServerModels.ItemSearchResult result = getItem(position);

        TextView text = view.findViewById(R.id.suggestion_text);
        text.setText(result.text);
        boolean duplicate = isOnList(result);
        // Marks the duplicate by disabling its text.
        text.setEnabled(!duplicate);

        View useButton = view.findViewById(R.id.suggestion_use);
        if (useButton != null) {
            useButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddItem(result.text);
                }
            });
        }

        // A duplicate row takes the tap itself, so the field does not add it again.
        if (duplicate) {
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDuplicateItem();
                }
            });
        } else {
            // setOnClickListener makes a view clickable, so clickable is cleared after it; a
            // clickable row would swallow the tap, and the drop-down list would not pick the
            // suggestion.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Blank or whitespace-only text skips the search and returns no values, which
                // publishResults treats as an empty list.
                if (constraint == null || constraint.toString().trim().length() == 0) {
                    return filterResults;
                }

                // Runs on the Filter's worker thread, so the listener's show and hide calls come
                // from off the main thread; hide runs in finally, so it follows show on failure
                // too.
                if (listener != null) {
                    listener.showSuggestions();
                }
                try {
                    List<ServerModels.ItemSearchResult> found = server.searchItems(constraint.toString().trim());
                    filterResults.values = found;
                    filterResults.count = found.size();
                } catch (Exception e) {
                    LOG.warn("Item search failed: %s", e.getMessage());
                } finally {
                    if (listener != null) {
                        listener.hideSuggestions();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                if (filterResults.values != null) {
                    results = (List<ServerModels.ItemSearchResult>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    results = new ArrayList<>();
                    // With no values, the list is emptied and reported invalid rather than
                    // changed.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the result's display text, not its matching item text, into the field when
                // a row is picked.
                return ((ServerModels.ItemSearchResult) resultValue).text;
            }
        };
    }
}
