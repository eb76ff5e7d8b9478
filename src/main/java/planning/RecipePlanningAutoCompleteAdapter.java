/*
 * Suggests recipes from the local database for the free text typed into an autocomplete field. Its
 * Filter loads all recipe summaries on first use and lets RecipeBoxStream split the text into
 * words and tags and score each summary. It keeps the summaries with a non-zero score, sorted by
 * score, and publishes them into filteredItems. getCount, getItem and getView read only
 * filteredItems, so the ArrayAdapter's own item list stays unused. Each row shows the title and an
 * image loaded with Glide, or a default drawable.
 */
package planning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.melroro.R;
import se.melroro.common.backend.RecipeSummary;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.misc.Logging.Logger;
import se.melroro.recipebox.RecipeBoxStream;

public class RecipePlanningAutoCompleteAdapter extends ArrayAdapter implements Filterable {
    private static final Logger logger = new Logger("Melroro.RecipePlanningAutoCompleteAdapter");

    /**
     * Loaded lazily on the first filter run and then kept for the adapter's lifetime, so later
     * database changes are not picked up. Scores are read from these same objects after
     * scoreRecipes runs.
     */
    private List allItems;
    /**
     * Starts empty so that getCount is 0 before the first result is published. publishResults
     * replaces the whole list.
     */
    private List filteredItems = new ArrayList();
    private ShoppingDatabase itemStore;

    public RecipePlanningAutoCompleteAdapter(ShoppingDatabase itemStore, Context context, int resource) {
        super(context, resource);

        this.itemStore = itemStore;
    }

    public RecipeSummary getItem(int location) {
        return (RecipeSummary) filteredItems.get(location);
    }

    /**
     * Null or empty text is not filtered and yields an empty FilterResults. A single character is
     * enough to start filtering.
     */
    protected boolean shouldFilter(CharSequence text) {
        boolean shouldFilter = false;

        if (text != null) {
            if (text.length() > 0) {
                shouldFilter = true;
            } else {
                logger.debug("Not filtering (text too small)");
            }
        } else {
            logger.debug("Not filtering (null constraint)");
        }

        return shouldFilter;
    }

    public int getCount() {
        return filteredItems.size();
    }

    public Filter getFilter() {
        Filter newFilter = new Filter() {
            // A summary is a candidate whenever its score is not zero, so negative scores pass as
            // well.
            private static boolean hasQuantity(RecipeSummary s) {
                return s.score != 0;
            }

            // Runs on the Filter's worker thread, so the database read and the scoring stay off
            // the main thread.
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (shouldFilter(constraint)) {
                    try {
                        if (allItems == null) {
                            allItems = itemStore.getRecipeSummaries();
                        }

                        // Filter by freetext
                        ArrayList<String> query = new ArrayList<String>();
                        ArrayList<String> tags = new ArrayList<String>();
                        // splitQuery fills the two lists passed in, which is why fresh lists are
                        // made on every run.
                        RecipeBoxStream.splitQuery(getContext(), constraint, query, tags);

                        RecipeBoxStream.scoreRecipes(query, tags, allItems);

                        List candidates = (List) allItems.stream().filter(item -> hasQuantity((RecipeSummary) item)).collect(Collectors.toList());
                        RecipeBoxStream.sortByScore(candidates);

                        results.values = candidates;
                        results.count = candidates.size();
                    } catch (Exception e) {
                    }
                }

                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A result with no entries, including the skipped null or empty case, invalidates
                // the data set and leaves the previous filteredItems in place.
                if ((results == null) || (results.count <= 0) || !(results.values instanceof List)) {
                    notifyDataSetInvalidated();
                } else {
                    filteredItems = (List) results.values;
                    notifyDataSetChanged();
                }
            }
        };

        return newFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // View holder pattern: a new row stores its TextView and ImageView in its tag, so
        // findViewById runs only once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recipe_planning_autocomplete, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.recipe_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecipeSummary data = getItem(position);
        holder.title.setText(data.title);

        // Without an image URL, the default drawable is set explicitly so a recycled row does not
        // keep the previous recipe's picture.
        if (data.imageUrl != null) {
            Glide.with(parent.getContext())
                    .load(data.imageUrl)
                    .into(holder.image);
        } else {
            holder.image.setImageDrawable(getContext().getDrawable(R.drawable.ic_recipe_dialog));
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView title;
        public ImageView image;
    }
}
