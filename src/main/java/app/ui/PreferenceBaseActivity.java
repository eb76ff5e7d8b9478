/*
 * Base for the app's settings screens. It applies the stored font scale and theme, inserts a
 * toolbar above the preference list and shows a banner ad. It also watches shared preferences for
 * the "textsize" key and recreates itself, so attachBaseContext runs again with the new scale.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.binding.ToolbarBinding;
import se.melroro.ads.AdController;
import se.melroro.common.misc.Logging;

public abstract class PreferenceBaseActivity extends AppCompatPreferenceActivity {

    // properties
    private AdController adBanner;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(applyFontScale(base));
    }

    private Context applyFontScale(Context context) {
        float fontScale = FontScaleManager.getInstance().getFontScale();
        // Works on a copy of the configuration, so the base context's resources are left
        // unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = fontScale;
        return context.createConfigurationContext(configuration);
    }

    private void onTextSizeChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("textsize")) {
            Logging.info("Grocer.PreferenceActivity", "Textsize changed, re-creating");

            // refresh activity so that font size changes take effect
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set custom theme
        ThemeManager.getInstance().applyTo(this);

        super.onCreate(savedInstanceState);

        // insert the toolbar above the preference list's container
        ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        ToolbarBinding appBarBinding = ToolbarBinding.inflate(LayoutInflater.from(this), root, false);
        // Index 0 places the toolbar above the list; inflate was given attach false so the toolbar
        // is added only here.
        root.addView(appBarBinding.getRoot(), 0);

        setSupportActionBar(appBarBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // change in text size requires reloading activity
        preferenceListener = this::onTextSizeChanged;
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);

        // banner
        adBanner = new AdController(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    protected void onDestroy() {
        // clean up preference listener
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adBanner.clearAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        adBanner.showAd();
    }

}
