package com.talvalia.anna.tamer.hossny2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: lays out the screen through the setContentView() hook, shows the toolbar with the screen's
 * title and colours, and takes Up to the screen's parent.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent, named in its parent class names, is a screen of this app. */
    public static class ParentReachability {
        /**
         * @param style the navigation style of the screen asking; the parent is found the same way in each.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentIntent(activity) != null;
        }
    }

    private static Intent getParentIntent(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents.length == 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(activity, parents[0]);
        return (activity.getPackageManager().resolveActivity(intent, 0) != null ? intent : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (getActionBar() != null) {
            if (isToolbarEnabled()) {
                getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                getActionBar().hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /** Lays out the screen: called by onCreate before anything else looks up its views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the toolbar's colour is known.
     *
     * @param toolbarColor the toolbar's colour, -1 for none
     * @param toolbarSwatch the colour to draw on the toolbar's colour, -1 to take it from the toolbar's theme
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch) {
    }

    /** Whether the base colours the window (its status bar) with the toolbar's colour itself. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen shows one item of another screen, so that Up goes back to it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screen's parents, the first the one Up goes to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Finishes the screen's options menu.
     *
     * @param showWhenEmpty whether to show the menu when it has no visible item
     * @return whether to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showWhenEmpty) {
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent(this);
            if (!isDetailActivity() && parent != null && isParentReachable()) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The object the screen keeps across a configuration change; null for none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Adds a downloadable track's cache entries to its menu: download it, cancel its download, or delete the
     * downloaded file. The screens handle them as menu groups 12, 13 and 19.
     */
    protected static void addCacheMenuItems(ContextMenu menu, int listIndex, AudioItem item, AudioCacheService cacheService) {
        if (cacheService != null && item.isDownloadable()) {
            CacheItem cached = cacheService.getItem(item.uri);
            if (cached.downloaded) {
                menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
            } else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.state != CacheItem.CacheState.QUEUED) {
                menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
