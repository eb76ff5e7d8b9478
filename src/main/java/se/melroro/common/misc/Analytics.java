/*
 * Records app usage events and user properties to Firebase Analytics. Each public method queues a
 * private log method on one single-thread executor, so tracking state such as the screen name,
 * open sheet, timing mark and first-time set is changed in call order on that thread, with start
 * queued first by the constructor. Every event goes through sendEvent, which puts the current
 * screen name and any key/value pairs into a JSON object, then copies them as strings into a
 * Bundle and sends it only while tracking is enabled. Which first-time events a new user has sent
 * is kept as JSON in the tracker SharedPreferences, so each is reported once across restarts.
 */
package se.melroro.common.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melroro.common.backend.ServerModels;

public class Analytics {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.Tracker");

    /**
     * Replaced by each initialize call; getInstance returns null until the first one.
     */
    private static Analytics instance;

    private final ExecutorService executor;

    /**
     * Used to open SharedPreferences and to get the FirebaseAnalytics instance.
     */
    private Context context;

    /**
     * Set by accountIdChanged; logLogin and logLoginType use it as the Firebase user id, so the
     * change must be queued before them.
     */
    private String accountId;
    /**
     * Snake-case name of the current screen or open sheet, e.g. Screen.RecipeBox gives recipe_box;
     * it is added as screen to every payload and used in click and zoom event names. While it is
     * null, the JSONObject put drops the screen key.
     */
    private String screenName;
    /**
     * Last screen recorded while no sheet was open; onSheetClosed restores screenName from it.
     */
    private Screen currentScreen = null;

    /**
     * Sheet that is open, or null; while it is set, navigateToScreen ignores screen changes.
     */
    private SheetType currentSheet;
    /**
     * Set when the sheet that is already open is shown again, so the next matching close only
     * clears this flag and keeps the sheet current.
     */
    private boolean sheetRepeated;
    /**
     * Elapsed-realtime stamp from the latest markEventTime call, whatever its key; modal dismiss
     * events report the time since it. It stays 0 until first marked, so millis_taken is then the
     * time since boot.
     */
    private long sessionStartMillis;

    /**
     * True once a login reports a new user or saved state says so; only then are first-time events
     * sent and saved.
     */
    private boolean isNewUser;

    /**
     * Keys of first-time events already sent, written by saveState and restored by loadState.
     */
    private HashSet firstTimeEvents = new HashSet();

    /**
     * Gates sendEvent and markSessionStart; it is changed only through applyEnabled on the
     * executor.
     */
    private boolean enabled;

