/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package tv.revolt.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tv.revolt.android.permission.C2D_MESSAGE";
    }
}
