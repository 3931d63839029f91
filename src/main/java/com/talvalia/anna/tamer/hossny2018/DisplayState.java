package com.talvalia.anna.tamer.hossny2018;

/**
 * Where an interstitial ad stands: none wanted, loading, on screen, or closed by the user.
 */
public final class DisplayState {
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int SHOWING = 2;
    public static final int CLOSED = 3;

    private DisplayState() {
    }
}
