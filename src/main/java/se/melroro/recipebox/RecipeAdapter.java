/*
 * Backs a RecyclerView list that mixes recipe rows with three sizes of Google native ad cards.
 * Each list item reports a type index. The adapter passes that index to RecyclerView as the view
 * type, then turns it back into a ListItem.ItemType to inflate the matching binding, and each
 * holder's bind casts the item to the class its layout expects. New lists arrive through
 * submitItems. An expanded group replaces the data at once. Any other group is diffed on an IO
 * thread, and the diff is applied on the main thread only if no newer group was submitted in the
 * meantime.
 */
package se.melroro.recipebox;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.nativead.NativeAd;

import app.binding.ItemRatingBinding;
import app.binding.NativeAdCardBinding;
import app.binding.NativeAdCardBinding2;
import app.binding.NativeAdRatingBinding;

import app.ui.DiffCallback;
import app.ui.PopupMenus;
import app.ui.ThrottledClickListener;

import androidx.arch.core.executor.ArchTaskExecutor;
import se.melroro.R;

public class RecipeAdapter extends RecyclerView.Adapter {

    /**
     * The group currently shown, which every count, view type and bind call reads. It is replaced
     * only in submitItems and dispatchDiff, and each replacement is followed by a notify or a diff
     * dispatch, so RecyclerView never sees a changed list without being told.
     */
    private RecipeGroup items;
    /**
     * The most recently submitted group. dispatchDiff compares against it by reference to drop
     * diffs computed for a group that has since been superseded.
     */
    private RecipeGroup newItems;

