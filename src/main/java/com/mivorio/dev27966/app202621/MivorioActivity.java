package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen's layout, a toolbar as action bar, up navigation to a
 * parent screen, and hooks for the toolbar's colors and a delayed ad load. Analytics only name the
 * screen; nothing is sent anywhere.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether a screen has a parent screen to go up to. */
    public static class ParentChecker {
        /** True when one of the screen's parent classes exists; style names the parent's theme family. */
        public boolean check(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity))
                return false;
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className)))
                        return true;
                } catch (ClassNotFoundException ignored) {
                }
            }
            return false;
        }
    }

    private final Handler handler = new Handler();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen always offers up navigation. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colors the status bar itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The toolbar's colors: -1 where there is none. */
    protected void onToolbarSwatchReady(int darkMutedColor, int titleTextColor) {
    }

    /** Runs once the screen is up, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a swatch from: its theme colors stand for it.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimaryDark), -1);
        handler.post(new Runnable() {
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the screen's menu; with hideAll the menu shows nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAll) {
        if (hideAll)
            menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String className : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(className)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
