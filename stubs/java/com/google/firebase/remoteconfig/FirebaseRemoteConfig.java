// Stand-in for Firebase Remote Config, which is not served: its "remote" is the JSON file named by the system
// property remote.config.file (stubs/remote-config.json), read at each fetch off the main thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private JSONObject fetched, active = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The settings are ignored here. The real Remote Config applies them, including the minimum
     * fetch interval.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * The interval is ignored, so every call reads the file again. The real client can return
     * cached values during that interval.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                String path = System.getProperty("remote.config.file", "stubs/remote-config.json");
                JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
                synchronized (this) {
                    fetched = values;
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = fetched != null;
        if (changed) {
            active = fetched;
            fetched = null;
        }
        return Tasks.forResult(changed);
    }

    public synchronized long getLong(String key) {
        return active.optLong(key, 0);
    }

    public synchronized String getString(String key) {
        return active.optString(key, "");
    }
}
