/*
 * Dialog where the user writes feedback. On send it reads the device's ANDROID_ID and the trimmed
 * text, closes itself, and posts both as a form to a fixed feedback endpoint from a background
 * AsyncTask. When the request finishes, the task shows a success or failure toast through the
 * application context.
 */
package welrazo.ranchat.view.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import welrazo.ranchat.R;

public class SendFeedbackFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1", ARG_PARAM2 = "param2";
    private static final String FEEDBACK_URL = "https://service.example:4000/api/feedback/add";

    public static SendFeedbackFragment newInstance(String param1, String param2) {
        SendFeedbackFragment fragment = new SendFeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        final EditText etFeedback = view.findViewById(R.id.et_feedback);
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = etFeedback.getText().toString().trim();
                // Empty or whitespace-only feedback only shows a toast, and the dialog stays open.
                if (feedback.isEmpty()) {
                    Toast.makeText(getContext(), "Please write your feedback first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // String.valueOf turns a null ANDROID_ID into the text "null", so the form field
                // always receives a non-null value.
                String androidId = Settings.Secure.getString(requireContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The application context is passed because the task outlives this dialog, which
                // is dismissed straight away; the closing toast still has a context.
                new FeedbackTask(requireContext().getApplicationContext()).execute(String.valueOf(androidId), feedback);
                dismiss();
            }
        });
        return view;
    }

    /**
     * Static, so it holds no reference to the fragment; params arrive as androidId followed by
     * feedback.
     */
    private static class FeedbackTask extends AsyncTask<String, Void, Boolean> {
        private final Context mContext;

        FeedbackTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A new client is built for every send, with 60-second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(FEEDBACK_URL)
                    .post(new FormBody.Builder().add("android_id", params[0]).add("feedback", params[1]).build())
                    .build();
            // try-with-resources closes the response; a status outside 200 to 299 counts as
            // failure, just as an IOException does.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread after doInBackground, and the toast shows even though the
            // dialog is already gone.
            Toast.makeText(mContext, sent ? "Thank you for your feedback!" : "Error in sending feedback",
                    Toast.LENGTH_LONG).show();
        }
    }
}
