/*
 * Screen that sells premium. It registers as the BillingHelper listener in onCreate, and the
 * helper's onReady leads to querySkuDetails, whose onPricesLoaded fills the price labels and
 * enables the buy buttons. A button click runs startPurchase, which either bypasses billing in
 * test mode or launches the billing flow and shows a progress dialog. Each outcome callback logs
 * analytics and dismisses that dialog, most show a message, and onSuccess finishes the activity.
 * onDestroy unregisters the listener so the helper stops calling this fragment.
 */
package premium.billing;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Map;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

import app.binding.ScrollContentBinding;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;
import app.help.HelpDialogs;
import app.ui.ActivityHelper;
import app.ui.ThrottledClickListener;

public class PremiumFragment extends Fragment implements BillingHelper.BillingListener
{
    private static final Logging.Logger LOG = new Logging.Logger( "Melroro.PremiumFragment" );

    private ScrollContentBinding binding;

    private Server server;
    private Synchronizer backend;
    /**
     * Created in onCreate on the main thread; onSuccess, onReady and onPricesLoaded post their
     * work to it.
     */
    private Handler handler;
    /**
     * Identifies the progress dialog so dismissLoading can find it by tag.
     */
    private DialogRequest loadingDialog;

    private BillingHelper billingHelper;
    /**
     * Null until onPricesLoaded; it outlives the view, so onCreateView can apply it again.
     */
    private Map< String, String > skuPrices;

    /**
     * Guarded by isAdded because the fragment manager is needed to find the dialog; dismissing
     * with state loss allowed lets it run even after state has been saved.
     */
    private void dismissLoading( ) {
        if ( isAdded() ) {
            ProgressDialogFragment fragment = ( ProgressDialogFragment ) getFragmentManager().findFragmentByTag( ProgressDialogFragment.tagFor( loadingDialog ) );
            if ( ActivityHelper.isFragmentActive( fragment ) )
                fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Each button is enabled only if its product came back in the map and the helper is connected
     * at that moment; a product missing from the map leaves its label and button as they were.
     */
    private void updatePrices( ) {
        if ( skuPrices != null ) {
            if ( skuPrices.containsKey( "com.consumiq.melroro.premium.1m" ) ) {
                binding.labelTen.setText( skuPrices.get( "com.consumiq.melroro.premium.1m" ) );
                binding.buyMonthButton.setEnabled( billingHelper.isConnected() );
            }

            if ( skuPrices.containsKey( "com.consumiq.melroro.premium.1y" ) ) {
                binding.labelEleven.setText( skuPrices.get( "com.consumiq.melroro.premium.1y" ) );
                binding.buyYearButton.setEnabled( billingHelper.isConnected() );
            }

            if ( skuPrices.containsKey( "com.consumiq.melroro.premium.family.1y" ) ) {
                binding.labelTwelve.setText( skuPrices.get( "com.consumiq.melroro.premium.family.1y" ) );
                binding.buyFamilyButton.setEnabled( billingHelper.isConnected() );
            }
        } else {
            // Without prices only the monthly button is enabled, and only in test mode
            binding.buyMonthButton.setEnabled( Server.isTestMode() );
            binding.buyYearButton.setEnabled( false );
            binding.buyFamilyButton.setEnabled( false );
        }
    }

    /**
     * Checked in order: without network a notice is shown and nothing else happens, test mode
     * grants premium without billing, and otherwise the billing flow starts.
     */
    public void startPurchase( String productId ) {
        if ( !server.isNetworkConnected() ) {
            Analytics.getInstance().premiumFragment( "no_internet" );
            ActivityHelper.showSimpleInfo( getActivity(), getString( R.string.must_have_internet ), "must_have_internet" );
        }
        else if ( Server.isTestMode() ) {
            // Test mode adds that config item to the item store and calls waitForSynchronize
            // before setting the local flag and reporting success directly.
            backend.getItemStore().addItemSimple( "//config set premium true", 0, ServerModels.ItemSource.Unknown );
            backend.waitForSynchronize();

            billingHelper.setPremium( true );

            onSuccess();
        }
        else {
            Analytics.getInstance().premiumFragmentShown();
            LOG.debug( "Starting premium purchase for %s", productId );

            // The dialog is shown only when the flow actually launched; when purchase returns
            // false the helper has already reported the error, or for an unknown product nothing
            // is shown.
            if ( billingHelper.purchase( getActivity(), productId ) ) {
                ProgressDialogFragment.show( loadingDialog, new Runnable() {
                    @Override
                    public void run() {
                        LOG.info( "User cancelled the purchase progress dialog" );
                        // Cancelling the dialog goes through onCancelled, which dismisses it.
                        onCancelled();
                    }
                } );
            }
        }
    }

    @Override
    public void onSuccess( ) {
        handler.post( new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().premiumFragment( "upgraded" );

                dismissLoading();
                ActivityHelper.showTaggedInfo( getActivity(), getString( R.string.upgraded_to_premium ), "upgrade_server_thanks",
                        new Runnable() {
                            @Override
                            public void run() {
                                if ( isAdded() )
                                    getActivity().finish();
                            }
                        } );            }
        } );
    }