    public static void initialize(Context context, String accountId, boolean newlyInstalled) {
        instance = new Analytics(context, accountId, newlyInstalled);
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * start is the first task on the new single-thread executor, so every call queued later sees
     * the enabled flag and saved state already applied, and events are handled one at a time in
     * call order.
     */
    public Analytics(Context context, String accountId, boolean newlyInstalled) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            start(context, accountId, newlyInstalled);
        });
    }

    /**
     * Adds event fields after sendEvent has put screen, so a builder key named screen replaces it.
     */
    interface PayloadBuilder {
        void populate(JSONObject jsonObject) throws JSONException;
    }

    public enum LoginType {
        Anonymous,
        Email,
        Google,
        Facebook,
        AccessToken,
    }

    public enum SheetType {
        Feedback,
        BugReport,
        RecipeCooked,
        ItemList,
        WearConfirmation,
    }

    /**
     * Constant names are reported through toSnakeCase, e.g. SettingsDataCollection becomes
     * settings_data_collection, so renaming a constant changes the reported screen name and its
     * first-time event key.
     */
    public enum Screen {
        Welcome,
        AccountType,
        AccountEmail,
        LoginPassword,
        Register,
        Settings,
        SettingsDataCollection,
        SettingsLinks,
        SettingsNewLink,
        SettingsSounds,
        SettingsVisit,
        SettingsWear,
        Items,
        InStore,
        ItemLists,
        FoodPlanning,
        RecipeBox,
        EditRecipe,
        SelectStore,
        NewStore,
        ManualSort,
        EditItem,
        RecipeDetails,
        PurchasePremium,
        SharedRecipeLink,
        BarcodeScanner,
        DebugDatabaseManager,
        FacebookFriendPicker,
        ItemListNewShare,
        ItemListShares,
        AddEditPlanning,
        WearAccount,
        WearMain,
        ShoppingCart,
        ProductAlternatives,
        ShoppingCheckout,
        SettingsAppearance,
        SettingsScreens,
        MoreStores,
        MoreRetailers,
        MorePickupStores,
        Ad,
        FavoriteItems,
        Financing,
    }

    /**
     * Reported as the type value of modal events through toSnakeCase, e.g. ConfirmOrIgnoreLink
     * becomes confirm_or_ignore_link.
     */
    public enum ModalType {
        VersionChanges,
        PasswordFailure,
        LoginFailed,
        UpgradeNeeded,
        SpeechResultList,
        LocationDisabled,
        ShareTo,
        List,
        Information,
        Error,
        Confirm,
        Periodic,
        UseAutomaticSort,
        UseGroupedSort,
        EditItemList,
        RecipeTimer,
        Popup,
        ConfirmOrIgnoreLink,
        NewLinkEmail,
        Logout,
        NewStore,
        NewBarcode,
        AddItemList,
        ConfirmOrIgnoreItemListShare,
        Calendar,
        ChangePostalCode,
        Help,
        DeleteAccount,
    }

    public enum ToastType {
        LocationDisabled,
        ResetPasswordEmailSent,
        BarcodeItemAdded,
        SpeechItemAdded,
        ItemDeleted,
        NoSortingData,
        NoOtherItemLists,
        SpeechNoResults,
        ImageFailure,
        SelectContactFailure,
        NoSelectedStore,
        IngredientAdded,
        ActiveRecipeChanged,
        PremiumRequired,
        LimitReached,
    }

    public enum PermissionType {
        Accounts,
        Camera,
        FacebookFriends,
        Activity,
        Notification,
        Location
    }

    public enum PremiumSource {
        AdMessage,
        MainMenu,
        PremiumRequiredMessage,
        AdConsentRequiredMessage,
        PeriodicDialog,
        LimitMessage,
    }

    public void onScreenShown(Screen screen) {
    }

    public void onResume() {
    }

    /**
     * Only stamps the shared start time; a later modalDismissed reports millis_taken from this
     * mark, unless another markEventTime call overwrites it first.
     */
    public void onModalShown(ModalType modalType) {
        markEventTime("modal_message_dismissed");
    }

    // Arguments are alternating key/value pairs
    private void setSuperProperties(String... args) {
        Bundle props = new Bundle();
        String key = null;
        // The first argument of each pair is held in key and the second sets the user property and
        // resets key, so ("login_type", "email") sets one property and an unpaired last argument
        // is dropped. This path bypasses sendEvent and does not check enabled.
        for(String arg : args) {
            if (key == null) {
                key = arg;
            } else {
                LOG.debug("SuperProperty: %s = %s", key, arg);
                FirebaseAnalytics.getInstance(context).setUserProperty(key, arg);
                key = null;
            }
        }
    }

    // Arguments are alternating key/value pairs
    private void logEvent(String name, String... args) {
        // With no pairs no builder is needed, so the payload holds only screen.
        if (args.length == 0) {
            sendEvent(name, true, null);
        } else {
            logEventWithPayload(name, new PayloadBuilder() {
                @Override
                public void populate(JSONObject jsonObject) throws JSONException {
                    String key = null;
                    // Same pairing as setSuperProperties: ("type", "error", "dismiss", "ok") gives
                    // {"type":"error","dismiss":"ok"}; a null value removes its key, and an
                    // unpaired last key is dropped.
                    for (String arg : args) {
                        if (key == null) {
                            key = arg;
                        } else {
                            jsonObject.put(key, arg);
                            key = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds click event names: with screenName items and key share it returns
     * items_share_clicked, and without the screen share_clicked.
     */
    private String eventName(String key, boolean includeScreenName) {
        StringBuilder sb = new StringBuilder();
        if (includeScreenName)
            sb.append(screenName).append('_');
        return sb.append(key).append("_clicked").toString();
    }

    private void logContactSelected(boolean success) {
        logEventWithPayload("contact_selected", new ContactResultPayload(this, success));
    }

    private void logDragDrop(String screen) {
        logEvent("dragdrop", "item", screen);
    }

    private void logFirstTimeClickedWithScreen(String key) {
        logFirstTimeEvent(eventName(key, true));
    }

    // Only sent once, and only for new users
    private void logFirstTimeEvent(String key) {
        // A key is sent only for a new user and only the first time; the key is recorded and saved
        // before the send, so a restart does not send it again.
        boolean shouldSend = isNewUser && !firstTimeEvents.contains(key);
        if (shouldSend) {
            firstTimeEvents.add(key);
            saveState();
        }
        // Called even when not sending, so the payload is built and logged as discarded; the
        // reported name gets a _first suffix, e.g. main_menu_open_first.
        sendEvent(key + "_first", shouldSend, null);
    }

    private void logClickedWithScreen(String key) {
        logEvent(eventName(key, true));
    }

    private void logClickedWithoutScreen(String key) {
        logEvent(eventName(key, false));
    }

    private void logItemAdded(ServerModels.ItemSource source) {
        logEvent("item_added", "source", toSnakeCase(source));
    }

    private void logModalDismissed(ModalType modalType, String key) {
        // millis_taken is the time since the latest markEventTime, e.g. a mark at 10000 ms and a
        // dismissal at 12500 ms give "2500".
        logEvent("modal_message_dismissed", "type", toSnakeCase(modalType), "dismiss", key, "millis_taken", Long.toString(SystemClock.elapsedRealtime() - sessionStartMillis));
    }

    private void logModalDismissedWithMessage(ModalType modalType, String message, String key) {
        logEvent("modal_message_dismissed", "type", toSnakeCase(modalType), "message", message, "dismiss", key, "millis_taken", Long.toString(SystemClock.elapsedRealtime() - sessionStartMillis));
    }

    private void logPermissionRequest(PermissionType permission, boolean accepted) {
        logEventWithPayload("permission_request", new PermissionPayload(this, permission, accepted));
    }

    private void logItemsSortOrder(ServerModels.ItemListSortOrder sortOrder) {
        logEvent("set_items_sort_order", "sort_order", toSnakeCase(sortOrder));
    }

    private void logPremiumFragment(String key) {
        logEvent("premium_fragment", "result", key);
    }

    private void logPremiumShown(PremiumSource source) {
        logEvent("premium_shown", "from", toSnakeCase(source));
    }

    private void logImageTaken(boolean isSuccess) {
        logEventWithPayload("image_taken", new ImageResultPayload(this, isSuccess));
    }

    private void logSharedLinkResult(boolean success) {
        logEventWithPayload("shared_link", new ShareResultPayload(this, success));
    }

    private void logScreenZoomed() {
        // The event name follows the current screen, e.g. recipe_details_zoomed.
        logEvent(screenName + "_zoomed");
    }

    private void logToastClicked(ToastType type) {
        logEvent("toast_clicked", "toast", toSnakeCase(type));
    }

    private void logToastShown(ToastType type) {
        logEvent("toast_message_shown", "type", toSnakeCase(type));
    }

    private void logRewardedAdShown(String adUnit) {
        logEvent("rewarded_ad_shown", "adUnit", adUnit);
    }

    private void logRewardedAdDismissed(String adUnit, String state) {
        logEvent("rewarded_ad_dismissed", "adUnit", adUnit, "dismiss", state);
    }

    private void logRewardedAdEarned(String adUnit) {
        logEvent("rewarded_ad_earned", "adUnit", adUnit);
    }

    private void logSelectionModeStart() {
        logEvent("seletion_mode_start");
    }

    private void logRecipeBoxSortOrder(String sortOrder) {
        logEvent("set_recipebox_sort_order", "sort_order", sortOrder);
    }

    // Ignored while a sheet is open
    private void navigateToScreen(Screen screen) {
        // The first screen only sets the name; later changes send navigated_to_<screen> as a
        // first-time event, e.g. Items then Settings gives navigated_to_settings_first once for a
        // new user.
        if (currentScreen != screen && currentSheet == null) {
            screenName = toSnakeCase(screen);
            if (currentScreen != null)
                logFirstTimeEvent("navigated_to_" + screenName);
            currentScreen = screen;
        }
    }

    private void navigateToSheet(SheetType screen) {
        // A new sheet replaces screenName and currentSheet; showing the same sheet again only
        // flags the repeat, so one extra close is absorbed.
        if (currentSheet != screen) {
            screenName = toSnakeCase(screen);
            logFirstTimeEvent("navigated_to_" + screenName);
            currentSheet = screen;
        } else {
            sheetRepeated = true;
        }
    }

    private void onSheetClosed(SheetType screen) {
        // Closes of a sheet other than the current one are ignored; after the repeat close is
        // absorbed, the next close restores screenName from currentScreen and clears currentSheet.
        if (currentSheet == screen) {
            if (sheetRepeated) {
                sheetRepeated = false;
            } else {
                screenName = toSnakeCase(currentScreen);
                currentSheet = null;
            }
        }
    }

    private void markSessionStart() {
        // Skipped while disabled, so the previous mark stays in place for later millis_taken
        // values.
        if (!enabled)
            return;

        try {
            sessionStartMillis = SystemClock.elapsedRealtime();
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught in tracker");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void sendEvent(String name, boolean shouldSend, PayloadBuilder builder) {

        try {

            // The payload is built even when the event is discarded, so the debug log shows what
            // would have been sent.
            JSONObject payload = new JSONObject();
            payload.put("screen", screenName);
            if (builder != null)
                builder.populate(payload);

            // The caller's flag is combined with enabled here, so disabling suppresses every event
            // in one place.
            shouldSend &= enabled;

            LOG.debug("%s: %s %s", shouldSend ? "Sending " : "Discarding ", name, payload.toString());

            if (shouldSend) {
                Bundle bundle = new Bundle();
                // Each value goes in as a string through getString, so booleans such as is_success
                // arrive as the text true or false.
                for (Iterator it = payload.keys(); it.hasNext();) {
                    String key = (String) it.next();
                    bundle.putString(key, payload.getString(key));
                }
                FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
            }

        } catch (Exception ex) {
            // JSON or Firebase failures are logged and reported to CrashReporter and do not escape
            // the executor task.
            LOG.error(ex, "Exception caught in tracker");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void logEventWithPayload(String name, PayloadBuilder builder) {
        sendEvent(name, true, builder);
    }

    private void saveState() {

        JSONObject data = new JSONObject();
        try {
            data.put("is_new_user", isNewUser);
            // First-time keys are written only for a new user with at least one key; otherwise
            // only is_new_user is stored.
            if (isNewUser && !firstTimeEvents.isEmpty()) {
                data.put("first_time_events", new JSONArray(firstTimeEvents.toArray()));
            }
            String serialized = data.toString();
            SharedPreferences prefs = context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("data", serialized);
            // apply writes to disk asynchronously, so the executor thread does not wait for the
            // write.
            edit.apply();
        } catch (JSONException ex) {
            LOG.warn(ex);
        }
    }

    private void loadState() {
        String json = context.getSharedPreferences("tracker", Context.MODE_PRIVATE).getString("data", null);
        // With no saved data, isNewUser and the set keep their values.
        if (json != null) {
            try {
                JSONObject data = new JSONObject(json);
                // optBoolean yields false when is_new_user is missing.
                isNewUser = data.optBoolean("is_new_user");
                LOG.debug("Loaded tracker data; " + (isNewUser ? "new user" : "old user"));
                if (isNewUser) {
                    JSONArray array = data.optJSONArray("first_time_events");
                    if (array != null) {
                        // Loaded keys are added to the set in memory rather than replacing it, so
                        // re-enabling merges them with keys already held.
                        for (int i = 0; i != array.length(); ++i) {
                            firstTimeEvents.add(array.getString(i));
                        }
                    }
                }
            } catch (JSONException ex) {
                // Malformed JSON is only logged; fields read before the failure keep their new
                // values.
                LOG.warn(ex);
            }
        }
    }

    private void start(Context context, String accountId, boolean newlyInstalled) {
        // Tracking counts as enabled when the user preference is missing.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics_enabled", true)) {
            applyEnabled(true);
        } else {
            LOG.debug("Analytics disabled by user");
            applyEnabled(false);
        }

        try {
            // The device_id user property takes the accountId passed to the constructor, then a
            // start event reports whether the app was newly installed.
            setSuperProperties("device_id", accountId);
            DateTime.now().toString();
            logEventWithPayload("start", new InstallPayload(this, newlyInstalled));
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void setAccountId(String accountId) {
        // The field is stored after the property is set; later login and logout calls read it from
        // there.
        setSuperProperties("account_id", accountId);
        this.accountId = accountId;
    }

    private void logLoginType(LoginType type) {
        try {
            FirebaseAnalytics.getInstance(context).setUserId(accountId);
            setSuperProperties("login_type", toSnakeCase(type));
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void logLogin(boolean isNewUser, boolean isAnonymousAccount, LoginType type) {
        try {
            // These branches only write log lines; every login sets the user id and login_type and
            // sends the login event in the same way.
            if (isNewUser && !isAnonymousAccount) {
                LOG.info("Aliasing to %s", accountId);
            } else if (!isNewUser && isAnonymousAccount) {
                LOG.info("Removing obsolete people profile");
            }

            FirebaseAnalytics.getInstance(context).setUserId(accountId);
            setSuperProperties("login_type", toSnakeCase(type));
            logEventWithPayload("login", new LoginPayload(this, type, isAnonymousAccount, isNewUser));
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught");
            CrashReporter.getInstance().recordException(ex);
        }

        // The flag is only raised here; a login by an old user leaves it as loaded, then saveState
        // persists the raised value.
        if (isNewUser) {
            LOG.debug("User is new");
            this.isNewUser = true;
            saveState();
        } else {
            LOG.debug("User is old");
        }
    }

    private void setPremiumProperty(boolean enabled) {
        try {
            setSuperProperties("has_premium", Boolean.toString(enabled));
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void logLogout() {
        try {
            // The logout event is sent before the user id is cleared, so it is still tied to the
            // account.
            logEvent("logout");
            FirebaseAnalytics.getInstance(context).setUserId(null);
        } catch (Exception ex) {
            LOG.error(ex, "Exception caught");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    private void logMainMenuOpen() {
        logFirstTimeEvent("main_menu_open");
    }

    private void logSelectionModeEnded(String method) {
        logEvent("seletion_mode_end", "action", method);
    }

    private void logCheckoutCompletedPublic(String retailerId, String postalCode, String region, Integer storeId, int cartSize) {
        // A null storeId becomes a null value that the JSON put drops, so store_id is left out; a
        // cartSize of 3 is sent as "3".
        logEvent("checkout_completed", "retailer_id", retailerId, "postal_code", postalCode, "country_code", region, "store_id", storeId == null ? null : storeId.toString(), "cart_size", Integer.toString(cartSize));
    }

    public void modalDismissed(final ModalType type, final String key) {
        // Public methods like this one queue their work and return at once; the logging and its
        // exception handling happen on the executor thread.
        executor.execute(() -> logModalDismissed(type, key));
    }

    public void toastClicked(final ToastType type) {
        executor.execute(() -> logToastClicked(type));
    }

    public void toastShown(final ToastType type) {
        executor.execute(() -> logToastShown(type));
    }

    public void screenZoomed() {
        executor.execute(() -> logScreenZoomed());
    }

    public void rewardedAdShown(final String adUnit) {
        executor.execute(() -> logRewardedAdShown(adUnit));
    }

    public void rewardedAdDismissed(final String adUnit, final String state) {
        executor.execute(() -> logRewardedAdDismissed(adUnit, state));
    }

    public void rewardedAdEarned(final String adUnit) {
        executor.execute(() -> logRewardedAdEarned(adUnit));
    }

    public void onRewardedAdEvent(String onEmpty, String action) {
    }

    public void onRewardedAdShown(String adUnit) {
    }

    public void onSheetShown(SheetType type) {
    }

    public void sheetDismissed(final SheetType sheetType) {
        executor.execute(() -> onSheetClosed(sheetType));
    }

    public void accountIdChanged(final String accountId) {
        executor.execute(() -> setAccountId(accountId));
    }

    /**
     * Queued on the executor; start applies it directly there. Enabling reloads saved state,
     * and disabling keeps it.
     */
    public void setEnabled(boolean enabled) {
        executor.execute(() -> applyEnabled(enabled));
    }

    private void applyEnabled(boolean enabled) {
        LOG.info("Enabled: %s", Boolean.toString(enabled));
        this.enabled = enabled;
        if (enabled)
            loadState();
    }

    public void dragDrop(final String key) {
        executor.execute(() -> logDragDrop(key));
    }

    public void setLoginType(final Analytics.LoginType loginType) {
        executor.execute(() -> logLoginType(loginType));
    }

    public void setItemsSortOrder(final ServerModels.ItemListSortOrder sortOrder) {
        executor.execute(() -> logItemsSortOrder(sortOrder));
    }

    public void itemAdded(final ServerModels.ItemSource source) {
        executor.execute(() -> logItemAdded(source));
    }

    public void setPremium(final boolean enabled) {
        executor.execute(() -> setPremiumProperty(enabled));
    }

    public void permissionRequested(PermissionType permission) {
        markEventTime("permission_request");
    }

    public void permissionResult(final PermissionType permission, final boolean isAccepted) {
        executor.execute(() -> logPermissionRequest(permission, isAccepted));
    }

    public void navigateTo(final Screen screen, final Context context) {
        executor.execute(() -> navigateToScreen(screen));
    }

    public void navigateToSheetPublic(final SheetType screen) {
        executor.execute(() -> navigateToSheet(screen));
    }

    public void setRecipeBoxSortOrder(final String sortOrder) {
        executor.execute(() -> logRecipeBoxSortOrder(sortOrder));
    }

    public void selectionModeStarted() {
        executor.execute(this::logSelectionModeStart);
    }

    public void selectionModeEnded(final String method) {
        executor.execute(() -> logSelectionModeEnded(method));
    }

    public void imageTaken(final boolean isSuccess) {
        executor.execute(() -> logImageTaken(isSuccess));
    }

    public void premiumFragment(final String key) {
        executor.execute(() -> logPremiumFragment(key));
    }

    public void premiumShown(final PremiumSource source) {
        executor.execute(() -> logPremiumShown(source));
    }

    public void checkoutCompleted(final String retailerId, final String postalCode, final String region, final Integer storeId, final int cartSize) {
        executor.execute(() -> logCheckoutCompletedPublic(retailerId, postalCode, region, storeId, cartSize));
    }

    public void sharedLink(final boolean success) {
        executor.execute(() -> logSharedLinkResult(success));
    }

    public void mainMenuOpened() {
        executor.execute(this::logMainMenuOpen);
    }

    public void contactSelected(final boolean success) {
        executor.execute(() -> logContactSelected(success));
    }

    public void logoutPublic() {
        executor.execute(this::logLogout);
    }

    public void logLoginPublic(final LoginType loginType, final boolean newlyCreated, final boolean anonymousLogin) {
        executor.execute(() -> logLogin(newlyCreated, anonymousLogin, loginType));
    }

    public void modalDismissedWithMessage(final ModalType type, final String message, final String key) {
        executor.execute(() -> logModalDismissedWithMessage(type, message, key));
    }

    public void recordSharedLink() {
        markEventTime("shared_link");
    }

    public void recordLogin() {
        markEventTime("login");
    }

    // The key is not used; only one start time is tracked
    public void markEventTime(String key) {
        executor.execute(this::markSessionStart);
    }

    public void firstTimeClicked(final String key) {
        executor.execute(() -> logFirstTimeClickedWithScreen(key));
    }

    public void clicked(final String key) {
        executor.execute(() -> logClickedWithScreen(key));
    }

    public void clickedWithoutScreen(final String key) {
        executor.execute(() -> logClickedWithoutScreen(key));
    }

    public void onModalDismissed(ModalType type, String feedback) {
        markEventTime("modal_message_dismissed");
    }

    public void premiumFragmentShown() {
        markEventTime("premium_fragment");
    }


    // Converts an enum constant name such as "ItemList" to "item_list"
    public static String toSnakeCase(Enum type) {
        // Lowercases the first letter, then for each later capital inserts an underscore before
        // it, lowercases it and steps the index past it. For AccessToken, index 6 holds T, the
        // insert gives access_Token, and lowercasing the shifted letter gives access_token.
        StringBuilder output = new StringBuilder(type.name());
        output.setCharAt(0, Character.toLowerCase(output.charAt(0)));
        for (int index = 1; index < output.length(); ++index)
            if (Character.isUpperCase(output.charAt(index)))
                output
                        .insert(index, '_')
                        .setCharAt(++index, Character.toLowerCase(output.charAt(index)));
        return output.toString();
    }

}