    /**
     * Common base so onBindViewHolder can bind any row without knowing its concrete holder. Each
     * subclass casts the item to the class its layout is built for, so an item whose type index
     * does not match its class fails with a ClassCastException.
     */
    abstract private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View rootView) {
            super(rootView);
        }

        abstract void bind(ListItem item);
    }

    public static class RecipeViewHolder extends ItemViewHolder {

        private final ItemRatingBinding binding;

        public RecipeViewHolder(ItemRatingBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem item) {
            RecipeItem recipe = (RecipeItem) item;
            Context context = binding.getRoot().getContext();
            binding.titleView.setText(recipe.title);
            binding.bodyView.setText(recipe.subtitle);
            binding.priceView.setText(recipe.details);
            binding.dateView.setText(recipe.notes);
            // notesVisibility and ratingVisibility are used as View visibility constants, and
            // rating as the rating value.
            binding.dateView.setVisibility(recipe.notesVisibility);
            binding.ratingBar.setRating(recipe.rating);
            binding.ratingBar.setVisibility(recipe.ratingVisibility);

            // Both branches center-crop into the same icon view, so a recycled row always gets a
            // new image and never keeps the previous recipe's picture.
            RequestManager requestManager = Glide.with(context);
            if (recipe.imageUrl != null) {
                // Yes, we have an image
                ((RequestBuilder) requestManager.load(recipe.imageUrl)
                        .centerCrop())
                        .into(binding.iconView);
            } else {
                // No, use placeholder instead
                ((RequestBuilder) requestManager.load(R.drawable.ic_recipe_box_image_placeholder_24dp)
                        .centerCrop())
                        .into(binding.iconView);
            }

            // Tapping the card runs the recipe's own onClick runnable, adapted through
            // ThrottledClickListener.fromRunnable.
            binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(recipe.onClick));

            // A new listener is made on every bind so that it closes over the current recipe
            // rather than the one this recycled holder showed before.
            binding.menuButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The popup lists recipe.labels and forwards the chosen position unchanged to
                    // recipe.callbacks, so labels and callback indices must line up.
                    PopupMenus.showSimpleMenu(context, view, recipe.labels, "recipe_actions", (index) -> recipe.callbacks.onItemSelected(index));
                }
            });

        }
    }

    public static class SmallAdViewHolder extends ItemViewHolder {

        private final NativeAdCardBinding2 binding;

        public SmallAdViewHolder(NativeAdCardBinding2 binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * True when the store name is non-empty and the advertiser is null or empty. For example,
         * a store set with a null advertiser gives true, while a store and an advertiser both set
         * give false, which sends bind to the advertiser branch.
         */
        private boolean isStoreOnly(NativeAd ad) {
            // check if this is an ad from playstore without extended information, i.e only from store
            String store = ad.getStore();
            String advertiser = ad.getAdvertiser();

            return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
        }

        @Override
        void bind(ListItem item) {
            NativeAdItem nativeAdItem = (NativeAdItem) item;

            // A null nativeAd leaves every view as it was. Otherwise the asset views are
            // registered with nativeAdView and filled, and setNativeAd comes last so the ad SDK
            // sees every registered view.
            if (nativeAdItem.nativeAd != null) {
                binding.nativeAdView.setCallToActionView(binding.callToActionButton);
                binding.nativeAdView.setHeadlineView(binding.advertiserView);

                // A positive star rating takes precedence over text, so the body is hidden and the
                // rating bar is shown. A null or zero rating falls through to the label chain: the
                // store name for store-only ads, else the advertiser, else an empty label. Only
                // the chosen source is registered on bodyView.
                if (nativeAdItem.nativeAd.getStarRating() != null && nativeAdItem.nativeAd.getStarRating() > 0) {
                    binding.bodyView.setVisibility(View.GONE);
                    binding.ratingBar.setVisibility(View.VISIBLE);
                    binding.ratingBar.setRating(nativeAdItem.nativeAd.getStarRating().floatValue());
                    binding.nativeAdView.setStarRatingView(binding.ratingBar);
                } else {
                    String adLabel;
                    if (isStoreOnly(nativeAdItem.nativeAd)) {
                        binding.nativeAdView.setStoreView(binding.bodyView);
                        adLabel = nativeAdItem.nativeAd.getStore();
                    } else if (!TextUtils.isEmpty(nativeAdItem.nativeAd.getAdvertiser())) {
                        binding.nativeAdView.setAdvertiserView(binding.bodyView);
                        adLabel = nativeAdItem.nativeAd.getAdvertiser();
                    } else {
                        adLabel = "";
                    }
                    binding.bodyView.setText(adLabel);
                    binding.bodyView.setVisibility(View.VISIBLE);
                    binding.ratingBar.setVisibility(View.GONE);
                }

                // Without an icon the image view is hidden and is not registered as the icon view.
                if (nativeAdItem.nativeAd.getIcon() != null) {
                    binding.iconView.setVisibility(View.VISIBLE);
                    binding.iconView.setImageDrawable(nativeAdItem.nativeAd.getIcon().getDrawable());
                    binding.nativeAdView.setIconView(binding.iconView);
                } else {
                    binding.iconView.setVisibility(View.GONE);
                }

                // The headline goes into advertiserView, which is the view registered as the
                // headline view above.
                binding.advertiserView.setText(nativeAdItem.nativeAd.getHeadline());
                binding.callToActionButton.setText(nativeAdItem.nativeAd.getCallToAction());

                binding.nativeAdView.setNativeAd(nativeAdItem.nativeAd);
            }
        }
    }

    public static class MediumAdViewHolder extends ItemViewHolder {

        private final NativeAdRatingBinding binding;

        public MediumAdViewHolder(NativeAdRatingBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Same rule as SmallAdViewHolder.isStoreOnly: a non-empty store and an empty or null
         * advertiser.
         */
        private boolean isStoreOnly(NativeAd ad) {
            // check if this is an ad from playstore without extended information, i.e only from store
            String store = ad.getStore();
            String advertiser = ad.getAdvertiser();

            return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
        }

        @Override
        void bind(ListItem item) {
            NativeAdItem nativeAdItem = (NativeAdItem) item;

            if (nativeAdItem.nativeAd != null) {
                // Same rating-or-label choice as the small card, with priceText as the label slot.
                if (nativeAdItem.nativeAd.getStarRating() != null && nativeAdItem.nativeAd.getStarRating() > 0) {
                    binding.priceText.setVisibility(View.GONE);
                    binding.ratingBar.setVisibility(View.VISIBLE);
                    binding.ratingBar.setRating(nativeAdItem.nativeAd.getStarRating().floatValue());
                    binding.nativeAdView.setStarRatingView(binding.ratingBar);
                } else {
                    String adLabel;
                    if (isStoreOnly(nativeAdItem.nativeAd)) {
                        binding.nativeAdView.setStoreView(binding.priceText);
                        adLabel = nativeAdItem.nativeAd.getStore();
                    } else if (!TextUtils.isEmpty(nativeAdItem.nativeAd.getAdvertiser())) {
                        binding.nativeAdView.setAdvertiserView(binding.priceText);
                        adLabel = nativeAdItem.nativeAd.getAdvertiser();
                    } else {
                        adLabel = "";
                    }
                    binding.priceText.setText(adLabel);
                    binding.priceText.setVisibility(View.VISIBLE);
                    binding.ratingBar.setVisibility(View.GONE);
                }

                if (nativeAdItem.nativeAd.getIcon() != null) {
                    binding.iconImage.setVisibility(View.VISIBLE);
                    binding.iconImage.setImageDrawable(nativeAdItem.nativeAd.getIcon().getDrawable());
                    binding.nativeAdView.setIconView(binding.iconImage);
                } else {
                    binding.iconImage.setVisibility(View.GONE);
                }

                // The headline fills storeText, which is registered as the headline view below.
                // Unlike the small card, this card also shows and registers the ad body.
                binding.storeText.setText(nativeAdItem.nativeAd.getHeadline());
                binding.ctaButton.setText(nativeAdItem.nativeAd.getCallToAction());
                binding.bodyText.setText(nativeAdItem.nativeAd.getBody());

                // These registrations follow the text updates but come before setNativeAd, which
                // stays the final call.
                binding.nativeAdView.setCallToActionView(binding.ctaButton);
                binding.nativeAdView.setHeadlineView(binding.storeText);
                binding.nativeAdView.setBodyView(binding.bodyText);

                binding.nativeAdView.setNativeAd(nativeAdItem.nativeAd);
            }
        }
    }

    public static class LargeAdViewHolder extends ItemViewHolder {

        private final NativeAdCardBinding binding;

        public LargeAdViewHolder(NativeAdCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ListItem item) {
            NativeAdItem nativeAdItem = (NativeAdItem) item;

            // The large card shows only media, headline, body and call to action. It has no icon,
            // rating or label logic, and a null nativeAd leaves it untouched.
            if (nativeAdItem.nativeAd != null) {
                binding.advertiserText.setText(nativeAdItem.nativeAd.getHeadline());
                binding.ctaButton.setText(nativeAdItem.nativeAd.getCallToAction());
                binding.bodyText.setText(nativeAdItem.nativeAd.getBody());

                binding.nativeAdView.setMediaView(binding.mediaView);
                binding.nativeAdView.setHeadlineView(binding.advertiserText);
                binding.nativeAdView.setCallToActionView(binding.ctaButton);
                binding.nativeAdView.setBodyView(binding.bodyText);

                binding.nativeAdView.setNativeAd(nativeAdItem.nativeAd);
            }
        }
    }

    /**
     * The initial group is also the baseline against which the first background diff is computed.
     */
    public RecipeAdapter(RecipeGroup items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Counts only the group on screen; a submitted group whose diff is still pending is not
        // counted until it is applied.
        return items.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The index returned here is later used as an index into ListItem.ItemType.values(), so it
        // must be a valid ordinal of that enum.
        ListItem item = items.items.get(position);
        return item.getTypeIndex();
    }

    /**
     * Runs on the main thread. For example, if group A is submitted and then group B before A's
     * diff finishes, A's result arrives while newItems points at B and is dropped; only B's diff
     * is applied.
     */
    private void dispatchDiff(RecipeGroup newItems, DiffUtil.DiffResult result) {
        // Only apply the diff if no newer items were submitted meanwhile
        if (this.newItems == newItems) {
            this.items = newItems;
            result.dispatchUpdatesTo(this);
        }
    }

    private void computeDiff(RecipeGroup newItems) {
        // The result describes how to turn the current items into newItems. dispatchDiff swaps in
        // newItems and applies this result only while newItems is still the latest submission.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(items.items, newItems.items));

        // The diff is computed off the main thread, but RecyclerView updates must happen on it, so
        // the result is posted to the main-thread executor.
        ArchTaskExecutor.getMainThreadExecutor().execute(() -> {
            dispatchDiff(newItems, result);
        });
    }

    /**
     * The group is recorded as the latest before either branch runs, so any diff still running for
     * an earlier group is discarded when it reaches dispatchDiff.
     */
    public void submitItems(RecipeGroup newItems) {
        this.newItems = newItems;

        // An expanded group skips diffing: the data is swapped at once and every row is rebound
        // through notifyDataSetChanged.
        if (newItems.expanded) {
            this.items = newItems;
            notifyDataSetChanged();
        } else {
            ArchTaskExecutor.getIOThreadExecutor().execute(() -> {
                computeDiff(newItems);
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Binds from the current group. The holder was created for this position's view type, and
        // every holder this adapter makes extends ItemViewHolder, so the cast holds.
        final ListItem item = items.items.get(position);
        final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        itemViewHolder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeIndex) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Maps the index from getItemViewType back to the enum. The three ad types get their own
        // bindings, and every other type, recipe rows included, uses the recipe layout.
        ListItem.ItemType viewType = ListItem.ItemType.values()[viewTypeIndex];
        switch (viewType) {
            case SmallAd:
                return new SmallAdViewHolder(NativeAdCardBinding2.inflate(inflater, parent, false));

            case MediumAd:
                return new MediumAdViewHolder(NativeAdRatingBinding.inflate(inflater, parent, false));

            case LargeAd:
                return new LargeAdViewHolder(NativeAdCardBinding.inflate(inflater, parent, false));

            default:
                return new RecipeViewHolder(ItemRatingBinding.inflate(inflater, parent, false));
        }
    }
}
