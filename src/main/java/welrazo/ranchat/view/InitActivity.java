/*
 * Launch screen that gates entry to DashboardActivity. onCreate exits on rooted devices, wires the
 * start, feedback, link and checkbox controls, shows the agreement dialog until acceptance is
 * stored, and opens any "link" extra. Each onResume fetches Remote Config: a failed fetch finishes
 * the activity, and a successful one shows a blocking update dialog if Utils.checkMustUpdate says
 * so. Pressing start checks the network and agreement, then opens the dashboard if a token is
 * stored. Otherwise it disables the button and runs TokenTask, which posts the device's ANDROID_ID
 * and version code, stores the returned token and re-enables the button.
 */
package welrazo.ranchat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.thefinestartist.finestwebview.FinestWebView;

import welrazo.ranchat.R;
import welrazo.ranchat.RanClass;
import welrazo.ranchat.util.RootUtil;
import welrazo.ranchat.util.Utils;
import welrazo.ranchat.view.fragments.SendFeedbackFragment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends AppCompatActivity {
    private static final String TAG = InitActivity.class.getSimpleName();
    /**
     * Passed to fetch() in seconds, so 43200 lets cached config younger than 12 hours be reused
     * instead of refetched.
     */
    private static final long CACHE_EXPIRATION = 43200;

    private Context mContext;

    FirebaseRemoteConfig mFirebaseRemoteConfig;

    private Button mBtnStart;
    private CheckBox mCBAccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        mContext = this;

        if (RootUtil.isDeviceRooted()) {
            // Returning here skips all view setup; calling finish() from onCreate also skips
            // onStart and onResume, so the fetch there never runs.
            finish();
            return;
        }

        mBtnStart = findViewById(R.id.btn_start);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Built with no options set; the fetch interval is supplied per call in onResume instead.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleStartChat();
            }
        });
        findViewById(R.id.btn_send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from building or showing the fragment is printed and dropped, so
                // the click simply does nothing.
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    SendFeedbackFragment feedbackFragment =
                            SendFeedbackFragment.newInstance(null, null);
                    feedbackFragment.show(ft, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.tv_lnk_terms).setOnClickListener(mOnLinkClickListener);
        findViewById(R.id.tv_lnk_privacy).setOnClickListener(mOnLinkClickListener);

        mCBAccept = findViewById(R.id.cb_accept);
        mCBAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the new state on every click, so unchecking revokes acceptance and
                // handleStartChat will then refuse to proceed.
                RanClass.mSharedPreference.setAgreementAccepted(mCBAccept.isChecked());
            }
        });
        mCBAccept.setChecked(RanClass.mSharedPreference.getAgreementStatus());

        // Shown on every creation of this screen until acceptance has been stored.
        if (!RanClass.mSharedPreference.getAgreementStatus()) {
            displayAcceptAgreement();
        }

        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, "Oops! Check your Network Connection", Toast.LENGTH_LONG).show();
        }

        // Only the intent this activity was created with is examined here.
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.getExtras() == null) {
            return;
        }

        // Without a "link" extra nothing happens; otherwise the string is parsed as a Uri and
        // handed to whichever app handles ACTION_VIEW.
        if (!intent.getExtras().containsKey("link"))
            return;

        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("link")));
        startActivity(linkIntent);
    }

    private void handleStartChat() {
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, "Oops! Check your Network Connection", Toast.LENGTH_LONG).show();
            return;
        }

        if (!RanClass.mSharedPreference.getAgreementStatus()) {
            Toast.makeText(mContext, "Please agree to Terms & Condition and Privacy Policy", Toast.LENGTH_SHORT).show();
            return;
        }

        // A stored token skips the network entirely. Without one, the button is dimmed to 0.5 and
        // disabled so repeat taps cannot start a second request; onPostExecute or the null
        // ANDROID_ID branch restores it.
        if (RanClass.mSharedPreference.getAuthToken() != null) {
            startActivity(new Intent(mContext, DashboardActivity.class));
        } else {
            mBtnStart.setEnabled(false);
            mBtnStart.setAlpha(0.5f);
            requestAuthToken();
        }
    }

    View.OnClickListener mOnLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both links open in FinestWebView with the address bar hidden; any other view id is
            // ignored.
            switch (v.getId()) {
                case R.id.tv_lnk_privacy: {
                    final String url = "http://service.example/privacy_policy.html";
                    new FinestWebView.Builder(mContext)
                            .showUrl(false)
                            .show(url);
                    break;
                }

                case R.id.tv_lnk_terms: {
                    final String url = "http://service.example/user_agreement.html";
                    new FinestWebView.Builder(mContext)
                            .showUrl(false)
                            .show(url);
                    break;
                }
            }
        }
    };

    private void displayAcceptAgreement() {
        // The dialog cannot be cancelled, so only its buttons close it. Agreeing stores acceptance
        // and ticks the checkbox. Dismissing leaves the flag false, so start stays blocked and the
        // dialog returns on the next creation.
        MaterialDialog dlg = new MaterialDialog.Builder(this)
                .title("User Agreement")
                .customView(R.layout.layout_accept_agreement, true)
                .positiveText("I agree, I am older than 18 years")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        RanClass.mSharedPreference.setAgreementAccepted(true);
                        mCBAccept.setChecked(true);
                        dialog.dismiss();
                    }
                })
                .negativeText("Dismiss")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .theme(Theme.DARK)
                .show();

        // Looked up after show() so the inflated custom view exists; it loads the same agreement
        // page as the terms link.
        WebView wvAgreement = dlg.getCustomView().findViewById(R.id.wv_agreement);
        wvAgreement.loadUrl("http://service.example/user_agreement.html");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume but is throttled by CACHE_EXPIRATION. The listener is tied to this
        // activity, so Play Services drops it once the activity stops.
        mFirebaseRemoteConfig.fetch(CACHE_EXPIRATION)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();

                            // Remote Config returns 0 for a missing long key, and that value is
                            // what Utils.checkMustUpdate receives.
                            long mustUpdateVersionCode = mFirebaseRemoteConfig.getLong("must_update_version_code");

                            if (Utils.checkMustUpdate(mContext, mustUpdateVersionCode)) {
                                displayMustUpdateDialog();
                            }
                        } else {
                            // A failed fetch closes the screen, so the app cannot be used without
                            // reaching Remote Config.
                            finish();
                        }
                    }
                });
    }

    private void displayMustUpdateDialog() {
        // Not cancellable; "Later" finishes the activity, while "Update Now" opens the store page
        // through Utils.
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext)
                .setMessage("You must update App.")
                .setCancelable(false)
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openStorePage(mContext);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        dialogInterface.dismiss();
                    }
                });
        dlg.show();
    }

    private void requestAuthToken() {
        // The device's ANDROID_ID is the identity sent to the login endpoint; if it is null, the
        // button is restored and no request is made.
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (android_id == null) {
            mBtnStart.setEnabled(true);
            mBtnStart.setAlpha(1f);
            return;
        }

        new TokenTask().execute(android_id);
    }

    /**
     * doInBackground runs the blocking request and stores the token on a worker thread.
     * onPostExecute then touches the button and starts the dashboard on the main thread, using
     * this activity's fields.
     */
    private class TokenTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // An IOException from request or a JSONException from parsing is printed and
                // swallowed, leaving no token stored. For example,
                // {"status":"success","token":"abc"} stores "abc", while any other status only
                // logs.
                String result = request(strings[0]);

                try {
                    JSONObject respObj = new JSONObject(result);
                    if (respObj.getString("status").equals("success")) {
                        String token = respObj.getString("token");

                        RanClass.mSharedPreference.setAuthToken(token);
                    } else {
                        Log.i(TAG, "request token failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mBtnStart.setEnabled(true);
            mBtnStart.setAlpha(1f);

            // Success is judged only by whether a token is now stored, so a failed request just
            // re-enables the button.
            if (RanClass.mSharedPreference.getAuthToken() != null) {
                startActivity(new Intent(mContext, DashboardActivity.class));
            }
        }
    }

    /**
     * Blocking network call meant for TokenTask's worker thread. Each call builds a new client
     * with 60-second connect and read timeouts and posts the android_id and version_code form
     * fields.
     */
    public String request(String android_id) throws IOException {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        final FormBody body = new FormBody.Builder()
                .add("android_id", String.valueOf(android_id))
                .add("version_code", String.valueOf(Utils.getCurrentVersionCode(mContext)))
                .build();

        final Request request = new Request.Builder()
                .url("https://service.example:4000/api/auth/login")
                .post(body)
                .build();

        Response response = client.newCall(request).execute();

        // Any non-2xx status closes the response and throws, with the response text in the
        // message.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        // Every response header is printed to standard output as name: value.
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

        // Reads the whole body as a string, which consumes it; callers expect JSON with status and
        // token fields.
        return response.body().string();
    }
}
