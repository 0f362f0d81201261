package com.jalderex.player;

/** Build constants of the player build, as the Android build would generate them. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jalderex.player";
}
