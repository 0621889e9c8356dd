/*
 * Keeps simple app settings in one private SharedPreferences file named after this class's
 * package. The settings are the forced-update version, a share count, the auth token,
 * rating-prompt flags, agreement acceptance and the selected topic. Each setter opens a new
 * editor, writes a single key and calls apply(), so the value is visible to getters at once while
 * the disk write happens asynchronously. Each getter returns a fixed default when its key was
 * never written.
 */
package welrazo.ranchat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    private static final String TAG = SharedPreferenceHelper.class.getSimpleName();

    /**
     * Every instance opens the same file because the name comes from the package, not from the
     * caller.
     */
    private static final String PREFERENCE_NAME = SharedPreferenceHelper.class.getPackage().getName();

    private SharedPreferences mPreference;
    /**
     * Replaced on each setter call; it only ever holds the editor from the latest write.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public SharedPreferenceHelper(Context context) {
        mContext = context;
        mPreference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void setMustUpdateVersion(int versionCode) {
        mEditor = mPreference.edit();
        mEditor.putInt("must_update_version", versionCode);

        mEditor.apply();
    }

    public int getMustUpdateVersion() {
        // Defaults to 1, not 0, when no version has been stored.
        return mPreference.getInt("must_update_version", 1);
    }

    public void setShareCount(int count) {
        mEditor = mPreference.edit();
        mEditor.putInt("share_count", count);

        mEditor.apply();
    }

    public int getShareCount() {
        return mPreference.getInt("share_count", 0);
    }

    public void setAuthToken(String token) {
        mEditor = mPreference.edit();
        mEditor.putString("auth_token", token);

        mEditor.apply();
    }

    public String getAuthToken() {
        // Null means no token has been stored, and callers use that to decide whether to request
        // one.
        return mPreference.getString("auth_token", null);
    }

    public void setNoThanksDisplayCount(int displayCount) {
        mEditor = mPreference.edit();
        mEditor.putInt("no_count", displayCount);

        mEditor.apply();
    }

    public int getNoThanksDisplayCount() {
        return mPreference.getInt("no_count", 0);
    }

    public void setRateNever(boolean never) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("rate_never", never);

        mEditor.apply();
    }

    public boolean getRateNever() {
        return mPreference.getBoolean("rate_never", false);
    }

    public void setRateFinished(boolean rate) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("rate_finished", rate);

        mEditor.apply();
    }

    public boolean isRateFinished() {
        return mPreference.getBoolean("rate_finished", false);
    }

    public void setAgreementAccepted(boolean accepted) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("terms_accept", accepted);

        mEditor.apply();
    }

    public boolean getAgreementStatus() {
        // False until setAgreementAccepted(true) has run, so a fresh install starts unaccepted.
        return mPreference.getBoolean("terms_accept", false);
    }

    public void setTopic(String topic) {
        mEditor = mPreference.edit();
        mEditor.putString("selected_topic", topic);

        mEditor.apply();
    }

    public String getTopic() {
        return mPreference.getString("selected_topic", null);
    }

}
