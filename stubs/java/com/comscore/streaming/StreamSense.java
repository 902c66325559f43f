package com.comscore.streaming;

import java.util.HashMap;

/** Stand-in for comScore StreamSense streaming analytics: accepts the calls and sends nothing. */
public class StreamSense {

    public void setLabel(String name, String value) {
    }

    public void setPlaylist(HashMap<String, String> labels) {
    }

    public void setClip(HashMap<String, String> labels) {
    }

    public void notify(StreamSenseEventType type, long position) {
    }

    public void notify(StreamSenseEventType type, HashMap<String, String> labels, long position) {
    }
}
