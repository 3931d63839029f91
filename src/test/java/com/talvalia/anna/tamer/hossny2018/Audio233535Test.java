package com.talvalia.anna.tamer.hossny2018;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio233535's jobs as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio233535Test extends ScreenJobs<Audio233535> {
    public Audio233535Test() {
        // This screen's playlist manager reports its status through readStatus, which ScreenJobs
        // is given.
        super(Audio233535.class, Audio233535_PlaylistManager::readStatus);
    }
}
