/*
 * Wraps the Play Billing client to connect, find the user's in-app purchases, validate each one
 * with the backend, consume it and record premium status. The constructor restores the cached
 * premium flag from shared preferences and seeds a BehaviorSubject with it, so subscribers to
 * getStore get the latest value at once. The client is created lazily: the first setListener or
 * startBilling builds it and connects. A successful setup marks it connected and queries
 * purchases, which go through the same onPurchasesUpdated handler as new purchases. Outcomes reach
 * one registered BillingListener, and purchase needs querySkuDetails to have loaded product
 * details first.
 */
package premium.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.joda.time.DateTime;

import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StringUtils;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.ui.ServerAction;
import app.ui.ServerTask;

public class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener
{
    private final static Logging.Logger LOG = new Logging.Logger( "Melroro.BillingHelper" );

    /**
     * Backend used only to validate purchases, and only from inside the ServerTask action in
     * onPurchasesUpdated.
     */
    private Server server;
    /**
     * Passed to each ServerTask that runs validation.
     */
    private final Synchronizer synchronizer;
    private Context context;
    private BillingListener listener;

    /**
     * Null until setUpClient runs; startBilling, setListener and purchase check for null, but
     * querySkuDetails uses it directly, so it must only be called after setup.
     */
    private BillingClient billingClient;
    /**
     * Null until a successful querySkuDetails response; tryPurchase searches it, so purchasing
     * needs prices loaded first.
     */
    private List< SkuDetails > skuDetailsList;
    /**
     * True only between a successful setup result and the next disconnect; startBilling uses it to
     * choose between re-querying and reconnecting.
     */
    private boolean connected;

    /**
     * Replays the latest premium value to each new subscriber; after construction it emits only
     * when setPremium changes the value.
     */
    private final BehaviorSubject premiumStore;
    /**
     * In-memory copy of the "user_has_premium" preference; setPremium keeps both in step.
     */
    private boolean premium;

    public BillingHelper(Context context, Server server, Synchronizer synchronizer) {
        this.context = context;
        this.server = server;
        this.synchronizer = synchronizer;

        // Reads the cached flag from the same private preferences file that setPremium writes,
        // defaulting to false on first run.
        premium = context.getSharedPreferences( "Melroro.se", Context.MODE_PRIVATE ).getBoolean( "user_has_premium", false );
        if ( premium )
            LOG.debug( "User had premium last time" );

        premiumStore = BehaviorSubject.create();
        // Seeding the subject means a subscriber that arrives before any purchase check still gets
        // the cached value.
        premiumStore.onNext( premium );
    }

    private void connect( ) {
        LOG.debug( "Connecting" );
        billingClient.startConnection( this );
    }

    private void setUpClient( ) {
        LOG.debug( "Setting up billing client" );
        // Pending purchases are enabled, and this helper is both the purchase listener here and,
        // through connect, the connection listener.
        billingClient = BillingClient.newBuilder( context ).enablePendingPurchases().setListener( this ).build();
        connect();
    }

