/*
 * Carries a device id for push registration, serialized by Gson under the keys type and deviceId;
 * type is fixed at "android" because nothing in the class changes it.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

public class PushDevice {

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_DEVICE_ID = "deviceId";

    @SerializedName(FIELD_TYPE)
    private String mType = "android";

    @SerializedName(FIELD_DEVICE_ID)
    private String mDeviceId;

    public PushDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
