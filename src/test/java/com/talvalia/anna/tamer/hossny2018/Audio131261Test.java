package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131261's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131261Test extends ScreenJobs<Audio131261> {
    public Audio131261Test() {
        // This screen's playlist manager reports its status through getStatus, which ScreenJobs is
        // given.
        super(Audio131261.class, Audio131261_PlaylistManager::getStatus);
    }
}
