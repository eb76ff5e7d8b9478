/*
 * Renders a mixed list of entries in a RecyclerView, using one of six holder classes per row. Each
 * entry reports an int view type that is used as an index into ListEntry.EntryType.
 * onCreateViewHolder inflates the matching binding and holder, and onBindViewHolder passes the
 * entry to that holder's bind, which casts it to the concrete entry class it expects. The adapter
 * keeps a single ItemList, and replacing it through setItems redraws every row. User actions leave
 * through Runnables and callbacks stored on the entries, each wrapped in a ThrottledClickListener.
 */
package alternatives;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

import java.util.List;

import app.binding.AutoCompleteBinding;
import app.binding.ChipScrollBinding;
import app.binding.DialogLayoutBinding;
import app.binding.HeaderBinding;
import app.binding.IncludedViewBinding;
import app.binding.ProgressBinding;

import app.ui.ThrottledClickListener;

/**
 * Raw adapter type. onBindViewHolder casts every holder to BaseHolder, so each holder created here
 * must extend it.
 */
public class AlternativesAdapter extends RecyclerView.Adapter {
   /**
    * Replaced as a whole by setItems. getItemCount and every row lookup read its items list, so it
    * must be non-null before the RecyclerView asks for a count.
    */
   private ItemList items;

   public AlternativesAdapter(ItemList items) {
      this.items = items;
   }

   public void setItems(ItemList items) {
      this.items = items;
      // Coarse refresh: no diff between the old and new lists is computed, so every visible row is
      // rebound.
      this.notifyDataSetChanged();
   }

   @Override
   public int getItemCount() {
      return this.items.items.size();
   }

   @Override
   public int getItemViewType(int position) {
      // The returned int must be an ordinal of ListEntry.EntryType, because onCreateViewHolder
      // indexes EntryType.values() with it. Any other value throws ArrayIndexOutOfBoundsException.
      return ((ListEntry)this.items.items.get(position)).getViewType();
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The holder was created for this entry's view type, so the cast inside bind matches. An
      // entry whose reported type and class disagree throws ClassCastException there.
      ListEntry entry = (ListEntry)this.items.items.get(position);
      ((BaseHolder)holder).bind(entry);
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      switch (ListEntry.EntryType.values()[viewType]) {
         case ProductEntry:
            DialogLayoutBinding binding = DialogLayoutBinding.inflate(inflater, parent, false);
            return new ProductEntryHolder(binding);
         case Divider:
            return new DividerHolder(IncludedViewBinding.inflate(inflater, parent, false));
         case SectionHeader:
            HeaderBinding headerBinding = HeaderBinding.inflate(inflater, parent, false);
            return new SectionHeaderHolder(headerBinding);
         case ProgressBar:
            return new ProgressHolder(ProgressBinding.inflate(inflater, parent, false));
         case FacetSelection:
            return new FacetSelectionHolder(ChipScrollBinding.inflate(inflater, parent, false));
         // Every entry type not listed above, not only a search-input type, gets the search input
         // row.
         default:
            return new SearchInputHolder(AutoCompleteBinding.inflate(inflater, parent, false));
      }
   }

   /**
    * Shows facets as a scrollable group of chips and rebuilds the chips only when the bound entry
    * differs from the last one rendered.
    */
   public static class FacetSelectionHolder extends BaseHolder {
      private final ChipScrollBinding binding;
      /**
       * Entry last rendered. If the next entry is equal to it, the current chips and scroll
       * position are kept instead of being rebuilt.
       */
      private FacetSelectionEntry lastState;

      public FacetSelectionHolder(ChipScrollBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      private static void runAction(FacetItem state) {
         state.onClick.run();
      }

      @Override
      void bind(ListEntry entry) {
         FacetSelectionEntry state = (FacetSelectionEntry)entry;
         if (this.lastState == null || !this.lastState.equals(state)) {
            // Rebuild path: the old chips are dropped and the scroll resets to the origin so the
            // new set starts at its first chip.
            this.binding.chipGroup.removeAllViews();
            this.binding.scrollView.scrollTo(0, 0);

            for (FacetItem facet : state.facets) {
               Chip chip = new Chip(this.binding.getRoot().getContext());
               chip.setText(facet.name);
               chip.setSelected(facet.selected);
               // The chip style and text colour come from fixed resource ids.
               chip.setChipDrawable(ChipDrawable.createFromAttributes(this.binding.getRoot().getContext(), null, 0, 2132017507));
               chip.setTextColor(ContextCompat.getColorStateList(this.binding.getRoot().getContext(), 2131099738));
               // The lambda captures this loop's facet, so each chip runs its own facet's onClick.
               chip.setOnClickListener(ThrottledClickListener.fromRunnable(() -> {
                  runAction(facet);
               }));
               this.binding.chipGroup.addView(chip);
            }

            // Stored only after a rebuild, so the equality check above always compares against
            // what is on screen.
            this.lastState = state;
         }

      }
   }

   /**
    * Row for a progress indicator. Its layout takes no data from the entry, so bind does nothing.
    */
   public static class ProgressHolder extends BaseHolder {
      public ProgressHolder(ProgressBinding binding) {
         super(binding.getRoot());
      }

      @Override
      void bind(ListEntry entry) {
      }
   }

   /**
    * Divider row that takes no data from the entry, so bind does nothing.
    */
   public static class DividerHolder extends BaseHolder {
      public DividerHolder(IncludedViewBinding binding) {
         super(binding.getRoot());
      }

      @Override
      void bind(ListEntry entry) {
      }
   }

