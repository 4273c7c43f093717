/*
 * Serves as the base of the app's screens. onCreate has the subclass lay out its screen, then
 * installs the layout's toolbar as the action bar if the subclass enables one, showing the up
 * arrow only when isParentReachable is true. onPostCreate, which the platform runs after onCreate,
 * passes fixed -1 values to onToolbarSwatchReady and posts onDelayedAdLoad to the window's decor
 * view. Pressing up finishes the screen instead of starting a parent. ParentChecker resolves the
 * parent class names that a subclass lists to find out whether any of them is installed.
 */
package com.fenmetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it lays out the screen through its setContentView() hook, sets up the
 * toolbar from the layout, offers up navigation when a parent screen is reachable, and hands the
 * screen its toolbar colours once the screen has made its controls.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens can be reached, for up navigation.
     */
    static class ParentChecker {
        /**
         * Whether one of the screen's parent screens is in the app, in the given navigation style
         * ("material": up leads to a parent screen).
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // The activity must be an AndromoActivity, since it is cast to one to get the names;
            // navigationStyle is not consulted.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // An explicit intent for a class in this package resolves to non-null only when
                // the manifest declares that activity, so the first match ends the search.
                if (new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            // An empty array, or names that none resolve, give false.
            return false;
        }
    }

    /** Lays out the screen. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours are known: swatch is a colour taken from the screen's art, or -1 for
     * none, and toolbarColor the toolbar's own, or -1 to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before findViewById, or the toolbar lookup finds
        // nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view, or a disabled toolbar, skips the action bar set-up
        // entirely.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs once the screen's onCreate has made its controls: the screen takes the toolbar's
     * colours (the app has no art to take a swatch from) and, once laid out, loads its ads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both means no swatch and the toolbar theme's own colour.
        onToolbarSwatchReady(-1, -1);
        // Posting defers onDelayedAdLoad until the main thread handles the posted message, after
        // onPostCreate and the rest of start-up have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screen has filled its options menu; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // inflater and addBaseItems are not used; the result is the platform's default for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Loads the screen's ads once it is laid out; the base has none. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, returning to whatever is below it in the back stack,
        // instead of launching a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
