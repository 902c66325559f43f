package com.tapit.advertising;

/** Stand-in for a TapIt ad request: the zone it asks for. */
public class TapItAdRequest {
    private final String mZoneId;

    TapItAdRequest(String zoneId) {
        mZoneId = zoneId;
    }

    String getZoneId() {
        return mZoneId;
    }

    public static class Builder {
        private final String mZoneId;

        Builder(String zoneId) {
            mZoneId = zoneId;
        }

        public TapItAdRequest getTapItAdRequest() {
            return new TapItAdRequest(mZoneId);
        }
    }
}
