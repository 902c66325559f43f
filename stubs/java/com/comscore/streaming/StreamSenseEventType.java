package com.comscore.streaming;

/** Stand-in for comScore streaming event types: the ones the player reports. */
public enum StreamSenseEventType {
    BUFFER, PLAY, PAUSE, END
}
