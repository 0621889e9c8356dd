/*
 * Finds the launcher activity from the package manager's launch intent, builds it through its
 * lifecycle under Robolectric and drains the main looper. It then walks the window's view tree and
 * prints each visible TextView's class and text. If a dialog is showing, its texts are printed
 * after that.
 */
package welrazo.ranchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not part of the test run: starts the app in its host, RanClass and the manifest's launcher activity under
 * Robolectric, and prints what the launcher screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Drains tasks posted during setup so the views and dialogs they create get printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application " + activity.getApplication().getClass().getName()
                + ", launcher " + type.getName() + ":");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Buttons and EditTexts extend TextView, so their labels and contents print too; only each
        // TextView's own visibility is checked, so one inside a hidden parent still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // The instanceof test is repeated on every pass, so a view that is not a group loops zero
        // times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
