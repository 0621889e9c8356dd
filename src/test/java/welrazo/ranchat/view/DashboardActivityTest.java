/*
 * End-to-end Robolectric tests of the chat screen against the server at TestSupport.SERVER. Each
 * test opens the screen through the launcher's Start button and grants or refuses the storage
 * permissions requested with code 101. It then waits for the connected status and pairs with
 * Stranger clients, which emit socket events and record what the app sends. Assertions check the
 * status text, the fragment in the holder, the message list, toasts, notifications, dialogs and
 * InterstitialAd log lines.
 */
package welrazo.ranchat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welrazo.ranchat.TestSupport.await;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;
import welrazo.ranchat.R;
import welrazo.ranchat.RanClass;
import welrazo.ranchat.TestSupport;
import welrazo.ranchat.TestSupport.Stranger;
import welrazo.ranchat.view.fragments.ConversationFragment;
import welrazo.ranchat.view.fragments.RateUsFragment;
import welrazo.ranchat.view.fragments.StartFragment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * The two permissions the screen requests with code 101, in the order passed back to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Every Stranger created is recorded so tearDown can disconnect it even when a test fails.
     */
    private final List<Stranger> strangers = new ArrayList<>();
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUpDevice("dashboard-device");
        // The application, and so RanClass.onCreate, has already run under Robolectric, so the
        // preference helper exists here.
        RanClass.mSharedPreference.setAgreementAccepted(true);
    }

    @After
    public void tearDown() {
        // The socket field can be null when no screen was opened or the screen never set it.
        Socket socket = activity == null ? null : ReflectionHelpers.getField(activity, "socket");
        if (socket != null) socket.disconnect();
        for (Stranger stranger : strangers) stranger.socket.disconnect();
    }

    /** From the launcher's Start to the chat screen, its storage permissions granted once asked. */
    private void openChatScreen() {
        // Under Robolectric, clicking Start only records the next activity, and the chat screen is
        // then built from that recorded intent.
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        init.findViewById(R.id.btn_start).performClick();
        // Polled because the start may only happen after work queued on the main looper.
        await(() -> shadowOf(init).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(DashboardActivity.class, shadowOf(init).getNextStartedActivity());
        activity = controller.setup().get();
    }

    private void connect() {
        openChatScreen();
        // The screen must have asked for permissions with code 101; the grant is simulated by
        // granting in the shadow and then calling the result callback directly.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED for both entries.
        activity.onRequestPermissionsResult(101, STORAGE, new int[]{0, 0});
        await(() -> "connected".equals(status()) && startButton().isShown());
        // One more second of looper time lets delayed work posted after connecting run before the
        // test acts.
        idleFor(1);
    }

    private Stranger pair() throws Exception {
        Stranger stranger = new Stranger("stranger-" + System.nanoTime());
        strangers.add(stranger);
        // The app starts searching before the stranger does, and the server's "joined" state sent
        // to the stranger confirms the pairing.
        startButton().performClick();
        stranger.socket.emit("start", "");
        assertTrue(stranger.expect("state").contains("joined"));
        // Paired means the holder shows the conversation and the status reads online.
        await(() -> fragment() instanceof ConversationFragment && "online".equals(status()));
        return stranger;
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock and runs the tasks due in that span, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    private Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_holder);
    }

    private TextView startButton() {
        return activity.findViewById(R.id.btn_start);
    }

    private LinearLayout messages() {
        return activity.findViewById(R.id.ll_messages);
    }

    private void sendText(String text) {
        ((EditText) activity.findViewById(R.id.et_message)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    /**
     * An 8x8 transparent PNG in Base64, small enough to exercise the picture paths.
     */
    private static String picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Reads only the first notification, and gives null while none is posted.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectsAfterPermissionsAndOffersStart() {
        connect();
        assertEquals("Start", startButton().getText().toString());
    }

    @Test
    public void refusedPermissionsCloseAfterRationaleOrWhenNotToBeAskedAgain() {
        openChatScreen();
        // -1 is PERMISSION_DENIED; with no rationale flag, a denial alone finishes the screen.
        activity.onRequestPermissionsResult(101, STORAGE, new int[]{-1, -1});
        assertTrue(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With a rationale to show, a dialog appears instead, and its negative button finishes the
        // screen.
        openChatScreen();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileSearchingStopsAndStartFindsAStranger() throws Exception {
        connect();
        startButton().performClick();
        // The status changes on the click itself, before any reply from the server.
        assertEquals("searching..", status());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out of a search shows the start screen in "again" mode with the you-left text.
        assertEquals("you left", status());
        assertEquals("Start again", startButton().getText().toString());
        pair();
    }

    @Test
    public void nextAndLeaveTellThePartnerAndPartnerLeavingIsShown() throws Exception {
        connect();
        Stranger stranger = pair();

        // Next tells the partner the app left and starts searching at once, leaving a
        // StartFragment in the searching state.
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(stranger.expect("state").contains("left"));
        assertEquals("searching..", status());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((StartFragment) fragment()).isSearching());
        stranger.socket.emit("start", "");
        assertTrue(stranger.expect("state").contains("joined"));
        await(() -> fragment() instanceof ConversationFragment);

        // Leaving goes through the confirmation dialog from ConversationFragment.handleBackPress.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(stranger.expect("state").contains("left"));
        assertEquals("you left", status());

        startButton().performClick();
        stranger.socket.emit("start", "");
        assertTrue(stranger.expect("state").contains("joined"));
        await(() -> fragment() instanceof ConversationFragment);
        stranger.socket.emit("leave", "");
        // When the partner leaves, the start screen shows the text for reason "left".
        await(() -> "Stranger left".equals(status()) && fragment() instanceof StartFragment);
        assertEquals("The stranger left the chat.", ((TextView) activity.findViewById(R.id.tv_message)).getText());
    }

    @Test
    public void textMessagesReceiptsAndTypingGoBothWays() throws Exception {
        connect();
        Stranger stranger = pair();

        // Blank input is not sent but still signals typing, so two typing events come before the
        // chat message.
        sendText("  ");
        sendText("hello");
        assertEquals("1", stranger.expect("typing"));
        assertEquals("1", stranger.expect("typing"));
        JSONObject sent = new JSONObject(stranger.expect("chat message"));
        assertEquals("hello", sent.getString("text"));
        // The stranger's read of the app's own message id must append the seen mark to that
        // message's view.
        stranger.socket.emit("read", sent.getString("id"));
        await(() -> "hello  seen".equals(((TextView) messages().getChildAt(0)).getText().toString()));

        stranger.socket.emit("chat message", new JSONObject().put("id", "s1").put("type", 0).put("text", "hi"));
        // The app answers an incoming message with a receipt that carries its id.
        assertEquals("s1", stranger.expect("receipt"));
        assertEquals("hi", ((TextView) messages().getChildAt(1)).getText().toString());
        // Exactly two rows, because the blank input added none.
        assertEquals(2, messages().getChildCount());

        stranger.socket.emit("typing", "1");
        await(() -> "typing...".equals(status()));
        // The typing status returns to online within two seconds of looper time.
        idleFor(2);
        assertEquals("online", status());
    }

    @Test
    public void picturesGoBothWays() throws Exception {
        connect();
        Stranger stranger = pair();

        Uri uri = Uri.parse("content://media/picture/1");
        // The picker's result is a content URI whose stream the shadow resolver serves from the
        // PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(Base64.decode(picture(), Base64.NO_WRAP)));
        activity.findViewById(R.id.btn_picture).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult delivers to the activity, which must forward it to the fragment for a type
        // 1 message to go out.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, new JSONObject(stranger.expect("chat message")).getInt("type"));

        activity.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera result carries only a "data" bitmap, which produces type 2.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(2, new JSONObject(stranger.expect("chat message")).getInt("type"));

        stranger.socket.emit("chat message", new JSONObject().put("id", "p1").put("type", 1).put("image", picture()));
        assertEquals("p1", stranger.expect("receipt"));
        assertEquals(3, messages().getChildCount());
        // All three rows, two sent and one received, draw their picture as the top compound
        // drawable.
        for (int i = 0; i < 3; i++) {
            assertNotNull(((TextView) messages().getChildAt(i)).getCompoundDrawables()[1]);
        }
    }

    @Test
    public void pausedChatScreenNotifiesStrangerMessagesAndPictures() throws Exception {
        connect();
        Stranger stranger = new Stranger("stranger-" + System.nanoTime());
        strangers.add(stranger);
        startButton().performClick();
        // Paused before the pairing, the screen reports each event as a notification: the pairing
        // first, then each message, and a picture gets fixed text instead of its content.
        controller.pause();
        stranger.socket.emit("start", "");
        await(() -> "connected to new stranger!".equals(notificationText()));
        stranger.socket.emit("chat message", new JSONObject().put("id", "n1").put("type", 0).put("text", "hey"));
        await(() -> "hey".equals(notificationText()));
        stranger.socket.emit("chat message", new JSONObject().put("id", "n2").put("type", 1).put("image", picture()));
        await(() -> "Stranger sent you a picture!".equals(notificationText()));
    }

    @Test
    public void reportNeedsAReasonReachesTheServerAndIsSentOnce() throws Exception {
        connect();
        pair();

        activity.findViewById(R.id.btn_report).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Submitting with no option checked keeps the dialog open and shows a toast.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Please select at least one option", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.getCustomView().findViewById(R.id.cb_op5)).setChecked(true);
        // With one option checked, the report goes through and a success toast appears.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> "Report submitted successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // A second report for the same partner is refused with the already-sent text.
        activity.findViewById(R.id.btn_report).performClick();
        assertEquals(activity.getString(R.string.txt_already_sent), ShadowToast.getTextOfLatestToast());
    }

    private void answerRateUs(int button) {
        // Looked up by the empty tag, which the test's own show calls also use.
        AlertDialog dialog = (AlertDialog) ((RateUsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("")).getDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateUsFollowsALongConversationAndStoresTheChoice() throws Exception {
        connect();
        pair();
        // Sends 81 messages, numbered 0 through 80, then presses Next; the rate dialog is expected
        // to follow a conversation this long.
        for (int i = 0; i <= 80; i++) {
            sendText("message " + i);
        }
        activity.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerRateUs(DialogInterface.BUTTON_NEGATIVE);
        // Later raises the stored count from 0 to 1.
        assertEquals(1, RanClass.mSharedPreference.getNoThanksDisplayCount());

        RateUsFragment.newInstance("", false).show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        answerRateUs(DialogInterface.BUTTON_POSITIVE);
        assertTrue(RanClass.mSharedPreference.isRateFinished());
        // Rate now sets the finished flag and starts the market: URI for this package.
        assertEquals("market://details?id=welrazo.ranchat", shadowOf(activity).getNextStartedActivity().getDataString());

        RateUsFragment.newInstance("", false).show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        answerRateUs(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(RanClass.mSharedPreference.getRateNever());
    }

    private static int adsShown() {
        // Each interstitial that is shown is counted through a log line tagged InterstitialAd.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void longConversationShowsAnInterstitialOnceLoaded() throws Exception {
        connect();
        Stranger stranger = pair();
        // Nineteen sent messages make the conversation long enough; the ad is held while paused
        // and shown on resume.
        for (int i = 0; i < 19; i++) {
            sendText("message " + i);
        }
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adsShown());
        controller.resume();
        assertEquals(1, adsShown());

        for (int i = 0; i < 19; i++) {
            // Nineteen received messages reach the threshold again for a second ad.
            stranger.socket.emit("chat message", new JSONObject().put("id", "a" + i).put("type", 0).put("text", "a"));
        }
        await(() -> adsShown() == 2);
    }

    @Test
    public void sixthStrangerShowsAnInterstitial() throws Exception {
        connect();
        // Five pairings, each ended by Next, show no ad; one interstitial then follows as the
        // screen moves on toward a sixth stranger.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, adsShown());
            pair();
            activity.findViewById(R.id.btn_next).performClick();
        }
        await(() -> adsShown() == 1);
    }

    @Test
    public void unauthorizedClearsTheTokenAndCloses() {
        // A token the server does not know leads to the token being cleared, a retry toast and the
        // screen finishing.
        RanClass.mSharedPreference.setAuthToken("unknown-token");
        openChatScreen();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(101, STORAGE, new int[]{0, 0});
        await(activity::isFinishing);
        assertNull(RanClass.mSharedPreference.getAuthToken());
        assertEquals("Please try once again!", ShadowToast.getTextOfLatestToast());
        Socket socket = ReflectionHelpers.getField(activity, "socket");
        // Destroying the screen must disconnect its socket.
        controller.destroy();
        await(() -> !socket.connected());
    }

    @Test
    public void backOnTheStartScreenDisconnectsAndCloses() {
        connect();
        Socket socket = ReflectionHelpers.getField(activity, "socket");
        // Back on the start screen finishes at once, without a dialog, and the connection is
        // dropped.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        await(() -> !socket.connected());
    }
}
