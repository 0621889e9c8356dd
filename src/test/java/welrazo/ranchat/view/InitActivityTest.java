/*
 * Robolectric tests of the launcher activity: each test starts InitActivity through launch(),
 * which runs it to the resumed state and drains the main looper, then clicks its views and dialogs
 * and checks toasts, stored preferences, started intents and whether the activity is finishing.
 * setUp prepares the device under a fixed id before every test. The remote-config tests point the
 * remote.config.file system property at a temporary JSON file, which the FirebaseRemoteConfig stub
 * reads on each fetch, and tearDown puts the property back. Results that arrive off the main
 * thread, such as login or a config fetch, are checked through TestSupport.await.
 */
package welrazo.ranchat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrazo.ranchat.TestSupport.await;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import welrazo.ranchat.R;
import welrazo.ranchat.RanClass;
import welrazo.ranchat.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    /**
     * Read when the instance is built; JUnit builds a new instance for each test, so this holds
     * the value from before that test's changes.
     */
    private final String remoteConfig = System.getProperty("remote.config.file");

    @Before
    public void setUp() {
        // The failed-login test calls this again with an empty id, which replaces this setup.
        TestSupport.setUpDevice("init-device");
    }

    @After
    public void tearDown() {
        System.setProperty("remote.config.file", remoteConfig);
    }

    private InitActivity launch() {
        return launch(new Intent());
    }

    private InitActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling the main
        // looper then runs the work those steps posted before the test looks at the screen.
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void startShowsLauncherScreenAndClosesOnRootedDevice() {
        InitActivity activity = launch();
        assertNotNull(RanClass.mSharedPreference);
        assertNotNull(activity.findViewById(R.id.btn_start));
        assertFalse(activity.isFinishing());

        // A TAGS value that contains "test-keys" makes the activity finish as soon as it is
        // created. The old value is saved and put back in finally so later tests see the real
        // tags.
        String tags = Build.TAGS;
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            // Only create() is run, so the test shows that the check happens during creation.
            assertTrue(Robolectric.buildActivity(InitActivity.class).create().get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }

    @Test
    public void userAgreementIsShownUntilAcceptedAndRestored() {
        InitActivity activity = launch();
        // On this first launch no agreement is stored, so the agreement dialog is the latest
        // dialog and loads the agreement page in its WebView.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("http://service.example/user_agreement.html",
                shadowOf((android.webkit.WebView) dialog.getCustomView().findViewById(R.id.wv_agreement))
                        .getLastLoadedUrl());

        // Accepting stores true and ticks the checkbox. Each later tap on the box flips the stored
        // flag, and the last tap accepts again so the relaunch below starts out accepted.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(RanClass.mSharedPreference.getAgreementStatus());
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.cb_accept)).isChecked());
        activity.findViewById(R.id.cb_accept).performClick();
        assertFalse(RanClass.mSharedPreference.getAgreementStatus());
        activity.findViewById(R.id.cb_accept).performClick();

        // Clearing the recorded dialogs means the null check after the relaunch proves that no new
        // agreement dialog was shown.
        ShadowDialog.reset();
        InitActivity restarted = launch();
        assertTrue(((android.widget.CheckBox) restarted.findViewById(R.id.cb_accept)).isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        InitActivity activity = launch();
        activity.findViewById(R.id.tv_lnk_terms).performClick();
        assertEquals("http://service.example/user_agreement.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_lnk_privacy).performClick();
        assertEquals("http://service.example/privacy_policy.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_send_feedback).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The feedback dialog fragment is added with an empty tag, so that is the tag used to look
        // it up.
        DialogFragment feedback = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        EditText text = feedback.getDialog().findViewById(R.id.et_feedback);

        // Sending empty text gives a toast and leaves the dialog open.
        feedback.getDialog().findViewById(R.id.btn_send).performClick();
        assertEquals("Please write your feedback first", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.getDialog().isShowing());

        text.setText("Nice app");
        feedback.getDialog().findViewById(R.id.btn_send).performClick();
        await(() -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startChatLogsInOnceAndOpensTheChatScreen() {
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_start).performClick();
        // Without agreement, Start only shows a toast and nothing is launched.
        assertEquals("Please agree to Terms & Condition and Privacy Policy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.cb_accept).performClick();
        activity.findViewById(R.id.btn_start).performClick();
        // The button is disabled while login runs and enabled again when it ends, so waiting for
        // it to be enabled waits for login to finish.
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
        await(() -> activity.findViewById(R.id.btn_start).isEnabled());
        assertNotNull(RanClass.mSharedPreference.getAuthToken());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // When a token is already stored, Start opens the dashboard straight away without a login,
        // so the button is still enabled right after the click. getNextStartedActivity removes the
        // intent it returns, so this check sees a new start.
        RanClass.mSharedPreference.setAuthToken("stored-token");
        activity.findViewById(R.id.btn_start).performClick();
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startChatNeedsNetwork() {
        // Agreement is set beforehand so that the missing network, not the agreement, is what
        // refuses the start.
        RanClass.mSharedPreference.setAgreementAccepted(true);
        InitActivity activity = launch();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("Oops! Check your Network Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedLoginEnablesTheButtonAgain() {
        // With an empty device id, login fails: no token is stored and no screen opens.
        TestSupport.setUpDevice("");
        RanClass.mSharedPreference.setAgreementAccepted(true);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_start).performClick();
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
        await(() -> activity.findViewById(R.id.btn_start).isEnabled());
        assertNull(RanClass.mSharedPreference.getAuthToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private InitActivity launchWithRemoteConfig(String json) throws Exception {
        // The property has to be set before launch so that the fetch started by the activity reads
        // this file.
        File file = File.createTempFile("remote-config", ".json");
        Files.writeString(file.toPath(), json);
        System.setProperty("remote.config.file", file.getPath());
        return launch();
    }

    @Test
    public void forcedUpdateAsksToUpdateOrCloses() throws Exception {
        // Version code 2 brings up the forced-update dialog, while 1 in the next test does not.
        InitActivity activity = launchWithRemoteConfig("{\"must_update_version_code\": 2}");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must update App.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button opens the store page for this package. The negative button then
        // finishes the activity.
        assertEquals("market://details?id=welrazo.ranchat", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionIsNotAskedToUpdate() throws Exception {
        // The stub is a single instance that keeps its active values between tests, so a unique
        // code shows that this test's own fetch was activated and is not a value left over from an
        // earlier test.
        String authCode = "code-" + System.nanoTime();
        InitActivity activity = launchWithRemoteConfig(
                "{\"must_update_version_code\": 1, \"app_auth_code\": \"" + authCode + "\"}");
        await(() -> authCode.equals(FirebaseRemoteConfig.getInstance().getString("app_auth_code")));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedRemoteConfigFetchClosesTheApp() {
        // A path that does not exist makes the stub's fetch fail, and the activity finishes.
        System.setProperty("remote.config.file", "/nonexistent/remote-config.json");
        InitActivity activity = launch();
        await(activity::isFinishing);
    }

    @Test
    public void linkExtraOpensTheLink() {
        // A "link" extra in the launch intent opens that URL with ACTION_VIEW.
        InitActivity activity = launch(new Intent().putExtra("link", "http://service.example/news.html"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://service.example/news.html", opened.getDataString());
    }
}
