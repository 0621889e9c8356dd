/*
 * Reports whether the device looks rooted from two checks: a test-keys build tag, then whether any
 * of a fixed list of su-related file paths exists.
 */
package welrazo.ranchat.util;

import android.os.Build;

import java.io.File;

public class RootUtil {
    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        // Build.TAGS can be null, so it is checked before contains; the first matching check
        // returns true.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
