package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131288's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131288Test extends ScreenJobs<Audio131288> {
    public Audio131288Test() {
        // This screen's playlist manager reports its status through readStatus, which ScreenJobs
        // is given.
        super(Audio131288.class, Audio131288_PlaylistManager::readStatus);
    }
}
