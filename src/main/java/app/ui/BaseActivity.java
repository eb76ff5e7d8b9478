/*
 * Shared base for the app's screens: it builds the content view with a toolbar or a navigation
 * drawer, routes drawer choices to other activities, and ties the activity lifecycle to the
 * app-wide Synchronizer, ads and preferences. onResume installs a sync listener and, when a drawer
 * exists, a status listener and a freshly rebuilt nav menu; onPause removes them again, so sync
 * callbacks only reach a resumed activity. Callbacks from the Synchronizer are posted through the
 * Handler created in onCreate, so getHandler returns null before onCreate. The closeNavDrawer flag
 * is set when a drawer choice launches another screen, survives recreation through
 * onSaveInstanceState and is consumed in onResume. A text-size preference change recreates the
 * activity so attachBaseContext can apply the new font scale.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.login.LoginFailedDialogFragment;

import premium.billing.BillingHelper;

import se.melroro.MelroroActivity;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.AdController;
import se.melroro.ads.AdsManager;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.billing.PremiumActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.recipebox.RecipeBoxActivity;
import se.melroro.recipeplanning.RecipePlanningActivity;
import se.melroro.recipeview.RecipeViewActivity;
import se.melroro.settings.SettingsActivity;

public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final Logging.Logger LOG = new Logging.Logger("Grocerly.ActivityBase");

    /**
     * Created in onCreate, which runs on the main thread, so posted runnables run on the UI
     * thread.
     */
    private Handler handler;
    /**
     * Registered with the backend in onResume only when a drawer was set up, and removed in
     * onPause under the same condition.
     */
    private Synchronizer.StatusListener connectionListener;
    /**
     * Id of the drawer entry that stands for this screen, set by setupNavigationDrawer; the value
     * R.id.drawer_group_secondary tells updateNavMenu to check the recent recipe selectedRecipeId
     * instead of a primary item.
     */
    private int selectedMenuId;
    private int selectedRecipeId;
    /**
     * Set when a drawer choice opens another screen, so onResume can close the drawer still open
     * behind it on return; saved under "mCloseNavDrawer".
     */
    private boolean closeNavDrawer;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private TextView statusText;
    private ExtendedFloatingActionButton fab;
    private DrawerLayout drawerLayout;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Non-null only when constructed with withAd true; onStart shows its ad and onResume clears
     * ads.
     */
    private AdController adController;
    // Entries are not supported: the lifecycle callbacks throw if any is present.
    private List<Object> startupTasks = new ArrayList<>();
    /**
     * All of these are asked on the toolbar home button after the content fragment, even when an
     * earlier one already handled it.
     */
    private List<BackHandler> backHandlers = new ArrayList<>();
    // Entries are not supported: onActivityResult throws if any is present.
    private List<Object> activityResultHandlers = new ArrayList<>();
    /**
     * Filled by addDrawerListener and notified from the drawer toggle when the drawer finishes
     * opening and when it starts settling.
     */
    private List<DrawerStateListener> drawerStateListeners = new ArrayList<>();

    /**
     * Controls whether recent-recipe drawer entries need a watched rewarded ad for users without
     * premium.
     */
    private final RewardedAdHelper adLoader = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000000");

    public BaseActivity() {
        this(false, null);
    }

    /**
     * With withAd false adController stays null, so the ad calls in onStart and onResume are
     * skipped; adId is only used when withAd is true.
     */
    public BaseActivity(boolean withAd, String adId) {
        if (withAd) {
            adController = new AdController(this, adId);
        }
    }

    /**
     * Applies the configured font scale to the base context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource lookup of this activity already sees the scaled
        // font; a later change only takes effect through recreate in onPreferenceChanged.
        super.attachBaseContext(applyTextSize(base));
    }

    /**
     * Copies the base configuration instead of editing it, overrides only fontScale and builds a
     * new context from the copy; a stored scale of 1.3 makes 10sp text render at 13sp.
     */
    private Context applyTextSize(Context base) {
        float size = FontScaleManager.getInstance().getFontScale();
        Configuration newWunContext = new Configuration(base.getResources().getConfiguration());
        newWunContext.fontScale = size;
        base = base.createConfigurationContext(newWunContext);
        return base;
    }

    /**
     * Built fresh on every onResume; showError and onUpgradeNeeded post to the main handler so
     * their dialogs run on the UI thread whatever thread calls them, while onError hands the
     * handler to LoginFailedDialogFragment.
     */
    private Synchronizer.SyncListener createSyncListener() {
        return new Synchronizer.SyncListener() {
            @Override
            public void showError(final String title, final Exception e, final String type) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.showErrorMessage(BaseActivity.this, title, e, type);
                    }
                });
            }

            @Override
            public void onError(Synchronizer.SyncListener.SyncError error) {
                LoginFailedDialogFragment.show(BaseActivity.this, getHandler(), error);
            }

            @Override
            public void onUpgradeNeeded() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The message is reported to Analytics before the dialog is shown, and
                        // each button then reports its own outcome, "ok" or "not_now".
                        final String message = getString(R.string.dialog_upgrade_needed);
                        Analytics.getInstance().onModalDismissed(Analytics.ModalType.UpgradeNeeded, message);

                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        builder.setTitle("grocerly.example");
                        builder.setMessage(message);
                        builder.setPositiveButton(getString(R.string.dialog_upgrade_needed_action), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.UpgradeNeeded, message, "ok");

                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Opens this app's own store listing through a market: URI built
                                // from the package name.
                                intent.setData(Uri.parse("market://details?id="+getPackageName()));
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.dialog_upgrade_needed_action_decline), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.UpgradeNeeded, message, "not_now");
                            }
                        });
                        // Not cancelable, so the dialog can only be left through one of the two
                        // buttons, both of which report the choice.
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
        };
    }

    /**
     * Needs R.id.fab in the current layout; setFabEnabled, setFabText and setFabExtended use fab
     * and so need this called first.
     */
    protected void setupFab(int icon, View.OnClickListener onClick) {
        fab = findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setIcon(ContextCompat.getDrawable(getApplicationContext(), icon));
        fab.setOnClickListener(onClick);
    }

    public void setupLayout() {
        setContentViewWithToolbar(R.layout.base);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        // Choosing the entry of the current screen only closes the drawer instead of relaunching
        // it.
        if (selectedMenuId == id) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        Analytics.Screen screen = null;
        Intent intent = null;

        if (menuItem.getGroupId() == R.id.drawer_group_primary) {
            switch (id) {
                case R.id.menu_item_shopping_list:
                    screen = Analytics.Screen.Items;
                    intent = new Intent(this, MelroroActivity.class);
                    break;
                case R.id.menu_item_food_planning:
                    screen = Analytics.Screen.FoodPlanning;
                    intent = new Intent(this, RecipePlanningActivity.class);
                    break;
                case R.id.menu_item_recipe_box:
                    screen = Analytics.Screen.RecipeBox;
                    intent = new Intent(this, RecipeBoxActivity.class);
                    break;
                case R.id.menu_item_settings:
                    screen = Analytics.Screen.Settings;
                    intent = new Intent(this, SettingsActivity.class);
                    break;
                case R.id.menu_item_premium:
                    screen = Analytics.Screen.PurchasePremium;
                    intent = new Intent(this, PremiumActivity.class);
                    Analytics.getInstance().premiumShown(Analytics.PremiumSource.MainMenu);
                    break;
                // Help opens in place and sets neither screen nor intent, so the drawer is closed
                // here rather than through closeNavDrawer.
                case R.id.menu_item_help:
                    Analytics.getInstance().clicked("main_menu_help");
                    drawerLayout.closeDrawer(GravityCompat.START);
                    ActivityHelper.showHelpMenu(this);
                    break;
                // Login opens as a fragment, so no intent is started and closeNavDrawer is set
                // directly.
                case R.id.menu_item_account:
                    screen = Analytics.Screen.AccountType;
                    ActivityHelper.openLoginFragment(this);
                    closeNavDrawer = true;
                    break;
            }
        } else if (menuItem.getGroupId() == R.id.drawer_group_secondary) {
            // Premium users, or cases where adLoader needs no reward, open the recipe at once;
            // otherwise an ad is preloaded and the premium-required dialog's positive action plays
            // it and opens the recipe only if access is granted.
            final boolean hasPremium = getPremiumState().isPremium();
            if (hasPremium || !adLoader.isRewardNeeded()) {
                screen = Analytics.Screen.RecipeDetails;
                intent = RecipeViewActivity.createViewIntent(this, menuItem.getItemId());
            } else {
                adLoader.loadAd(this);
                final DialogConfig dialog = new DialogConfig();
                dialog.positiveAction = () -> checkPremiumThenOpenRecipe(menuItem);
                ActivityHelper.showPremiumRequired(this, this, getSupportFragmentManager(), dialog);
            }
        }

        if (screen != null) {
            Analytics.getInstance().onScreenShown(screen);
        }

        if (intent != null) {
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);
            closeNavDrawer = true;
        }

        return true;
    }

    /**
     * The callback's result is cast to Boolean and passed on; openRecipe does nothing when access
     * is false.
     */
    private void checkPremiumThenOpenRecipe(MenuItem menuItem) {
        adLoader.showWithCallback(this, hasAccess -> {
            openRecipe(menuItem, (Boolean) hasAccess);
        });
    }

    /**
     * Same steps as the direct secondary-group path in onNavigationItemSelected, but run after the
     * rewarded ad.
     */
    private void openRecipe(MenuItem menuItem, Boolean hasAccess) {
        if (hasAccess) {
            closeNavDrawer = true;

            Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeDetails);
            final Intent intent = RecipeViewActivity.createViewIntent(BaseActivity.this, menuItem.getItemId());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * The given layout must itself contain R.id.toolbar; unlike inflateContent it does not use the
     * base layout.
     */
    public void setContentViewWithToolbar(int contentView) {
        setContentView(contentView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * With attachToRoot true, inflate returns content_frame itself, so its first child is the root
     * of the inflated layout that gets returned; this relies on content_frame having no earlier
     * child.
     */
    public View inflateContent(int contentView) {
        setContentView(R.layout.base);

        final ViewGroup contentContainer = (FrameLayout) LayoutInflater.from(this).inflate(contentView, (ViewGroup) findViewById(R.id.content_frame), true);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return contentContainer.getChildAt(0);
    }

    /**
     * Uses base_nav and maps the calling activity class to the entry to highlight; other classes
     * leave selectedMenuId unchanged. Must run before onResume for the drawer, status listener and
     * menu updates there, which all test navigationView for null.
     */
    public void setupNavigationDrawer(Class activityClass) {
        setContentView(R.layout.base_nav);

        if (activityClass == MelroroActivity.class) {
            selectedMenuId = R.id.menu_item_shopping_list;
        } else if (activityClass == RecipePlanningActivity.class) {
            selectedMenuId = R.id.menu_item_food_planning;
        } else if (activityClass == RecipeBoxActivity.class) {
            selectedMenuId = R.id.menu_item_recipe_box;
        } else if (activityClass == PremiumActivity.class) {
            selectedMenuId = R.id.menu_item_premium;
        } else if (activityClass == RecipeViewActivity.class) {
            selectedMenuId = R.id.drawer_group_secondary;
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Inflated without a parent and added by code; it holds the connection status text that
        // updateConnectionStatus writes.
        @SuppressLint("InflateParams") final View headerLayout = LayoutInflater.from(this).inflate(R.layout.header, null);
        navigationView.addHeaderView(headerLayout);

        statusText = headerLayout.findViewById(R.id.connection_button);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer icon to the drawer and lets this class hook drawer events.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawerText, R.string.closeDrawerText) {

            @Override
            public void onDrawerOpened(View drawerView) {
                Analytics.getInstance().mainMenuOpened();

                // Listeners are told before the toggle's own handling runs.
                for (DrawerStateListener drawerStateListener : drawerStateListeners) {
                    drawerStateListener.onDrawerOpened();
                }
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // State 2 (settling): notify the listeners and hide the keyboard.
                if (newState == 2) {
                    for (DrawerStateListener drawerStateListener : drawerStateListeners) {
                        drawerStateListener.onDrawerClosed();
                    }

                    ActivityHelper.hideKeyboard(BaseActivity.this);
                }

                super.onDrawerStateChanged(newState);
            }
        };
        // syncState makes the toolbar icon match whether the drawer is currently open.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Object activityResultHandler : activityResultHandlers) {
            java.util.Objects.requireNonNull(activityResultHandler);
            throw null;
        }

        // Only request code 11 is forwarded, and only when the app has a result delegate; every
        // result still reaches super.
        if (getApp().getResultDelegate() != null && requestCode == 11) {
            getApp().getResultDelegate().onActivityResult(resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // A content fragment implementing BackPressHandler can consume the system back press by
        // returning true; the toolbar home button uses BackHandler instead.
        final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (content instanceof BackPressHandler) {
            if (((BackPressHandler) content).onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme is applied before super.onCreate so views restored during creation already use it.
        ThemeManager.getInstance().applyTo(this);
        super.onCreate(savedInstanceState);

        handler = new Handler();

        connectionListener = new Synchronizer.StatusListener() {
            @Override
            public void onStateChanged(final Synchronizer.SyncState state) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectionStatus(state);
                    }
                });
            }

            // Progress counts are ignored; only state changes update the UI.
            @Override
            public void onProgress(int numPendingOperations) {
            }
        };

        // Restores the flag saved in onSaveInstanceState so a pending drawer close survives
        // recreation.
        if (savedInstanceState != null) {
            closeNavDrawer = savedInstanceState.getBoolean("mCloseNavDrawer");
        }

        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }

        // Kept in a field because SharedPreferences holds its listeners only weakly, so an inline
        // lambda could be collected, and because onDestroy needs the same instance to unregister.
        preferenceListener = this::onPreferenceChanged;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onDestroy() {
        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Hides the keyboard, then offers the press to the content fragment if it is a
            // BackHandler and to every registered BackHandler; the activity finishes only when
            // none returned true.
            case android.R.id.home:
                Analytics.getInstance().clicked("home");

                boolean handled = false;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = this.getCurrentFocus();
                if (currentFocus != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof BackHandler) {
                    // Non-short-circuit OR, so every handler runs even after one returns true.
                    handled |= ((BackHandler) fragment).handleBack();
                }

                for (int i = 0 ; i < backHandlers.size() ; i++) {
                    handled |= backHandlers.get(i).handleBack();
                }

                if (!handled) {
                    finish();
                }

                // Return true regardless of whether it was handled
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }

        // Ads are paused before the backend listeners are removed.
        AdsManager.getInstance().pause();

        // Matches onResume, where the status listener is only set when a drawer exists.
        if (navigationView != null) {
            getBackend().setStatusListener(null);
        }

        // Cleared so sync callbacks do not reach a paused activity; onResume installs a fresh
        // listener.
        getBackend().setSynchronizerListener(null);

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getBackend().setSynchronizerListener(createSyncListener());

        // The flag is only cleared once the drawer is actually closed here, so it stays pending if
        // the drawer was already shut.
        if (closeNavDrawer && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            closeNavDrawer = false;
        }

        if (navigationView != null) {
            // Rebuilt on each resume so premium state, account visibility and recent recipes
            // reflect changes made on other screens.
            updateNavMenu();

            getBackend().setStatusListener(connectionListener);
        }

        if (adController != null) {
            adController.clearAds();
        }

        AdsManager.getInstance().resume();

        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mCloseNavDrawer", closeNavDrawer);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adController != null) {
            adController.showAd();
        }

        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }
    }

    @Override
    protected void onStop() {
        for (Object startup : startupTasks) {
            java.util.Objects.requireNonNull(startup);
            throw null;
        }

        super.onStop();
    }

    /**
     * Only the "textsize" key matters; recreate re-runs attachBaseContext, which reads the new
     * font scale.
     */
    private void onPreferenceChanged(SharedPreferences prefs, String key) {
        if ("textsize".equals(key)) {
            LOG.log("Textsize changed, re-creating");

            recreate();
        }
    }

    public void addDrawerListener(DrawerStateListener drawerStateListener) {
        drawerStateListeners.add(drawerStateListener);
    }

    public AppBarLayout getAppBar() {
        return findViewById(R.id.appbar);
    }

    /**
     * Premium state comes from the app's component, the same source updateNavMenu reads.
     */
    public BillingHelper getPremiumState() {
        return getApp().getAppComponent();
    }

    /**
     * Requires setupFab to have run, since fab is only assigned there.
     */
    public void setFabEnabled(boolean fabEnabled) {
        fab.setEnabled(fabEnabled);
    }

    protected void setFabText(String text) {
        fab.setText(text);
    }

    /**
     * Toggle whether to shrink (show only the icon) or expand (show an icon + text) the FAB.
     */
    public void setFabExtended(boolean fabExtended) {
        if (fabExtended) {
            fab.extend();
        } else {
            fab.shrink();
        }
    }

    /**
     * findViewById returns null when the current layout has no content_container.
     */
    public ViewGroup getContentContainer() {
        return (findViewById(R.id.content_container));
    }

    public ShoppingDatabase getDatabase() {
        return ((MelroroApp) getApplication()).getDatabase();
    }

    public Handler getHandler() {
        return handler;
    }

    public MelroroApp getApp() {
        return (MelroroApp) super.getApplication();
    }

    public Server getServer() {
        return ((MelroroApp) getApplication()).getServer();
    }

    /**
     * Requires setupNavigationDrawer, as updateNavMenu uses navigationView and statusText.
     */
    public void setSelectedRecipe(int recipeId) {
        this.selectedRecipeId = recipeId;

        updateNavMenu();
    }

    /**
     * Refreshes connection text, hides the premium entry for premium users, shows the account
     * entry only for anonymous users, rebuilds the recent-recipe submenu and sets the checked
     * item.
     */
    public void updateNavMenu() {
        LOG.log("Updating nav menu");

        updateConnectionStatus(getBackend().getSyncState());

        final Menu menu = navigationView.getMenu();

        final boolean isPremium = ((MelroroApp) getApplication()).getAppComponent().isPremium();

        final MenuItem premiumMenuItem = menu.findItem(R.id.menu_item_premium);
        premiumMenuItem.setVisible(!isPremium);
        if (!isPremium) {
            // DST keeps the icon's own pixels, so the menu tint does not recolor the premium icon.
            premiumMenuItem.setIconTintMode(PorterDuff.Mode.DST);
        }

        final MenuItem loginItem = menu.findItem(R.id.menu_item_account);
        loginItem.setVisible(AccountHelper.hasAnonymousUid(this));

        // Load menu with recipes
        final SubMenu menuItem = menu.findItem(R.id.drawer_group_recipes).getSubMenu();
        // Cleared first so repeated calls do not add the same recipes again.
        menuItem.clear();
        Cursor recentlyViewedRecipes = getDatabase().getRecentlyViewedRecipes();
        try {
            // Add at most 5 recently viewed recipes.
            recentlyViewedRecipes.moveToFirst();
            // An empty cursor adds nothing; each entry joins the secondary group with the recipe
            // id as item id and order i + 1, which onNavigationItemSelected relies on to open the
            // recipe.
            for (int i = 0; !recentlyViewedRecipes.isAfterLast() && i < 5; i++) {
                final String title = recentlyViewedRecipes.getString(recentlyViewedRecipes.getColumnIndexOrThrow("title"));
                int recipeId = recentlyViewedRecipes.getInt(recentlyViewedRecipes.getColumnIndexOrThrow("recipeid"));
                menuItem.add(R.id.drawer_group_secondary, recipeId, i + 1, title);
                recentlyViewedRecipes.moveToNext();
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            recentlyViewedRecipes.close();
        }

        // Update check state
        menu.setGroupCheckable(R.id.drawer_group_primary, false, true);

        // On the recipe screen the checked entry is the recent recipe with selectedRecipeId, and
        // only if it is among the entries shown.
        if (selectedMenuId == R.id.drawer_group_secondary) {
            MenuItem recentRecipe = menuItem.findItem(selectedRecipeId);
            if (recentRecipe != null) {
                recentRecipe.setCheckable(true);
                recentRecipe.setChecked(true);
            }
        } else {
            MenuItem primaryItem = menu.findItem(selectedMenuId);
            if (primaryItem != null) {
                primaryItem.setCheckable(true);
                primaryItem.setChecked(true);
            }
        }
    }

    /**
     * Connected and Sleeping both show as connected; any state not listed shows the error text.
     * Needs statusText from the drawer header.
     */
    private void updateConnectionStatus(Synchronizer.SyncState state) {
        switch (state) {
            case NotStarted:
                statusText.setText(R.string.offline_status);
                break;
            case Synchronizing:
                statusText.setText(R.string.connecting_status);
                break;
            case Connected:
            case Sleeping:
                statusText.setText(R.string.connected_status);
                break;
            default:
                statusText.setText(R.string.error_status);
                break;
        }
        statusText.setVisibility(View.VISIBLE);
    }

    public Synchronizer getBackend() {
        return ((MelroroApp) getApplication()).getSynchronizer();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Asked by the toolbar home button; returning true stops the activity from finishing.
     */
    public static interface BackHandler {
        public boolean handleBack();
    }

    /**
     * onDrawerClosed fires when the drawer starts settling, which can happen while opening as well
     * as closing.
     */
    public static interface DrawerStateListener {
        void onDrawerOpened();
        void onDrawerClosed();
    }
}
