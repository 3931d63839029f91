package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131250's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131250Test extends ScreenJobs<Audio131250> {
    public Audio131250Test() {
        // This screen's playlist manager reports its status through getStatus, which ScreenJobs is
        // given.
        super(Audio131250.class, Audio131250_PlaylistManager::getStatus);
    }
}
