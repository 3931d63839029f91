package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio131241's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131241Test extends ScreenJobs<Audio131241> {
    public Audio131241Test() {
        // This screen's playlist manager reports its status through readStatus, which ScreenJobs
        // is given.
        super(Audio131241.class, Audio131241_PlaylistManager::readStatus);
    }
}
