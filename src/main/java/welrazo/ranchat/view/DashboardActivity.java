/*
 * Runs the random-stranger chat screen. Once storage permissions are granted (or straight away
 * before Android 6.0), it fetches a remote-config auth code and combines it with the device's
 * ANDROID_ID into a key. That key goes into the query of a Socket.IO connection. Server "state"
 * events decide which fragment fills the holder: a StartFragment when connected or after a partner
 * leaves, and a ConversationFragment once a partner joins. Message, receipt and typing events are
 * forwarded to the current ConversationFragment, and the fragments call back through the
 * SocketHandler and UserInteractionHandler methods, which emit start, next, leave, typing, read
 * and message events. Counters shared by both directions trigger interstitial ads and a rate-us
 * dialog, events arriving while paused become system notifications, and partner reports are posted
 * over HTTP on a background task.
 */
package welrazo.ranchat.view;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import welrazo.ranchat.R;
import welrazo.ranchat.RanClass;
import welrazo.ranchat.db.DatabaseHandler;
import welrazo.ranchat.interfaces.SocketHandler;
import welrazo.ranchat.interfaces.UserInteractionHandler;
import welrazo.ranchat.util.Utils;
import welrazo.ranchat.view.fragments.ConversationFragment;
import welrazo.ranchat.view.fragments.RateUsFragment;
import welrazo.ranchat.view.fragments.StartFragment;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements SocketHandler, UserInteractionHandler {

    /**
     * Each threshold is passed only by exceeding it. With MAX_USER_ENCOUNTER_ADS = 5, the sixth
     * state event (counter 6 > 5) requests an ad. With THRESHOLD_SINGLE_CONVO = 18, the nineteenth
     * message sent or received since the last reset requests one. With THRESHOLD_RATE_US = 80, the
     * rate-us dialog needs at least 81 messages between two calls to checkRateUsDisplay.
     */
    private static final int MAX_USER_ENCOUNTER_ADS = 5, THRESHOLD_RATE_US = 80, THRESHOLD_SINGLE_CONVO = 18;
    private static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * isPaused is flipped by onPause and onResume and read from socket threads to choose between
     * notifying and skipping ad checks; isPendingAd records whether a loaded ad was held back
     * because the screen was paused.
     */
    private boolean isPaused = false, isPendingAd = false;
    /**
     * Counts state events since the last ad request; it is set back to 0 only when it triggers a
     * request.
     */
    private int strangerCounter = 0;
    /**
     * Messages in either direction since the last state event or last ad request; every state
     * event resets it, so it tracks one conversation at a time.
     */
    private int singleConversationSize = 0;
    /**
     * Messages in either direction since the last checkRateUsDisplay call, which is the only place
     * that resets it; state events leave it alone.
     */
    private int convoLength = 0;
    /**
     * Passed to the remote-config fetch in init as the cache expiration.
     */
    private static final long CACHE_EXPIRATION = 28800; // 8 hours in seconds.
    /**
     * Supplies "app_auth_code", which init turns into the socket key.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    /* thread related */
    private Handler mHandler;

    /* socket related */
    public static final String SERVER_URL = "https://chat-server.example:4000";
    /**
     * Gates finish() in onBackPressed. It starts true, so back exits before any socket exists;
     * initSocket sets it false and posts a reset to true after 1000 ms, so a back press within the
     * first second after connecting disconnects without closing the screen.
     */
    private boolean shouldExit = true;

    /**
     * Names this client emits; EMIT_TYPING and EVENT_TYPING share the same name, and sendMessage
     * emits EVENT_MESSAGE rather than an EMIT_ constant.
     */
    private static final String EMIT_AUTH = "authenticate", EMIT_START = "start",
            EMIT_NEXT = "next", EMIT_LEAVE = "leave", EMIT_TYPING = "typing", EMIT_READ = "read";
    /**
     * Names the listeners in initSocket subscribe to.
     */
    private static final String EVENT_MESSAGE = "chat message", EVENT_STATE = "state",
            EVENT_UNAUTH = "unauthorized", EVENT_RECEIPT = "receipt", EVENT_TYPING = "typing";

    /**
     * Texts written into mTvStatus as the session moves between searching, joined, typing and
     * left.
     */
    private static final String STATE_PARTNER_LEFT = "Stranger left", STATE_YOU_LEFT = "you left",
            STATE_SEARCHING = "searching..", STATE_CONNECTING = "connecting..",
            STATE_CONNECTED = "connected", STATE_ONLINE = "online", STATE_TYPING = "typing...";

    /**
     * Null until initSocket runs after a successful remote-config fetch; sendTyping and
     * onBackPressed check for null, while the other emitting handlers call it directly.
     */
    private Socket socket;
    /**
     * Taken from the "partnerid" of a "joined" state and kept until the next one that carries it;
     * reports are sent only while it is non-null.
     */
    private String currentPartnerId;

    /* UI related */
    private TextView mTvStatus;
    private Toolbar mToolbar;
    /**
     * The fragment most recently put in the holder; socket listeners read it from their own thread
     * and route events by checking whether it is a ConversationFragment.
     */
    private Fragment mFragment;
    /**
     * Holds this activity for the static permission helpers, which cast their Context to Activity.
     */
    private Activity thisActivity;

    /**
     * While false, onCreate sets FLAG_SECURE; the value is also handed to each new
     * ConversationFragment.
     */
    private boolean isDeveloperMode = false;

    /**
     * Starts true and is overwritten by each "connected" state; a missing or non-boolean
     * "liveCamStatus" makes it false. Each new ConversationFragment receives the value in force at
     * join time.
     */
    private boolean liveCamFeatureStatus = true;

    public static final int RESULT_SESSION_INVALID = 21;

    private FragmentManager mFragmentManager;

    /**
     * Set after a report is submitted and cleared on each "joined" state, so onReportUser opens
     * the dialog at most once per partner.
     */
    private boolean alreadyReported = false;
    //required permissions
    private static String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        if (!isDeveloperMode) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_home);
        thisActivity = this;
        getWindow().setBackgroundDrawableResource(R.drawable.bg_chat_screen);

        // The settings are built with defaults and applied asynchronously; the actual fetch
        // happens later in init.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Android Marshmallow
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // From API 23 storage permissions are granted at runtime, so init waits until both are
            // held.
            handlePermission();
        } else {
            // Older versions grant permissions at install time, so setup starts at once.
            init();
        }
    }

    /**
     * Called from onCreate and again after every permission response, so the check repeats until
     * init runs or the activity finishes.
     */
    private void handlePermission() {
        if (hasPermissions(thisActivity, permission)) {
            init();

        } else {
            //If the app has not the permission then asking for the permission
            requestPermission(thisActivity);
        }
    }

    /**
     * Check if the all of the requested permissions are granted
     *
     * @param context
     * @param perms   the permissions that need to be checked
     * @return true - all permissions granted,false otherwise
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Check one by one and return false as soon as denied permission is found
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && perms != null) {
            // Stops at the first permission that is not granted.
            for (String permission : perms) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        // Also reached when nothing was checked: below API 23, with a null context or null array,
        // or with an empty array.
        return true;
    }


    //Requesting permission
    private static void requestPermission(final Context context) {
        // The context must be an Activity, because both branches cast it.
        if (checkRationale(context)) {
            // When any permission should show a rationale, the explanation comes first. "Yes"
            // repeats the request under code 101, and "No" finishes the activity.
            new AlertDialog.Builder(context)
                    .setMessage("We require requested permissions to in order to function correctly.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions((Activity) context, permission, 101);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity)context). finish();
                        }
                    })
                    .show();

        } else {
            // Without a rationale this is either the first request or a permanent refusal; in the
            // latter case Android answers with a denial without showing a prompt.
            ActivityCompat.requestPermissions((Activity) context, permission, 101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFragment instanceof ConversationFragment){
            ConversationFragment conversationFragment = (ConversationFragment) mFragment;
            conversationFragment.handleActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * True if Android advises a rationale for any of the required permissions; this stays false
     * before the first request and after a permanent refusal.
     */
    private static boolean checkRationale(final Context context) {
        for (int j = 0; j < permission.length; j++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission[j])) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult()");
        switch (requestCode) {
            case 101:
                // Trace: on a first denial the rationale flag becomes true, so handlePermission
                // shows the explanation dialog again. After "don't ask again" both tests hold and
                // the activity finishes. After a grant, handlePermission calls init.
                if (!hasPermissions(thisActivity, permission) && !checkRationale(thisActivity)) {
                    finish();
                    break;
                }
                handlePermission();
                break;
        }
    }

    /**
     * Called once from init; it only builds the ad object and its listener, and nothing loads
     * until requestNewInterstitial runs.
     */
    public void setUpAds() {
        Log.i("AdIssue", "setupAds");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.int_ad_unit_id_home));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.i("AdIssue", "onAdFailedToLoad " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i("AdIssue", "onAdLoaded");
                // A loaded ad is shown at once only while resumed; otherwise it stays loaded and
                // onResume shows it.
                if (mInterstitialAd.isLoaded()) {
                    if (!isPaused) {
                        mInterstitialAd.show();
                        isPendingAd = false;
                    } else
                        isPendingAd = true;
                }
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Runs for every state event on the socket thread. The counter grows even while paused but is
     * only checked when resumed, so the first state event after resuming with the counter above 5
     * requests an ad. Trace: starting at 0, the sixth event makes it 6, resets it and requests.
     */
    private void handleStrangerCounterAds() {
        strangerCounter++;
        Log.d(TAG, "counter is" + strangerCounter);
        if (isPaused) return;
        if (strangerCounter > MAX_USER_ENCOUNTER_ADS) {
            strangerCounter = 0;
            requestNewInterstitial();
        }
    }

    /**
     * Called after each sent and each received message, so both directions count toward the
     * threshold; while paused, nothing is requested and the count keeps growing.
     */
    private void handleConvosizeAds() {
        if (isPaused) return;
        if (singleConversationSize > THRESHOLD_SINGLE_CONVO) {
            singleConversationSize = 0;
            requestNewInterstitial();
        }
    }

    private void requestNewInterstitial() {
        Log.i("AdIssue", "requestNewInterstitial");
        // Callers run on socket threads, so loading is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.i("AdIssue", "request loadAd");
                mInterstitialAd.loadAd(adRequest);
            }
        });
    }


    /**
     * Null until init calls setUpAds; onResume can run before that while permissions are pending,
     * hence its null check there.
     */
    InterstitialAd mInterstitialAd;


    /**
     * Runs once permissions allow. It sets up the toolbar, the ads, the status view and the
     * main-thread Handler, and shows a plain StartFragment. It then starts the remote-config fetch
     * whose success leads to initSocket.
     */
    private void init() {

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setUpAds();

        /** UI vars */

        mTvStatus = findViewById(R.id.tv_status);

        // Created on the main thread, so the typing timeout and the shouldExit reset both run
        // there.
        mHandler = new Handler();

        mFragmentManager = getSupportFragmentManager();
        mFragment = new StartFragment();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);

        // Unlike commit(), this does not throw if state was already saved; the change may then be
        // lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

        /** socket related */


        mFirebaseRemoteConfig.fetch(CACHE_EXPIRATION)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    // Registered with this activity, so the listener is dropped if the activity
                    // stops before the fetch completes.
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activating first makes the fetched values visible to the getString
                            // below.
                            mFirebaseRemoteConfig.activate();

                            String authCode = mFirebaseRemoteConfig.getString("app_auth_code");

                            String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            try {
                                // If building the key or the socket throws, only a stack trace is
                                // printed and no connection is made. A failed fetch, in contrast,
                                // finishes the activity.
                                String secretKey = Utils.encode(authCode,androidDeviceId);
                                initSocket(secretKey);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            finish();
                        }
                    }
                });

    }

    /**
     * All listeners are registered before connect() so no early event is missed. Listeners run on
     * the Socket.IO event thread, which is why view work inside them is wrapped in runOnUiThread.
     */
    private void initSocket(String secretKey) {
        try {
            shouldExit = false;
            IO.Options options = new IO.Options();
            // The version code, package name and derived key are concatenated into the connection
            // query as they are.
            options.query = "version_code=" + Utils.getCurrentVersionCode(thisActivity) + "&app_package=" + getApplicationContext().getPackageName() + "&secret_key=" + secretKey;
            socket = IO.socket(SERVER_URL, options);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.i(TAG, "connected");
                    // On each connect the stored auth token is sent as {"token": ...}; a JSON
                    // failure finishes the activity.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", RanClass.mSharedPreference.getAuthToken());
                        socket.emit(EMIT_AUTH, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                }

            }).on(EVENT_STATE, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // The ad count and the per-conversation reset happen before parsing, so states
                    // that fail to parse or have unknown statuses still count.
                    Log.i(TAG, "status " + args[0].toString());
                    handleStrangerCounterAds();
                    singleConversationSize = 0;
                    try {
                        final JSONObject stateJson = new JSONObject(args[0].toString());
                        String status = stateJson.getString("status");
                        // Status events arriving after finish or destroy must not touch fragments.
                        if(isFinishing()){
                            Log.i(TAG,"activity finishing, return");
                            return;
                        }
                        if (checkIfDestroyed()) {
                            return;
                        }
                        // "connected" means authenticated but unpaired: it records the live-cam
                        // flag and shows StartFragment in its "start" mode.
                        if (status.equals("connected")) {
                            try {
                                if (stateJson.has("liveCamStatus")) {
                                    liveCamFeatureStatus = stateJson.getBoolean("liveCamStatus");
                                } else {
                                    liveCamFeatureStatus = false;
                                }
                            } catch (Exception e) {
                                liveCamFeatureStatus = false;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // commit() throws IllegalStateException once state has been
                                    // saved; that case is logged and the swap skipped.
                                    try {
                                        mTvStatus.setText(STATE_CONNECTED);
                                        mFragment = StartFragment.newInstance("start", null);
                                        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                                        fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);
                                        fragmentTransaction.commit();
                                    } catch (IllegalStateException e) {
                                       Log.e(TAG,e.getMessage(),e);
                                    }
                                }
                            });
                        } else if (status.equals("joined")) {
                            // For "joined", the partner id is stored and the report flag cleared
                            // before switching to the conversation view.
                            if (stateJson.has("partnerid")) {
                                currentPartnerId = stateJson.getString("partnerid");
                            }


                            if (stateJson.has("profile")) {
                                Log.i(TAG, "partner profile is: " + stateJson.getString("profile"));
                            }

                            alreadyReported = false;

                            Log.i(TAG, "current partner is: " + currentPartnerId);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvStatus.setText(STATE_ONLINE);
                                    if (isPaused) {
                                        // While paused, a notification announces the new partner.
                                        sendNotification(getString(R.string.app_name), "connected to new stranger!", null);
                                    }
                                }
                            });

                            // Stored messages are cleared for each new partner.
                            DatabaseHandler.getInstance(DashboardActivity.this).deleteAllMessages();

                            // mFragment is replaced before the commit, so message events arriving
                            // right after are routed to the new ConversationFragment.
                            mFragment = ConversationFragment.newInstance(liveCamFeatureStatus, isDeveloperMode);
                            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                            fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);

                            // Committed while allowing state loss, so a join received in the
                            // background does not throw, and skipped entirely once the activity is
                            // finishing or destroyed.
                            if (!isFinishing() && !checkIfDestroyed()) {
                                fragmentTransaction.commitAllowingStateLoss();
                            }


                        } else if (status.equals("left")) {
                            // Cancels a pending typing timeout so it cannot overwrite "Stranger
                            // left" with "online".
                            mHandler.removeCallbacks(mTypingTimeoutRunnable);
                            DatabaseHandler.getInstance(DashboardActivity.this).deleteAllMessages();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvStatus.setText(STATE_PARTNER_LEFT);
                                    // Runs on the UI thread because it may show a dialog; it also
                                    // resets convoLength.
                                    checkRateUsDisplay();
                                }
                            });

                            // The "left" argument separates a partner leaving from the user
                            // leaving, which passes null.
                            mFragment = StartFragment.newInstance("again", "left");
                            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                            fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);

                            if (!isFinishing() && !checkIfDestroyed()) {
                                fragmentTransaction.commitAllowingStateLoss();
                            }

                        }
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }


                }

            }).on(EVENT_MESSAGE, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // Counting happens even when no conversation is shown, in which case the
                    // message itself is dropped.
                    Log.i(TAG, "event msg :::" + args[0].toString());
                    singleConversationSize++;
                    convoLength++;
                    handleConvosizeAds();
                    if (mFragment instanceof ConversationFragment) {
                        ConversationFragment fragment = (ConversationFragment) mFragment;
                        fragment.handleEventMessage(args[0].toString());
                        // While paused, type 1 or 2 produces a fixed picture notice and other
                        // types show the "text" field. A missing field throws JSONException, so no
                        // notification appears, although the fragment already has the message.
                        if (isPaused) {
                            try {
                                JSONObject messageJSON = new JSONObject(args[0].toString());
                                if (messageJSON.getInt("type") == 1 || messageJSON.getInt("type")==2) {
                                    sendNotification("Stranger","Stranger sent you a picture!",null);
                                } else {
                                    sendNotification("Stranger",messageJSON.getString("text"),null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }).on(EVENT_RECEIPT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.i(TAG, "receipt " + args[0].toString());
                    // Receipts reach only a ConversationFragment; with any other fragment in the
                    // holder they are ignored.
                    if (mFragment instanceof ConversationFragment) {
                        ConversationFragment fragment = (ConversationFragment) mFragment;
                        fragment.handleEventReceipt(args[0].toString());
                    }
                }

            }).on(EVENT_TYPING, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.i(TAG, "typing " + args[0].toString());
                    if (mFragment instanceof ConversationFragment) {
                        // Only "1" is handled. Each one restarts a 2000 ms timer, so the status
                        // returns to "online" two seconds after the last typing event. Trace:
                        // events at 0 ms and 1500 ms revert it at 3500 ms.
                        if (args[0].toString().equals("1")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvStatus.setText(STATE_TYPING);
                                }
                            });
                            mHandler.removeCallbacks(mTypingTimeoutRunnable);
                            mHandler.postDelayed(mTypingTimeoutRunnable, 2000);
                        }
                    }
                }

            }).on(EVENT_UNAUTH, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.i(TAG, "client is unauthorized");
                    // The stored token is cleared before finishing so it is not sent again.
                    RanClass.mSharedPreference.setAuthToken(null);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DashboardActivity.this, "Please try once again!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.i(TAG, "disconnect");
                    // Any disconnect, including one started by onBackPressed or onDestroy, clears
                    // stored messages and finishes the activity.
                    DatabaseHandler.getInstance(DashboardActivity.this).deleteAllMessages();
                    finish();
                }

            });

            // connect() is called only when the new socket is not already connected.
            if (!socket.connected()) {
                Log.i(TAG, "new connecting");
                socket.connect();
            } else {
                Log.i(TAG, "already skipping");
            }

            // Opens the one-second window during which back does not finish the activity.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    shouldExit = true;
                }
            }, 1000);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows any ad that loaded while the screen was paused.
        isPaused = false;
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            isPendingAd = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects and then removes every listener so later events cannot reach a destroyed
        // activity; the socket is null if setup never reached initSocket.
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
    }

    /**
     * Posted through mHandler on the main thread, so it can set the view text directly.
     */
    Runnable mTypingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mTvStatus.setText(STATE_ONLINE);
        }
    };


    /*********************************************************
     * Handlers
     **********************************************************/

    @Override
    public void sendMessage(JSONObject jsonObject) {
        // Outgoing messages count the same way as incoming ones; the ad check runs after the emit
        // so the message goes out first.
        singleConversationSize++;
        convoLength++;
        socket.emit(EVENT_MESSAGE, jsonObject);
        handleConvosizeAds();
    }


    @Override
    public void sendReadReceipt(String messageId) {
        // The message id is emitted on "read" exactly as received.
        socket.emit(EMIT_READ, messageId);
    }

    @Override
    public void sendTyping() {
        // Typing is ignored until the socket exists.
        if(socket == null) return;
        try {
         /* '1' - indicate that someone is typing */
            socket.emit(EMIT_TYPING, '1');
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserStart() {
        // Only starts the search and sets the status; the fragment changes when the server sends
        // "joined".
        socket.emit(EMIT_START, "");
        mTvStatus.setText(STATE_SEARCHING);
    }

    @Override
    public void onUserLeaveChat() {
        // Leaving cancels the typing timeout and may show the rate-us dialog, then returns to
        // StartFragment with a null reason, unlike the partner-left path.
        socket.emit(EMIT_LEAVE, "");
        mHandler.removeCallbacks(mTypingTimeoutRunnable);
        mTvStatus.setText(STATE_YOU_LEFT);
        checkRateUsDisplay();
        mFragment = StartFragment.newInstance("again", null);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onUserStopSearching() {
        // Nothing is emitted here; only the status and fragment return to the idle "again" screen.
        mTvStatus.setText(STATE_YOU_LEFT);
        mFragment = StartFragment.newInstance("again", null);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);
        fragmentTransaction.commit();
    }

    @Override
    public List<String> getTopics() {
        // No topic list is provided here; callers receive null.
        return null;
    }

    @Override
    public void onUserNext() {
        // Skips to the next partner. The plain StartFragment shown is the same one init uses, and
        // the commit is allowed to lose state.
        socket.emit(EMIT_NEXT, "");
        mHandler.removeCallbacks(mTypingTimeoutRunnable);
        mTvStatus.setText(STATE_SEARCHING);
        checkRateUsDisplay();
        try {
            mFragment = new StartFragment();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_fragment_holder, mFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReportUser() {
        // Shows a toast instead of a second dialog for the same partner.
        if (alreadyReported) {
            Toast.makeText(this, R.string.txt_already_sent, Toast.LENGTH_SHORT).show();
        } else {
            displayReportUserDialog();
        }

    }

    @Override
    public void updateTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    private boolean checkIfDestroyed() {
        // isDestroyed() exists from API 17, which is what "> JELLY_BEAN" selects; older devices
        // are treated as not destroyed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return isDestroyed();
        }
        return false;
    }

    private void checkRateUsDisplay() {
        // Shows the rate-us dialog only when convoLength exceeds 80 and both stored rate flags are
        // false. convoLength is reset on every call, so each leave, next or partner-left starts a
        // fresh count. Trace: 81 messages then "next" shows it; 80 does not.
        if (convoLength > THRESHOLD_RATE_US && !RanClass.mSharedPreference.getRateNever() && !RanClass.mSharedPreference.isRateFinished()) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            RateUsFragment rateUsFragment = RateUsFragment.newInstance("", false);
            try {
                rateUsFragment.show(fm, "");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        convoLength = 0;
    }

    @Override
    public void onBackPressed() {
        // Back is first offered to a ConversationFragment or to a StartFragment that is searching.
        // Otherwise the socket is closed, and the activity finishes only outside the one-second
        // window after initSocket.
        if(mFragment instanceof ConversationFragment){
            ConversationFragment conversationFragment = (ConversationFragment) mFragment;
            conversationFragment.handleBackPress();
        }else if(mFragment instanceof StartFragment && ((StartFragment)mFragment).isSearching()){
            StartFragment startFragment = (StartFragment) mFragment;
            startFragment.handleBackPress();
        } else {
            if (socket != null) {
                Log.i(TAG, "disconnecting..");
                socket.disconnect();
                socket.off();
            }

            if (shouldExit) {
                finish();
            }
        }
    }

    private void sendNotification(String title, String msg, Bitmap bitmap) {
        // Tapping the notification opens this activity class again; request code 0 and
        // FLAG_UPDATE_CURRENT reuse the same PendingIntent.
        Intent intent = new Intent(this, DashboardActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Style style;
        // Every caller here passes null, so the inbox style with one line is the one used.
        if(bitmap!=null){
            style = new NotificationCompat.BigPictureStyle().setSummaryText(msg).bigPicture(bitmap);
        }else{
            style = new NotificationCompat.InboxStyle().addLine(msg);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "LocalChannel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setStyle(style)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Channels are required from Android 8.0; re-creating an existing channel with the same id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("LocalChannel", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 5 makes each new notification replace the previous one.
        notificationManager.notify(5, notificationBuilder.build());
    }

    private void displayReportUserDialog() {
        // autoDismiss(false) keeps the dialog open when nothing is checked, and cancelable(false)
        // allows closing only through its buttons.
        MaterialDialog reportDialog = new MaterialDialog.Builder(this)
                .title(R.string.txt_report_reason)
                .autoDismiss(false)
                .customView(R.layout.layout_report, true)
                .positiveText(R.string.txt_submit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View customView = dialog.getCustomView();

                        List<String> selectedOptions = new ArrayList<>();

                        if (((CheckBox) customView.findViewById(R.id.cb_op1)).isChecked()) {
                            selectedOptions.add("abusive");
                        }
                        if (((CheckBox) customView.findViewById(R.id.cb_op2)).isChecked()) {
                            selectedOptions.add("inappropriate");
                        }
                        if (((CheckBox) customView.findViewById(R.id.cb_op3)).isChecked()) {
                            selectedOptions.add("nudity");
                        }
                        if (((CheckBox) customView.findViewById(R.id.cb_op4)).isChecked()) {
                            selectedOptions.add("minor");
                        }
                        if (((CheckBox) customView.findViewById(R.id.cb_op5)).isChecked()) {
                            selectedOptions.add("spam");
                        }
                        if (((CheckBox) customView.findViewById(R.id.cb_op6)).isChecked()) {
                            selectedOptions.add("other");
                        }

                        if (selectedOptions.size() == 0) {
                            Toast.makeText(DashboardActivity.this, "Please select at least one option", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reasons are joined in checkbox order; for example, boxes 1 and 3 give
                        // "abusive,nudity".
                        String reasons = TextUtils.join(",", selectedOptions);

                        String desc = ((EditText) customView.findViewById(R.id.et_desc)).getText().toString();

                        String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        // When no partner id is known nothing is sent, yet the flag is still set
                        // and the dialog closed.
                        if (currentPartnerId != null) {
                            new ReportUserTask(androidDeviceId, currentPartnerId, reasons, desc).execute();
                        }
                        alreadyReported = true;
                        dialog.dismiss();
                    }
                }).negativeText(R.string.txt_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).cancelable(false).show();
    }

    /**
     * Blocks on the network, so it must run off the main thread, as ReportUserTask does. A null
     * reporter is sent as the text "null" through String.valueOf.
     */
    public String requestReportUser(String reporter,String reportTo, String reason, String desc) throws IOException {
        String postUrl = SERVER_URL + "/api/auth/report/add";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("reporter",String.valueOf(reporter))
                .add("report_to",reportTo)
                .add("reason",reason)
                .add("desc",desc)
                .build();
        Request request = new Request.Builder()
                .url(postUrl)
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();
        System.out.println("response is"+response.code());
        // A non-2xx code closes the response and surfaces as an IOException.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        // Reading the body as a string also closes the response.
        return response.body().string();
    }

    /**
     * Sends a report in the background and shows the outcome as a toast on the UI thread.
     */
    private class ReportUserTask extends AsyncTask<Void, Void, Boolean> {

        String androidId, partnerId, reason, desc;

        public ReportUserTask(String androidId, String partnerId, String reason, String desc) {
            this.androidId = androidId;
            this.partnerId = partnerId;
            this.reason = reason;
            this.desc = desc;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Any IOException, including a non-2xx answer, is logged and reported as failure.
            try {
                requestReportUser(androidId,partnerId,reason,desc);
                return true;
            } catch (IOException e) {
                Log.i(TAG,e.getMessage(),e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Toasts are shown in onPostExecute, which runs on the UI thread.
            if (result) {
                Toast.makeText(DashboardActivity.this, "Report submitted successfully.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DashboardActivity.this, "Error in submitting in report", Toast.LENGTH_LONG).show();
            }
        }
    }
}
