/*
 * Static helpers: a connectivity check, the installed version code and a comparison with a
 * required minimum, opening the store listing, and an HMAC-based socket key.
 */
package welrazo.ranchat.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end in false.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static long getCurrentVersionCode(Context context) {
        try {
            // The int versionCode widens to long; a lookup failure for the app's own package maps
            // to 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean checkMustUpdate(Context context, long mustUpdateVersionCode) {
        // Example: a required 12 against an installed 10 gives true, and equal codes give false;
        // because a failed lookup yields 0, any positive requirement then demands an update.
        return mustUpdateVersionCode > getCurrentVersionCode(context);
    }

    /** Opens the app's page in the store app, or on the store's site where no store app is there. */
    public static void openStorePage(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The socket's secret key: HMAC-SHA256 of the device's ANDROID_ID keyed with the app's auth code, in hex.
     */
    public static String encode(String authCode, String androidId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(authCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(androidId.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest becomes 64
            // characters; a negative byte prints unsigned, so -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
