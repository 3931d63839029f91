package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131246's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131246Test extends ScreenJobs<Audio131246> {
    public Audio131246Test() {
        // This screen's playlist manager reports its status through getStatus, which ScreenJobs is
        // given.
        super(Audio131246.class, Audio131246_PlaylistManager::getStatus);
    }
}
