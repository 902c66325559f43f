package com.google.android.youtube.player;

/** Stand-in for the YouTube player API's initialization results: none, as initialisation never fails here. */
public enum YouTubeInitializationResult {
}
