package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * Lets a PreferenceActivity use an AppCompat toolbar by routing content views, menus and lifecycle
 * events through one AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    public void setContentView(int resId) {
        getDelegate().K(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().L(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().M(view, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, which may already set content through
        // the overrides above.
        getDelegate().v();
        getDelegate().A(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate is notified after the framework callback here and in the later lifecycle
        // overrides.
        getDelegate().C(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().D();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().R(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().G();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().z(newConfig); // Pass through lifecycle calls
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().B(); // Pass through lifecycle calls
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().u();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().P(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().s();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().w();
    }

    /**
     * Created on first use and then reused, so every override talks to the same delegate for the
     * activity's lifetime.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.j(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().e(view, params);
    }
}