    @Override
    public void onFailed(String message) {
        Analytics.getInstance().premiumFragment( "failed" );

        dismissLoading();
        ActivityHelper.showErrorMessage( getActivity(), getString( R.string.upgrade_failed_server_message ), new Exception( message ), "upgrade_failed" );
    }

    @Override
    public void onCancelled() {
        Analytics.getInstance().premiumFragment( "cancelled" );

        dismissLoading();
    }

    @Override
    public void onNetworkError() {
        Analytics.getInstance().premiumFragment( "network_failure" );

        dismissLoading();
        ActivityHelper.showSimpleInfo( getActivity(), getString( R.string.upgrade_failed_network_failure ), "upgrade_failed_network_failure" );
    }

    @Override
    public void onUnavailable() {
        Analytics.getInstance().premiumFragment( "billing_not_available" );

        dismissLoading();
        ActivityHelper.showSimpleInfo( getActivity(), getString( R.string.upgrade_failed_billing_not_available ), "upgrade_failed_billing_not_available" );
    }

    @Override
    public void onReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ( billingHelper.isConnected() )
                    billingHelper.querySkuDetails();
            }
        } );
    }

    @Override
    public void onPricesLoaded( Map skuPrices ) {
        handler.post( new Runnable() {
            @Override
            public void run() {
                PremiumFragment.this.skuPrices = skuPrices;

                if ( getView() != null )
                    updatePrices();
            }
        } );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        LOG.debug( "Creating" );

        handler = new Handler();
        server = ( ( MelroroApp ) getActivity().getApplication() ).getServer();
        backend = ( ( MelroroApp ) getActivity().getApplication() ).getSynchronizer();
        billingHelper = ( ( MelroroApp ) getActivity().getApplication() ).getAppComponent();
        // Attached before setListener: without a reachable billing service the client reports at
        // once, and those callbacks dismiss this dialog.
        loadingDialog = ProgressDialogFragment.attachToTarget( this, R.string.billing_upgrading_to_premium, "premium_loading" );
        billingHelper.setListener( this );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ScrollContentBinding.inflate( inflater, container, false );

        binding.labelNine.setText( Html.fromHtml( getString( R.string.premium_content_full ) ) );
        // Links with href "premium" or "limits" open the matching help topic and are consumed by
        // returning true; any other link returns false and is not intercepted.
        ActivityHelper.interceptLinks( binding.labelNine, new ActivityHelper.UrlInterceptor()
        {
            @Override
            public boolean shouldIntercept( String url )
            {
                if ( url.equals( "premium" ) )
                {
                    Analytics.getInstance().firstTimeClicked( "premium_content" );
                    HelpDialogs.showHelp( getActivity(), HelpDialogs.HelpTopic.Premium );

                    return true;
                }
                else if ( url.equals( "limits" ) )
                {
                    Analytics.getInstance().firstTimeClicked( "limits" );
                    HelpDialogs.showHelp( getActivity(), HelpDialogs.HelpTopic.Limits );

                    return true;
                }
                else
                    return false;
            }
        } );
        ActivityHelper.underlineTextViewLinks( binding.labelNine );

        // Each buy button passes one product id, and that id must match a key requested in
        // BillingHelper.querySkuDetails for its price to show.
        binding.buyMonthButton.setOnClickListener( new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick( View v )
            {
                startPurchase( "com.consumiq.melroro.premium.1m" );
            }
        } );

        binding.buyYearButton.setOnClickListener( new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick( View v )
            {
                startPurchase( "com.consumiq.melroro.premium.1y" );
            }
        } );

        binding.buyFamilyButton.setOnClickListener( new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick( View v )
            {
                startPurchase( "com.consumiq.melroro.premium.family.1y" );
            }
        } );

        // Applies any prices already loaded, or the button states used when there are none.
        updatePrices();

        return binding.getRoot();
    }

    @Override
    public void onDestroy( )
    {
        LOG.debug( "Destroying" );

        // Removes this fragment as listener only if it is still the registered one.
        billingHelper.clearListener( this );

        super.onDestroy();
    }

    @Override
    public void onPause( )
    {
        LOG.debug( "Pausing" );

        super.onPause();
    }

    @Override
    public void onResume( )
    {
        super.onResume();

        LOG.debug( "Resuming" );
        Analytics.getInstance().navigateTo( Analytics.Screen.PurchasePremium, getActivity() );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }
}
