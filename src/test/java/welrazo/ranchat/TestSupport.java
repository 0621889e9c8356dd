/*
 * Shared helpers for the Robolectric tests. They reset the database singleton and set the device
 * ANDROID_ID, and they poll a condition while draining the main looper. Stranger is a second chat
 * user: it logs in over HTTP and connects a socket.io client with a key derived by the app's own
 * HMAC. It then authenticates and queues incoming events so tests can assert them in order.
 */
package welrazo.ranchat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import welrazo.ranchat.db.DatabaseHandler;
import welrazo.ranchat.util.Utils;

/** Waits on the main looper, and the second user: a plain socket.io client of the stand-in server. */
public class TestSupport {
    /**
     * Base address for both the login request and the socket connection.
     */
    public static final String SERVER = "https://chat-server.example:4000";

    public static void setUpDevice(String androidId) {
        // Clearing the private singleton makes the next getInstance build a helper against the
        // current test's application.
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "sInstance", null);
        // Sets the ANDROID_ID the app reads through Settings.Secure.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * Polls every 20 ms for up to 10 s and drains the main looper before each check, so work the
     * app has posted runs first; a timeout fails the test.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("condition not met in 10 s");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static class Stranger {
        public final Socket socket;
        /**
         * Filled from socket.io callback threads and drained by expect on the test thread; each
         * entry is the event name, a space, then the first argument as a string.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public Stranger(String androidId) throws Exception {
            // Logs in with the ANDROID_ID by form POST and reads the token from the JSON reply; a
            // reply without a token throws JSONException.
            String login = new OkHttpClient().newCall(new Request.Builder().url(SERVER + "/api/auth/login")
                    .post(new FormBody.Builder().add("android_id", androidId).build()).build())
                    .execute().body().string();
            JSONObject auth = new JSONObject().put("token", new JSONObject(login).getString("token"));
            // The auth code is read from a JSON file named by the remote.config.file system
            // property, so the run must set that property.
            String authCode = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("remote.config.file"))))).getString("app_auth_code");
            IO.Options options = new IO.Options();
            // forceNew gives each Stranger its own connection instead of a shared manager for the
            // same server.
            options.forceNew = true;
            // Computed with the app's own Utils.encode from this Stranger's ANDROID_ID.
            options.query = "secret_key=" + Utils.encode(authCode, androidId);
            socket = IO.socket(SERVER, options);
            for (String event : new String[]{"state", "chat message", "receipt", "typing"}) {
                // Only the first argument is kept, and the lambda captures each event name, so
                // entries look like "receipt s1".
                socket.on(event, args -> events.add(event + " " + args[0]));
            }
            // The login token is emitted with authenticate on every connect, reconnects included.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authenticate", auth));
            socket.connect();
            // The first queued event must be a state event that mentions connected.
            assertTrue(expect("state").contains("connected"));
        }

        /** The payload of the next event, which must be the one named, while the app's main looper runs. */
        public String expect(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // The app's main looper is drained between polls so the app's replies to earlier
                // events can go out.
                shadowOf(Looper.getMainLooper()).idle();
                String event = events.poll(20, TimeUnit.MILLISECONDS);
                if (event != null) {
                    // Events are strictly ordered: an unexpected earlier event fails the test
                    // instead of being skipped, so a queued "typing 1" fails expect("chat
                    // message").
                    if (!event.startsWith(name + " ")) fail("expected " + name + " but got " + event);
                    return event.substring(name.length() + 1);
                }
            }
            fail("no event " + name);
            // Never reached because fail throws; Java still requires a return here.
            return null;
        }
    }
}