   public static class SectionHeaderHolder extends BaseHolder {
      private final HeaderBinding binding;

      public SectionHeaderHolder(HeaderBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      @Override
      void bind(ListEntry entry) {
         // title goes to secondaryText and detail to primaryText. A single visibility value
         // controls both the detail text and the included header container, while the title's
         // visibility is left unchanged here.
         SectionHeader sectionHeader = (SectionHeader)entry;
         this.binding.secondaryText.setText(sectionHeader.title);
         this.binding.primaryText.setText(sectionHeader.detail);
         this.binding.primaryText.setVisibility(sectionHeader.visibility);
         this.binding.includedHeader.container.setVisibility(sectionHeader.visibility);
      }
   }

   public static class ProductEntryHolder extends BaseHolder {
      private final DialogLayoutBinding binding;

      public ProductEntryHolder(DialogLayoutBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      @Override
      void bind(ListEntry entry) {
         // Every view is set on every bind, including fixed states such as button VISIBLE and
         // editButton GONE, because a recycled holder keeps whatever the previous entry left on
         // it.
         ProductEntry productEntry = (ProductEntry)entry;
         this.binding.button.setText(productEntry.countText);
         this.binding.button.setVisibility(View.VISIBLE);
         this.binding.editButton.setVisibility(View.GONE);
         this.binding.subtitle.setText(productEntry.query);
         this.binding.subtitle.setVisibility(productEntry.badgeVisibility);
         this.binding.detailText.setText(productEntry.priceText);
         this.binding.statusText.setVisibility(productEntry.brandVisibility);
         this.binding.statusText.setText(productEntry.brand);
         this.binding.amountText.setText(productEntry.displayName);
         this.binding.primaryButton.setText(productEntry.unitPriceText);
         // emptyVisibility governs secondaryButton and divider together; these two views carry the
         // plus and minus actions attached below.
         this.binding.secondaryButton.setVisibility(productEntry.emptyVisibility);
         this.binding.divider.setVisibility(productEntry.emptyVisibility);
         this.binding.caption.setVisibility(productEntry.selectionVisibility);
         this.binding.deleteButton.setVisibility(productEntry.hitVisibility);
         this.binding.deleteButton.setText(productEntry.actionText);
         this.binding.noteText.setText(productEntry.stockText);
         this.binding.noteText.setVisibility(productEntry.stockVisibility);
         // With no thumbnail the icon becomes INVISIBLE rather than GONE, so it still takes up its
         // space in the row.
         if (productEntry.thumbnail != null) {
            this.binding.icon.setVisibility(View.VISIBLE);
            Glide.with(this.binding.getRoot()).load(productEntry.thumbnail).into(this.binding.icon);
         } else {
            this.binding.icon.setVisibility(View.INVISIBLE);
         }

         // Listeners are reassigned on every bind, so a recycled row never fires the Runnables of
         // the entry it showed before.
         this.binding.getRoot().setOnClickListener(ThrottledClickListener.fromRunnable(productEntry.onRowClick));
         this.binding.caption.setOnClickListener(ThrottledClickListener.fromRunnable(productEntry.onInfoClick));
         this.binding.deleteButton.setOnClickListener(ThrottledClickListener.fromRunnable(productEntry.onReplaceClick));
         this.binding.secondaryButton.setOnClickListener(ThrottledClickListener.fromRunnable(productEntry.onPlusClick));
         this.binding.divider.setOnClickListener(ThrottledClickListener.fromRunnable(productEntry.onMinusClick));
      }
   }

   public static class SearchInputHolder extends BaseHolder {
      private final AutoCompleteBinding binding;

      public SearchInputHolder(AutoCompleteBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      /**
       * The text is trimmed before it is checked. Blank input returns true, which consumes the
       * action so nothing else happens. Otherwise focus is cleared, the trimmed text goes to the
       * entry's callback (for example "  milk " becomes "milk"), and returning false leaves the
       * view's default action handling in place.
       */
      private boolean onEditorAction(TextItem entry, TextView v, int actionId, KeyEvent event) {
         String text = this.binding.autoComplete.getText().toString().trim();
         if (text.isEmpty()) {
            return true;
         } else {
            this.binding.autoComplete.clearFocus();
            entry.callback.releaseValue(text);
            return false;
         }
      }

      @Override
      void bind(ListEntry entry) {
         TextItem textEntry = (TextItem)entry;
         this.binding.autoComplete.setText(textEntry.text);
         // Only a single-action entry makes the field editable and listens for submit and for the
         // keyboard being dismissed. Otherwise the field is set non-focusable and non-clickable.
         if (textEntry.hasSingleAction) {
            this.binding.autoComplete.setFocusableInTouchMode(true);
            this.binding.autoComplete.setClickable(true);
            this.binding.autoComplete.setOnEditorActionListener((v, actionId, event) -> {
               return this.onEditorAction(textEntry, v, actionId, event);
            });
            // Drops focus as soon as the keyboard is dismissed.
            this.binding.autoComplete.setKeyboardDismissedListener(this.binding.autoComplete::clearFocus);
         } else {
            this.binding.autoComplete.setFocusable(false);
            this.binding.autoComplete.setClickable(false);
         }

      }
   }

   /**
    * Common base, so onBindViewHolder can bind any row through one abstract call.
    */
   private abstract static class BaseHolder extends RecyclerView.ViewHolder {
      public BaseHolder(View itemView) {
         super(itemView);
      }

      abstract void bind(ListEntry entry);
   }
}
