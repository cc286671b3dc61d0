/*
 * Holds the lifecycle code every screen shares. onCreate sets up the action bar and title, and
 * onPostCreate passes the theme's primary colour to applyThemeColors. onStart logs a page view
 * under getActivityType, onStop tells AdLoader only when ads are enabled, and activity results go
 * to setSelectedPosition. Navigation items in the options menu carry their index into
 * getActivityClasses in their ids, so createOptionsMenu and onOptionsItemSelected must see the
 * same array in the same order.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content layout first, so the subclass
 * can look up its views right after super.onCreate, then installs the layout's toolbar as the
 * action bar. The options menu gets the base items: the other screens of activity_000_classes
 * under their titles, About and, when asked for, Preferences, which the screens that ask for it
 * open themselves.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Checks made on behalf of the screens.
     */
    public static class ActivityHelper {

        /**
         * An ad type of "none" turns ads off for the screen.
         */
        public boolean shouldShowAds(Activity activity, String adType) {
            // A null ad type also means no ads.
            return adType != null && !"none".equals(adType);
        }
    }

    /**
     * Ads are off unless a subclass overrides this; onStop notifies AdLoader only when it returns
     * true.
     */
    protected boolean isAdsEnabled() {
        return false;
    }

    /**
     * The home screen shows no Up button.
     */
    protected boolean isHomeActivity() {
        return false;
    }

    /**
     * When true, the layout's toolbar (id toolbar) becomes the action bar.
     */
    protected boolean useToolbar() {
        return true;
    }

    /**
     * Class names of the screens that the menu lets the user reach.
     */
    public abstract String[] getActivityClasses();

    /**
     * Passed to AnalyticsHelper.logPageView on every onStart.
     */
    protected abstract String getActivityType();

    /**
     * Set as the window title at the end of onCreate.
     */
    protected abstract String getActivityTitle();

    /**
     * Calls setContentView; called by onCreate before anything else.
     */
    protected abstract void setContentLayout();

    /**
     * Gets every activity result: the result code, then the request code.
     */
    protected void setSelectedPosition(int resultCode, int requestCode) {
    }

    /**
     * Gets the background colour of the header parts and the colour of their foreground; -1
     * leaves one unchanged.
     */
    protected void applyThemeColors(int color, int themeColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that findViewById below can find the toolbar in the subclass's layout.
        setContentLayout();
        if (useToolbar()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme gives, which may
            // be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown only off the home screen and only when another activity of the task lies
            // below, because Up just calls finish in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(!isHomeActivity() && !isTaskRoot());
        }
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so views it inflates itself are coloured too.
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so value.data holds the colour itself; a
        // theme without colorPrimary gets no colours applied.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            applyThemeColors(value.data, -1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setSelectedPosition(resultCode, requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.logPageView(getActivityType());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isAdsEnabled()) {
            AdLoader.onActivityStop(this);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the base items to a menu the subclass has filled; the result is onCreateOptionsMenu's.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        String[] classes = getActivityClasses();
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        // The loop stops at the shorter of the two arrays, so a class without a title, or a title
        // without a class, is left out. A null class list adds no navigation items.
        for (int i = 0; classes != null && i < classes.length && i < titles.length; i++) {
            // The current screen is left out of its own menu; every entry of classes must be
            // non-null.
            if (!classes[i].equals(getClass().getName())) {
                // The item id is Menu.FIRST plus the array index, which onOptionsItemSelected
                // subtracts to find the class; for example, index 2 gets id 3.
                menu.add(R.id.navigation_group, Menu.FIRST + i, Menu.CATEGORY_SECONDARY, titles[i]);
            }
        }
        inflater.inflate(R.menu.base_options_menu, menu);
        if (!showPreferences) {
            // The menu resource holds the preferences item, so it is taken out after inflating
            // when it is not wanted.
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.navigation_group) {
            // getActivityClasses is called again here, so it must return the array the menu was
            // built from.
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId() - Menu.FIRST]));
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and goes back to the activity below it in the task.
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
