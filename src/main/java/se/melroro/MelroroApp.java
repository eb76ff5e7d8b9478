package se.melroro;

import io.reactivex.rxjava3.core.Observable;

import app.login.GoogleLoginHelper;
import app.recipeview.ChoicePicker;
import app.recipeview.RecipeTimerHelper;
import app.ui.FontScaleManager;
import app.ui.ThemeManager;

import premium.billing.BillingHelper;

import se.melroro.ads.AdFrequencyManager;
import se.melroro.ads.AdManager;
import se.melroro.ads.AdsInitializer;
import se.melroro.ads.AdsManager;
import se.melroro.ads.RewardManager;

import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.MelroroAppBase;
import se.melroro.recipebox.TagHistoryManager;
import se.melroro.shopping.clean.CompletedCheckoutManager;

/**
 * The application: the base wires the backend; this adds the premium state and the display
 * settings that depend on it, and starts the services that run for the whole process.
 */
public class MelroroApp extends MelroroAppBase {

    private BillingHelper billingHelper;
    // The Google sign-in in progress, kept here so that it outlives the screens that start it.
    private GoogleLoginHelper googleLoginHelper;
    // Records recipe views for the recipe screens, shared so that its observers see every screen's.
    private ChoicePicker recipeViews;

    @Override
    public void onCreate() {
        super.onCreate();

        billingHelper = new BillingHelper(getApplicationContext(), server, services);
        recipeViews = new ChoicePicker(backendService, services);

        // Activities read these while they attach, so they are set up before the first one.
        FontScaleManager.init(getApplicationContext(), billingHelper);
        ThemeManager.init(getApplicationContext(), billingHelper);
        AdsManager.init(getApplicationContext());
        AdsInitializer.init(getApplicationContext());
        AdFrequencyManager.init(getRepoPath(), executor, configuration);
        RewardManager.init(getRepoPath(), executor);
        AdManager.init(getApplicationContext(), configuration);

        CompletedCheckoutManager.init(server, services, getRepoPath(), executor);
        TagHistoryManager.init(getRepoPath(), executor);
        RecipeTimerHelper.init(getApplicationContext());
        RecipeTimerHelper.getInstance().restoreTimers();

        // The item limit follows the items and the premium state from here on.
        services.getItemStore().subscribe();

        startServices();
    }

    public Synchronizer getSynchronizer() {
        return services;
    }

    public Synchronizer getServices() {
        return services;
    }

    public ShoppingDatabase getShoppingDatabase() {
        return backendService;
    }

    public ShoppingDatabase getDatabase() {
        return backendService;
    }

    public BillingHelper getAppComponent() {
        return billingHelper;
    }

    public ChoicePicker getRecipeViews() {
        return recipeViews;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    public GoogleLoginHelper getGoogleLoginHelper() {
        return googleLoginHelper;
    }

    public void setGoogleLoginHelper(GoogleLoginHelper helper) {
        googleLoginHelper = helper;
    }

    public GoogleLoginHelper getSignInHandler() {
        return googleLoginHelper;
    }

    public GoogleLoginHelper getResultDelegate() {
        return googleLoginHelper;
    }

    @Override
    public Observable getStoresObservable() {
        return billingHelper.getStore();
    }

    @Override
    public boolean isPremium() {
        return billingHelper.isPremium();
    }

    @Override
    public void setPremium(boolean premium) {
        billingHelper.setPremium(premium);
        reset();
    }

    /**
     * Brings the premium-only display settings in line with the premium state.
     */
    @Override
    public void reset() {
        FontScaleManager.getInstance().setPremium(billingHelper.isPremium());
        ThemeManager.getInstance().setPremium(billingHelper.isPremium());
    }

    /**
     * After a logout the stored premium flag no longer applies.
     */
    @Override
    protected void setLoggedIn(boolean loggedIn) {
        if (!loggedIn) {
            setPremium(false);
        }
    }
}
