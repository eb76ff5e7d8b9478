/*
 * Renders a flat list of HeaderItem and RecipeRow entries from a PlanningItem with two view types.
 * getItemViewType picks the type from the entry's class, onCreateViewHolder inflates the matching
 * binding, and onBindViewHolder fills it from the entry at the same position. update swaps in a
 * new PlanningItem and rebinds every row.
 */
package planning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.binding.CardDetailBinding;
import app.binding.TextOnlyBinding;
import app.ui.PopupMenus;
import app.ui.ThrottledClickListener;

import se.melroro.R;

/**
 * Shows the planning list: a header row for each group and a card for each planned recipe.
 */
public class PlanningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RECIPE = 1;

    private PlanningItem items;

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextOnlyBinding binding;

        HeaderViewHolder(TextOnlyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private static class RecipeViewHolder extends RecyclerView.ViewHolder {
        final CardDetailBinding binding;

        RecipeViewHolder(CardDetailBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public PlanningAdapter(PlanningItem items) {
        // A null list becomes an empty one here, so getItemCount can read it before the first
        // update.
        this.items = items != null ? items : new PlanningItem();
    }

    public void update(PlanningItem items) {
        this.items = items;
        // Every row is rebound, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a HeaderItem is treated as a recipe, so the RecipeRow cast in
        // onBindViewHolder requires the list to hold only these two kinds.
        return items.items.get(position) instanceof HeaderItem ? TYPE_HEADER : TYPE_RECIPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(TextOnlyBinding.inflate(inflater, parent, false));
        }
        return new RecipeViewHolder(CardDetailBinding.inflate(inflater, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.items.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).binding.label.setText(((HeaderItem) item).title);
            return;
        }

        RecipeRow row = (RecipeRow) item;
        CardDetailBinding binding = ((RecipeViewHolder) holder).binding;
        Context context = binding.getRoot().getContext();

        binding.titleText.setText(row.title);
        binding.subtitleText.setText(row.ingredientText);
        binding.subtitleText.setVisibility(row.ingredientVisibility);
        // The card layout's price, quantity and total views carry the cook time, planned-for text
        // and note, and each visibility is applied together with its text.
        binding.priceText.setText(row.cookTimeText);
        binding.priceText.setVisibility(row.cookTimeVisibility);
        binding.quantityText.setText(row.plannedForText);
        binding.quantityText.setVisibility(row.plannedForVisibility);
        binding.totalText.setText(row.note);
        binding.totalText.setVisibility(row.noteVisibility);
        binding.cardView.setCardBackgroundColor(context.getColor(row.highlighted ? R.color.planning_highlight : R.color.planning_card));

        if (row.imageUrl != null) {
            Glide.with(context).load(row.imageUrl).into(binding.thumbnailImage);
        } else {
            // Clearing first cancels any load still running for the row this holder showed before,
            // which could otherwise replace the placeholder when it finishes.
            Glide.with(context).clear(binding.thumbnailImage);
            binding.thumbnailImage.setImageResource(R.drawable.ic_recipe_box_image_placeholder_24dp);
        }

        // Listeners are replaced on each bind, so a recycled card runs this row's callbacks and
        // not those of the row it showed earlier.
        binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(row.onClick));
        // The popup lists row.menuLabels in order, and the position picked is handed to
        // row.onMenuItemSelected.releaseValue.
        binding.menuButton.setOnClickListener(ThrottledClickListener.fromRunnable(() ->
                PopupMenus.showSimpleMenu(context, binding.menuButton, row.menuLabels, "planning_actions",
                        index -> row.onMenuItemSelected.releaseValue(index))));
    }
}
