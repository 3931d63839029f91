/*
 * Tests the launcher list of MainActivity and the store entry at its end, and offers static
 * helpers that other tests reuse to start the launcher and open a screen from it. launch builds
 * and sets up the activity, entry finds a row by its string resource, and open clicks that row and
 * returns the intent the click started. installViewer must run before launch, since it changes
 * what the package manager answers for the whole test.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Matches the row by its displayed text, so the title resource must equal the adapter item
     * exactly; with two rows of the same title the first one wins, and with none the test fails
     * with the title in the message.
     */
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
        // The shadow click goes through the list's item-click listener just as a tap would, and
        // getNextStartedActivity then takes, and removes, the intent that listener started; it is
        // null if the click started nothing.
        shadowOf(launcher.getListView()).performItemClick(position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Makes an app that views links of the scheme, and has the launcher fail where no app answers. */
    static void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("com.example." + scheme, "Viewer");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The viewer gets an intent filter for VIEW in the default category, so only URIs of this
        // one scheme resolve to it.
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(viewer, filter);
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // launcher's fallback to another link is actually exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void launcherListsTheScreensAndTheStoreLink() {
        ListView list = launch().getListView();
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i));
        }
        List<Object> expected = new ArrayList<Object>();
        // Each screen's title is found by name, "Audio" plus the id plus "_activity_title"; the
        // list must show these seven in this order, with the store entry last.
        for (String screen : new String[]{"131241", "131246", "131250", "131254", "131261", "131288", "233535"}) {
            expected.add(RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication()
                    .getResources().getIdentifier("Audio" + screen + "_activity_title", "string",
                            RuntimeEnvironment.getApplication().getPackageName())));
        }
        expected.add(RuntimeEnvironment.getApplication().getString(R.string.Market96904_title));
        assertEquals(expected, titles);
    }

    @Test
    public void storeLinkOpensTheMarketLinkOfTheSublink() {
        installViewer("market");

        // Only "market" links resolve here, so the launcher's first choice, the market URI, is the
        // one it starts.
        Intent intent = open(launch(), R.string.Market96904_title);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://" + PLAY_SUBLINK), intent.getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebWhereNoStoreAppAnswers() {
        // Only "http" links resolve, so starting the market URI fails, and the test expects the
        // launcher to start the web store address for the same path instead.
        installViewer("http");

        Intent intent = open(launch(), R.string.Market96904_title);

        assertEquals(Uri.parse("http://play.google.com/store/apps/" + PLAY_SUBLINK), intent.getData());
    }
}