    /**
     * Called inside the ServerTask action, where the server call runs before anything else
     * happens. Only the first SKU of the purchase is sent. On success premium is set before the
     * purchase is consumed, so a failed consume leaves premium on and is only logged.
     */
    private void validatePurchase( final Purchase purchase ) {
        LOG.debug( "Validating purchase %s, state: %d", purchase.getOrderId(), purchase.getPurchaseState() );

        boolean valid = server.validatePremiumPurchase( purchase.getSkus().get( 0 ), purchase.getOrderId(), purchase.getPurchaseToken(),
                new DateTime( purchase.getPurchaseTime() ), purchase.getOriginalJson(), purchase.getSignature() );

        if ( valid ) {
            LOG.info( "Purchased validated! User has premium." );
            setPremium( true );

            // Consume the purchase
            LOG.debug( "Consuming purchase %s", purchase.getOrderId() );
            // Consumes with the same purchase token that was just validated; the response is only
            // logged, with 0 meaning OK.
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken( purchase.getPurchaseToken() ).build();
            billingClient.consumeAsync( params, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse( BillingResult result, String consumeToken ) {
                    if ( result.getResponseCode() == 0 )
                        LOG.debug( "Purchase %s consumed", purchase.getOrderId() );
                    else
                        LOG.error( "Error consuming purchase %s: %d - %s ", purchase.getOrderId(), result.getResponseCode(), result.getDebugMessage() );
                }
            } );
        } else {
            // A rejected purchase throws a ServerException with status 406, which also stops
            // validation of any later purchases in the same list. If it reaches the releaser
            // below, 406 is under 500, so the listener receives onNetworkError.
            String message = String.format( "Purchase %s did not validate?!", purchase.getOrderId() );
            LOG.warn( message );
            Server.ServerException e = new Server.ServerException( message, 406 );
            CrashReporter.getInstance().recordException( e );
            throw e;
        }
    }

    @Override
    public void onPurchasesUpdated( BillingResult result, List purchases ) {
        if ( result.getResponseCode() == 0 ) {
            if ( purchases != null && purchases.size() != 0 ) {
                LOG.debug( "Purchases updated: %d", purchases.size() );

                // Validation, the success runnable and the error releaser share one ServerTask;
                // the success runnable makes a single onSuccess call for the whole list rather
                // than one per purchase.
                new ServerTask( synchronizer, new ServerAction()
                {
                    @Override
                    public void run() {
                        for ( Purchase purchase : ( List< Purchase> ) purchases )
                            validatePurchase( purchase );
                    }
                }, new Runnable()
                {
                    @Override
                    public void run() {
                        if ( listener != null )
                            listener.onSuccess();
                    }
                }, new Releaser()
                {
                    @Override
                    public void releaseValue(Object val )
                    {
                        handleError( ( Exception ) val );
                    }
                    
                    // A NetworkException or a ServerException with status below 500 gives
                    // onNetworkError; for example status 406 gives onNetworkError, status 503 with
                    // an error code gives onFailed with that code, and status 503 without one, or
                    // any other exception, gives onFailed with the exception message.
                    public void handleError( Exception e )
                    {
                        if ( listener != null )
                        {
                            if ( e instanceof Server.NetworkException || ( e instanceof Server.ServerException && ( ( Server.ServerException ) e ).getStatusCode() < 500 ) )
                                listener.onNetworkError();
                            else if ( e instanceof Server.ServerException && ( ( Server.ServerException ) e ).getErrorCode() != null )
                                listener.onFailed( ( ( Server.ServerException ) e ).getErrorCode() );
                            else
                                listener.onFailed( e.getMessage() );
                        }
                    }
                } ).execute();
            }
            else
            {
                LOG.debug( "User has no purchases" );

                if ( listener != null )
                    listener.onCancelled();
            }
        }
        else
        {
            LOG.debug( "onPurchasesUpdated: Got response code %d - %s", result.getResponseCode(), result.getDebugMessage() );

            handleBillingError( result.getResponseCode() );
        }
    }

    /**
     * Maps Play Billing response codes: 3 (billing unavailable) to onUnavailable, 1 (user
     * cancelled) to onCancelled, 2 (service unavailable) to onNetworkError, and anything else to
     * onFailed with the code in the text. Code 0 and a missing listener are ignored. The -1 passed
     * by purchase lands in onFailed.
     */
    private void handleBillingError( int responseCode ) {
        if ( listener == null || responseCode == 0 )
            return;

        if ( responseCode == 3 )
            listener.onUnavailable();
        else if ( responseCode == 1 )
            listener.onCancelled();
        else if ( responseCode == 2 )
            listener.onNetworkError();
        else
            listener.onFailed( "Google Play returned error " + responseCode );
    }

    private void queryPurchases( ) {
        // Queries only in-app products and reuses onPurchasesUpdated, so owned purchases are
        // validated the same way as new ones.
        billingClient.queryPurchasesAsync( QueryPurchasesParams.newBuilder().setProductType( "inapp" ).build(), this::onPurchasesUpdated );
    }

    @Override
    public void onBillingSetupFinished( BillingResult result ) {
        LOG.debug( "Billing setup finished: %d - %s", result.getResponseCode(), result.getDebugMessage() );

        if ( result.getResponseCode() == 0 ) {
            connected = true;
            queryPurchases();
        }

        if ( listener != null )
        {
            if ( result.getResponseCode() == 0 )
                listener.onReady();
            else
                handleBillingError( result.getResponseCode() );
        }
    }

    @Override
    public void onBillingServiceDisconnected( ) {
        LOG.debug( "Billing service disconnected" );

        connected = false;

        if ( listener != null )
            listener.onReady();
    }

    /**
     * Covers three states: with no client it builds one and connects, a connected client
     * re-queries purchases, and a disconnected one reconnects, after which setup queries purchases
     * itself.
     */
    public void startBilling( ) {
        if ( billingClient == null )
            setUpClient();
        else if ( connected )
            queryPurchases();
        else
            connect();
    }

    /**
     * Returned as an Observable, so callers using this type can subscribe but have no onNext to
     * call.
     */
    public Observable getStore( ) {
        return premiumStore;
    }

    public boolean isPremium( ) {
        return premium;
    }

    public boolean isConnected( ) {
        return connected;
    }

    /**
     * Immersive mode (hidden system bars) in the in-store visit is a premium display setting,
     * off unless the visit_immersive_mode preference is set.
     */
    public boolean isImmersiveModeEnabled( ) {
        // Uses the default preferences, not the "Melroro.se" file that holds the premium flag;
        // without premium the && skips the preference read entirely.
        return premium && android.preference.PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "visit_immersive_mode", false );
    }

    /**
     * Clears only when the given listener is the current one, so an older listener being destroyed
     * cannot remove a newer one registered after it.
     */
    public void clearListener( BillingListener listener ) {
        if ( this.listener == listener )
            this.listener = null;
    }

    /**
     * Does nothing when the value is unchanged, so repeated calls cause no preference write and no
     * emission. apply writes asynchronously, while the field and the subject update at once.
     */
    public void setPremium( boolean premium ) {
        if ( premium != this.premium ) {
            this.premium = premium;

            SharedPreferences settings = context.getSharedPreferences( "Melroro.se", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean( "user_has_premium", this.premium );
            editor.apply();

            premiumStore.onNext(this.premium);
        }
    }



    /**
     * Replaces any previous listener. The first call builds the client and connects, and the
     * listener then hears from setup; when the client is already ready, onReady is called on the
     * new listener right away, so it must not be null then. If the client exists but is not ready,
     * nothing is called here.
     */
    public void setListener( BillingListener listener ) {
        this.listener = listener;

        if ( billingClient == null )
            setUpClient();
        else if ( billingClient.isReady() )
            listener.onReady( );
    }

    /**
     * Implemented by the screen that drives a purchase: onReady signals that the client can be
     * used, and onPricesLoaded delivers a map from product id to display price.
     */
    public interface BillingListener
    {
        void onSuccess();

        void onUnavailable();

        void onCancelled();

        void onNetworkError();

        void onFailed( String message );

        void onReady();

        void onPricesLoaded( Map skuPrices );
    }

    /**
     * Exact, case-sensitive comparison of product ids.
     */
    private static boolean matchesSku( String sku, SkuDetails details ) {
        return details.getSku().equals( sku );
    }

    /**
     * The AtomicBoolean only serves as a holder that the lambda in tryPurchase can write to. It is
     * set true only when launchBillingFlow returns 0; any other code also goes to the listener
     * through handleBillingError.
     */
    private void launchPurchase( Activity activity, AtomicBoolean launched, SkuDetails details ) {
        LOG.info( "Launching premium purchase" );
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails( details ).build();
        BillingResult responseCode = billingClient.launchBillingFlow( activity, flowParams );
        LOG.debug( "Billing flow launched with response code %d - %s", responseCode.getResponseCode(), responseCode.getDebugMessage() );
        if ( responseCode.getResponseCode() != 0 )
        {
            handleBillingError( responseCode.getResponseCode() );
            launched.set( false );
        }
        else
            launched.set( true );
    }

    /**
     * Returns false without telling the listener when the SKU is not among the loaded details, for
     * example a product the query did not return.
     */
    private boolean tryPurchase( Activity activity, String sku ) {
        Optional< SkuDetails > first = skuDetailsList.stream().filter( details -> matchesSku( sku, details ) ).findFirst();
        AtomicBoolean launched = new AtomicBoolean( false );
        first.ifPresent( details -> launchPurchase( activity, launched, ( SkuDetails ) details ) );

        return launched.get();
    }

    /**
     * A missing or not-ready client is reported as code -1, which handleBillingError turns into
     * onFailed. True means the purchase screen was launched; the outcome arrives later through
     * onPurchasesUpdated.
     */
    public boolean purchase( Activity activity, String sku ) {
        if ( billingClient == null || !billingClient.isReady() ) {
            handleBillingError( -1 );
            return false;
        }
        else
             return tryPurchase( activity, sku );
    }

    /**
     * Asks for the three premium products as in-app items. On a non-zero code or a null list it
     * only logs and keeps any earlier list. On success it stores the list for tryPurchase even
     * with no listener, and builds the product-to-price map only when a listener is set.
     */
    public void querySkuDetails( ) {
        LOG.debug( "Querying sku details" );

        List< String > skuList = new ArrayList<>();
        skuList.add( "com.consumiq.melroro.premium.1y" );
        skuList.add( "com.consumiq.melroro.premium.1m" );
        skuList.add( "com.consumiq.melroro.premium.family.1y" );

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList( skuList ).setType( "inapp" );
        billingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse( BillingResult result, List skuDetailsList) {
                if ( result.getResponseCode() != 0 || skuDetailsList == null )
                    LOG.warn( "Query sku details finished with %d - %s", result.getResponseCode(), result.getDebugMessage() );
                else {
                    LOG.debug( "Query sku details finished: %d products", skuDetailsList.size() );

                    BillingHelper.this.skuDetailsList = skuDetailsList;

                    if ( listener != null ) {
                        Map< String, String > skuPrices = new HashMap<>();
                        for ( SkuDetails details : ( List< SkuDetails >) skuDetailsList )
                            skuPrices.put( details.getSku(), StringUtils.removeAll( details.getPrice(), ",00" ) );
                        listener.onPricesLoaded( skuPrices );
                    }
                }
            }
        } );
    }
}
