package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131254's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131254Test extends ScreenJobs<Audio131254> {
    public Audio131254Test() {
        // This screen's playlist manager reports its status through getStatus, which ScreenJobs is
        // given.
        super(Audio131254.class, Audio131254_PlaylistManager::getStatus);
    }
}
