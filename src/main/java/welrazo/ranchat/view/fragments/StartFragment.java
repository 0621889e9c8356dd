/*
 * Keeps a searching flag that the host reads through isSearching and clears through
 * handleBackPress. The flag starts true only when there is no mode argument, and the Start button
 * sets it after notifying the host through onUserStart. Showing the searching state replaces the
 * message with a wait text and hides the button.
 */
package welrazo.ranchat.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import welrazo.ranchat.R;
import welrazo.ranchat.interfaces.UserInteractionHandler;

/**
 * Without arguments it shows that the app is connecting or searching; "start" offers the first search, "again" a
 * new one, saying the stranger left when the reason is "left".
 */
public class StartFragment extends Fragment {
    private static final String ARG_MODE = "mode", ARG_REASON = "reason";

    /**
     * Not saved in the instance state; after recreation it is computed again from the arguments.
     */
    private boolean searching;
    private TextView mTvMessage;
    private Button mBtnStart;

    /**
     * A public no-argument constructor lets the framework recreate the fragment and restore its
     * arguments.
     */
    public StartFragment() {
    }

    public static StartFragment newInstance(String mode, String reason) {
        StartFragment fragment = new StartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        args.putString(ARG_REASON, reason);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        mTvMessage = view.findViewById(R.id.tv_message);
        mBtnStart = view.findViewById(R.id.btn_start);
        // A missing argument bundle and a null mode both count as searching.
        String mode = getArguments() == null ? null : getArguments().getString(ARG_MODE);
        searching = mode == null;
        if ("again".equals(mode)) {
            // Any reason other than "left", including null, reads as the user having left.
            mTvMessage.setText("left".equals(getArguments().getString(ARG_REASON))
                    ? "The stranger left the chat." : "You left the chat.");
            mBtnStart.setText("Start again");
        } else {
            // "start" and any unknown mode both land here.
            mTvMessage.setText("Meet a random stranger.");
            mBtnStart.setText("Start");
        }
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserInteractionHandler) requireActivity()).onUserStart();
                // The host is told first, then the flag and UI change, and hiding the button
                // prevents a second press.
                searching = true;
                showSearching();
            }
        });
        if (searching) {
            showSearching();
        }
        return view;
    }

    private void showSearching() {
        mTvMessage.setText("Please wait...");
        mBtnStart.setVisibility(View.GONE);
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Only clears the flag and tells the host; the wait text and the hidden button are not reset
     * here.
     */
    public void handleBackPress() {
        searching = false;
        ((UserInteractionHandler) requireActivity()).onUserStopSearching();
    }
}
