package com.google.android.youtube.player;

/** Stand-in for the YouTube player API's initialization results: the player service is missing. */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
