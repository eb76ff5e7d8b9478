/*
 * Shows a bottom sheet that lists candidate recipe image URLs and reports the chosen one back
 * through the fragment result API. newInstance stores the list on a new instance and shows it at
 * once. The list survives recreation because onSaveInstanceState saves it and onCreate reads it
 * back. onCreateView connects a RecyclerView adapter whose card clicks call selectImage, which
 * posts the URL under the result key "image_selected" and closes the sheet.
 */
package app.recipeedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

import app.binding.ImageCardBinding;
import app.binding.NestedListBinding;
import app.ui.ThrottledClickListener;

/**
 * Modal dialog to select image for recipe.
 */
@SuppressWarnings("deprecation")
public class ImageSelectorDialogFragment extends BottomSheetDialogFragment {

    private static final Logging.Logger LOG = new Logging.Logger("Acme.ImageSelectorDialogFragment");

    private ArrayList<String> imageUrls;

    private NestedListBinding binding;

    /**
     * Listeners registered on the parent FragmentManager for "image_selected" get a bundle whose
     * "image_url" entry holds the clicked URL. The sheet is dismissed right after, so it closes
     * once the first choice is made.
     */
    private void selectImage(String url) {
        LOG.debug("Clicked image with url %s", url);
        Bundle bundle = new Bundle();
        bundle.putString("image_url", url);
        this.getParentFragmentManager().setFragmentResult("image_selected", bundle);
        this.dismiss();
    }

    /**
     * The list is stored on a field rather than in fragment arguments, so onSaveInstanceState is
     * what carries it across recreation. Nothing is returned, and the dialog is shown immediately
     * under the tag "ImageSelectorDialogFragment".
     */
    public static void newInstance(FragmentManager fragmentManager, ArrayList<String> urls) {
        ImageSelectorDialogFragment dialog = new ImageSelectorDialogFragment();
        dialog.imageUrls = urls;
        dialog.show(fragmentManager, "ImageSelectorDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means this is a first creation, where newInstance has already set the
        // field. Otherwise the saved list replaces the field, which was lost when the fragment was
        // recreated.
        if (savedInstanceState != null) {
            this.imageUrls = savedInstanceState.getStringArrayList("image_urls");
        }
        MelroroApp app = (MelroroApp)this.getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = NestedListBinding.inflate(inflater, container, false);
        this.binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter passes the URL through its listener as an untyped value, so the lambda casts
        // it back to String before selecting it.
        this.binding.list.setAdapter(new ImageAdapter(this.getContext(), this.imageUrls, url -> this.selectImage((String) url)));

        this.binding.backButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::dismiss));

        return this.binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("image_urls", this.imageUrls);
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageCardBinding binding;

        public ImageViewHolder(ImageCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Binds each URL in the list to an image card and forwards card clicks to the listener, looked
     * up by adapter position.
     */
    private static class ImageAdapter extends  RecyclerView.Adapter {

        private final Releaser listener;
        private ArrayList<String> imageUrls;
        private Context context;

        public ImageAdapter(Context context, ArrayList<String> imageUrls, Releaser listener) {
           this.context = context;
           this.imageUrls = imageUrls;
           this.listener = listener;
        }

        private void notifySelected(int position) {
            this.listener.releaseValue(this.imageUrls.get(position));
        }

        /**
         * An empty URL loads the bundled placeholder, scaled to fit inside the view. Any other URL
         * is cropped to fill the view. The click handler captures this position, so a click on the
         * card reports imageUrls.get(position) through notifySelected.
         */
        public void bindImage(ImageViewHolder holder, int position) {
            String url = this.imageUrls.get(position);
            if (url.isEmpty()) {
                ((RequestBuilder) Glide.with(this.context).load(R.drawable.missing_image).centerInside()).into(holder.binding.image);
            } else {
                ((RequestBuilder) Glide.with(this.context).load(url).centerCrop()).into(holder.binding.image);
            }
            holder.binding.card.setOnClickListener(ThrottledClickListener.fromRunnable(() -> this.notifySelected(position)));
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ImageViewHolder(ImageCardBinding.inflate(inflater, parent, false));
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the list given at construction, so every URL in it
            // gets one card.
            return this.imageUrls.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindImage((ImageViewHolder)holder, position);
        }
    }
}
