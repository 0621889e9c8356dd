/*
 * Dialog asking the user to rate the app, whose three buttons record the answer in the preferences
 * held by RanClass. Rate now sets the finished flag and opens the store page. Never sets the never
 * flag. Later increments a stored counter. The text and whether the dialog can be dismissed
 * without a choice both come from the arguments.
 */
package welrazo.ranchat.view.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import welrazo.ranchat.RanClass;
import welrazo.ranchat.util.Utils;

public class RateUsFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message", ARG_CANCELABLE = "cancelable";

    public static RateUsFragment newInstance(String message, boolean cancelable) {
        RateUsFragment fragment = new RateUsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = requireArguments().getString(ARG_MESSAGE);
        // setCancelable on the DialogFragment governs back presses and outside taps; false forces
        // a choice among the three buttons.
        setCancelable(requireArguments().getBoolean(ARG_CANCELABLE));
        return new AlertDialog.Builder(requireContext())
                .setMessage(message == null || message.isEmpty() ? "Enjoying the chat? Please rate us!" : message)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before leaving for the store, so it is kept even if
                        // openStorePage throws because no store or browser activity exists.
                        RanClass.mSharedPreference.setRateFinished(true);
                        Utils.openStorePage(requireContext());
                    }
                })
                .setNeutralButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RanClass.mSharedPreference.setRateNever(true);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read-modify-write of the stored count, so one Later on a fresh store
                        // leaves 1.
                        RanClass.mSharedPreference.setNoThanksDisplayCount(
                                RanClass.mSharedPreference.getNoThanksDisplayCount() + 1);
                    }
                })
                .create();
    }
}
