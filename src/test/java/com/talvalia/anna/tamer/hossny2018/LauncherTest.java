package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static final String PLAY_SUBLINK = "details?id=com.talvalia.anna.tamer.hossny2018";

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int entry(MainActivity launcher, int titleRes) {
        String title = launcher.getString(titleRes);
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no launcher entry " + title);
    }

    static Intent open(MainActivity launcher, int titleRes) {
        int position = entry(launcher, titleRes);
        shadowOf(launcher.getListView()).performItemClick(position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void storeLinkOpensTheMarketLinkOfTheSublink() {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        packageManager.addIntentFilterForActivity(store, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Intent intent = open(launch(), R.string.Market96904_title);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://" + PLAY_SUBLINK), intent.getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebWhereNoStoreAppAnswers() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "Browser");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, filter);

        Intent intent = open(launch(), R.string.Market96904_title);

        assertEquals(Uri.parse("http://play.google.com/store/apps/" + PLAY_SUBLINK), intent.getData());
    }
}
