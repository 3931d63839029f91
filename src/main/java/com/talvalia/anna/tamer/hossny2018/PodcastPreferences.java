package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;

/**
 * The user's audio settings.
 */
public class PodcastPreferences {
    /** The player type the user chose, streaming where none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
