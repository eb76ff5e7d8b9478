/*
 * Hosts the alternatives list. It gets an activity-scoped ProductAlternativesViewModel, feeds that
 * model's item list into AlternativesAdapter, and applies its visibility values to the list and
 * the progress bar. Scroll changes flow back to the view model. Two event streams cause side
 * effects: info events open a dialog, and a navigation event ends the activity with a JSON result.
 * LiveData observers follow the view lifecycle, and the stream subscriptions are cleared when the
 * view is destroyed.
 */
package alternatives;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.RecyclerListBinding2;

import dialogs.InfoDialogFragment;
import productinfo.ProductInfoInput;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;

public class AlternativesFragment extends Fragment {
   private static final Logging.Logger LOG = new Logging.Logger("ExampleApp.ProductAlternativesFragment");
   private ProductAlternativesViewModel viewModel;
   private AlternativesAdapter adapter;
   /**
    * Holds the Rx subscriptions made in onCreateView. They are cleared, not disposed, in
    * onDestroyView, so the same container still accepts new subscriptions when the view is
    * recreated.
    */
   private CompositeDisposable disposables = new CompositeDisposable();

   private void finishWithResult(AlternativesResult result) {
      Activity activity = this.getActivity();
      // A fragment with no activity drops the event.
      if (activity != null) {
         // A null product reports RESULT_CANCELED with no data, which
         // AlternativesContract.parseResult turns into null. Otherwise the result travels as JSON
         // under ".output", the key parseResult reads.
         if (result.product == null) {
            activity.setResult(Activity.RESULT_CANCELED);
         } else {
            String json = JsonSerializer.getInstance().getGson().toJson(result);
            Intent intent = new Intent();
            intent.putExtra(".output", json);
            activity.setResult(Activity.RESULT_OK, intent);
         }

         activity.finish();
      }

   }

   private void showDialog(ProductInfoInput dialog) {
      InfoDialogFragment.show(this.getActivity().getSupportFragmentManager(), dialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Scoped to the activity, so the view model outlives this fragment's view; the factory
      // receives the activity's launching intent.
      this.viewModel = (ProductAlternativesViewModel)ViewModelProviders.of(this.getActivity(), new ProductAlternativesViewModelFactory(this.getActivity(), this.getActivity().getIntent())).get(ProductAlternativesViewModel.class);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      RecyclerListBinding2 binding = RecyclerListBinding2.inflate(inflater, container, false);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
      binding.recyclerList.setLayoutManager(layoutManager);
      // Seeded with the current item list; later lists arrive through the items observer below.
      this.adapter = new AlternativesAdapter((ItemList)this.viewModel.getItems().getValue());
      binding.recyclerList.setAdapter(this.adapter);
      binding.recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            AlternativesFragment.this.viewModel.onVisibilityChanged(newState);
         }

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Reports the index of the last visible row on every scroll event.
            AlternativesFragment.this.viewModel.onScrolled(layoutManager.findLastVisibleItemPosition());
         }
      });
      // Bound to the view lifecycle owner, so these observers detach in onDestroyView and are not
      // added twice when the view is rebuilt.
      this.viewModel.getItems().observe(this.getViewLifecycleOwner(), this.adapter::setItems);
      this.viewModel.getContentVisibility().observe(this.getViewLifecycleOwner(), binding.recyclerList::setVisibility);
      this.viewModel.getLoadingVisibility().observe(this.getViewLifecycleOwner(), binding.progressBar::setVisibility);
      this.disposables.add(this.viewModel.getInfoEvents().subscribe((infoDialog) -> {
         this.showDialog((ProductInfoInput)infoDialog);
      }));
      this.disposables.add(this.viewModel.getNavigation().subscribe(this::finishWithResult));
      return binding.getRoot();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.disposables.clear();
   }

   @Override
   public void onResume() {
      super.onResume();
      Analytics.getInstance().navigateTo(Analytics.Screen.ProductAlternatives, this.getContext());
   }
}
