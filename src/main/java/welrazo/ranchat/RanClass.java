/*
 * Application subclass that builds one SharedPreferenceHelper at startup and publishes it through
 * a static field for the rest of the app.
 */
package welrazo.ranchat;

import android.app.Application;

import welrazo.ranchat.util.SharedPreferenceHelper;

public class RanClass extends Application {
    public static SharedPreferenceHelper mSharedPreference;

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreference = new SharedPreferenceHelper(this);
    }
}
