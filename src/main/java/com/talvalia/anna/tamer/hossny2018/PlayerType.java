package com.talvalia.anna.tamer.hossny2018;

/**
 * How the audio screens play a track: streamed from where it is.
 */
public enum PlayerType {
    STREAM
}
