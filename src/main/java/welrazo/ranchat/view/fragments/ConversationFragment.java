/*
 * Shows and sends the messages of one chat. Each time the view is created it is rebuilt from the
 * database. Every sent text or picture is emitted through the activity's SocketHandler, then
 * stored, then drawn. Incoming messages and read receipts arrive off the main thread and are
 * posted to it before they touch the database or views. Each message's TextView is tagged with its
 * id so a later receipt can find it. The host must implement both callback interfaces and must
 * forward activity results to handleActivityResult.
 */
package welrazo.ranchat.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import welrazo.ranchat.R;
import welrazo.ranchat.db.DatabaseHandler;
import welrazo.ranchat.interfaces.SocketHandler;
import welrazo.ranchat.interfaces.UserInteractionHandler;

/**
 * The conversation with the current stranger. Messages are {id, type, text} (type 0) or {id, type, image} with a
 * Base64 JPEG (type 1 picked from the device, type 2 from the camera).
 */
public class ConversationFragment extends Fragment {
    /**
     * These codes are used on the activity's startActivityForResult, so the host must pass
     * matching results on to handleActivityResult.
     */
    public static final int REQUEST_PICK_PICTURE = 301, REQUEST_CAMERA_PICTURE = 302;
    private static final String ARG_LIVE_CAM = "live_cam", ARG_DEVELOPER_MODE = "developer_mode";
    /**
     * MAX_PICTURE_SIZE caps the longer side of a sent picture in pixels; pictures are never scaled
     * up.
     */
    private static final int TYPE_TEXT = 0, MAX_PICTURE_SIZE = 640;
    /**
     * Appended to a message's text once its receipt arrives, both when the message is redrawn from
     * the database and when the receipt arrives live.
     */
    private static final String SEEN = "  seen";

    /**
     * Bound to the main looper; socket callbacks use it to move onto the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreateView runs; while it is null, showMessage and receipt handling skip
     * drawing.
     */
    private LinearLayout mLlMessages;
    private EditText mEtMessage;

    /**
     * Arguments survive recreation; live_cam decides whether the camera button is shown.
     */
    public static ConversationFragment newInstance(boolean liveCamFeatureStatus, boolean isDeveloperMode) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LIVE_CAM, liveCamFeatureStatus);
        args.putBoolean(ARG_DEVELOPER_MODE, isDeveloperMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        mLlMessages = view.findViewById(R.id.ll_messages);
        mEtMessage = view.findViewById(R.id.et_message);
        // requireArguments throws if the fragment was built without newInstance.
        view.findViewById(R.id.btn_camera).setVisibility(requireArguments().getBoolean(ARG_LIVE_CAM) ? View.VISIBLE : View.GONE);

        // A single listener serves all five buttons and dispatches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_send:
                        // Whitespace-only input is dropped and the field is left as it is;
                        // otherwise the field is cleared before the message is sent.
                        String text = mEtMessage.getText().toString().trim();
                        if (!text.isEmpty()) {
                            mEtMessage.setText("");
                            send(TYPE_TEXT, "text", text);
                        }
                        break;
                    case R.id.btn_picture:
                        // Started on the activity rather than the fragment, so the result arrives
                        // at the activity with this raw request code.
                        requireActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                                .setType("image/*"), REQUEST_PICK_PICTURE);
                        break;
                    case R.id.btn_camera:
                        // Without an output URI the camera returns only a small bitmap in the
                        // "data" extra, which handleActivityResult reads.
                        requireActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                                REQUEST_CAMERA_PICTURE);
                        break;
                    case R.id.btn_next:
                        ((UserInteractionHandler) requireActivity()).onUserNext();
                        break;
                    case R.id.btn_report:
                        ((UserInteractionHandler) requireActivity()).onReportUser();
                        break;
                }
            }
        };
        // btn_camera gets the listener even when it is hidden.
        for (int id : new int[]{R.id.btn_send, R.id.btn_picture, R.id.btn_camera, R.id.btn_next, R.id.btn_report}) {
            view.findViewById(id).setOnClickListener(listener);
        }
        mEtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted, so deletions and the clearing after a
                // send emit nothing; setting the text to "hello" emits once.
                if (count > 0) {
                    ((SocketHandler) requireActivity()).sendTyping();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Every stored message is redrawn each time the view is created; try-with-resources closes
        // the cursor.
        try (Cursor cursor = DatabaseHandler.getInstance(requireContext()).getMessages()) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection order in getMessages.
                showMessage(cursor.getString(0), cursor.getInt(1) == 1, cursor.getInt(2), cursor.getString(3),
                        cursor.getInt(4) == 1);
            }
        }
        return view;
    }

    private void send(int type, String key, String content) {
        // The id is made here so the stored row, the view's tag and the partner's later receipt
        // all share it.
        String id = UUID.randomUUID().toString();
        try {
            ((SocketHandler) requireActivity()).sendMessage(new JSONObject().put("id", id).put("type", type)
                    .put(key, content));
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException aborts before anything is emitted, stored or shown.
            return;
        }
        // The message is stored before it is drawn, and its row starts unseen through the column
        // default.
        DatabaseHandler.getInstance(requireContext()).addMessage(id, true, type, content);
        showMessage(id, true, type, content, false);
    }

    private void showMessage(String id, boolean mine, int type, String content, boolean seen) {
        // Before onCreateView there is nowhere to draw; the message is already in the database and
        // appears when the view is built.
        if (mLlMessages == null) {
            return;
        }
        TextView view = new TextView(requireContext());
        // The tag is the key handleEventReceipt uses in findViewWithTag, which matches tags with
        // equals.
        view.setTag(id);
        view.setGravity(mine ? Gravity.END : Gravity.START);
        view.setTextColor(mine ? 0xFF1565C0 : 0xFF212121);
        if (type == TYPE_TEXT) {
            view.setText(content);
        } else {
            // Any type other than 0 is treated as Base64 image data, so types 1 and 2 are drawn
            // the same way.
            byte[] picture = Base64.decode(content, Base64.NO_WRAP);
            // The picture becomes the top compound drawable at its own size, so any text,
            // including a later seen mark, sits below it.
            view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(),
                    BitmapFactory.decodeByteArray(picture, 0, picture.length)), null, null);
        }
        if (seen) {
            view.append(SEEN);
        }
        mLlMessages.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A message of the partner's, arriving off the main thread. */
    public void handleEventMessage(final String json) {
        // getActivity is checked inside the runnable because the fragment may have been detached
        // by the time it runs; the message is then dropped and not stored.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject message = new JSONObject(json);
                    String id = message.getString("id");
                    int type = message.getInt("type");
                    // Type 0 reads the text key and every other type reads the image key; a
                    // missing key throws JSONException, so the message is skipped and no receipt
                    // is sent.
                    String content = message.getString(type == TYPE_TEXT ? "text" : "image");
                    DatabaseHandler.getInstance(requireContext()).addMessage(id, false, type, content);
                    // A repeated id replaces the stored row but still draws another view; the read
                    // receipt goes out only after storing and drawing, even when no view exists
                    // yet.
                    showMessage(id, false, type, content, false);
                    ((SocketHandler) requireActivity()).sendReadReceipt(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The partner has seen the message with this id; arrives off the main thread. */
    public void handleEventReceipt(final String messageId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // setSeen runs first and short-circuits the rest: a receipt for an unknown id or a
                // partner's message changes nothing, while a known id is marked even when no view
                // exists to update.
                if (getActivity() != null && DatabaseHandler.getInstance(requireContext()).setSeen(messageId)
                        && mLlMessages != null) {
                    TextView view = mLlMessages.findViewWithTag(messageId);
                    if (view != null) {
                        view.append(SEEN);
                    }
                }
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        // The request code alone picks the branch; an unknown code or a missing payload leaves
        // bitmap null and nothing is sent.
        if (requestCode == REQUEST_PICK_PICTURE && data.getData() != null) {
            try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData())) {
                // decodeStream returns null for data it cannot decode, which the null check below
                // catches.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAMERA_PICTURE && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap == null) {
            return;
        }
        // The scale keeps the longer side at 640 or less and never goes above 1: 1280x960 gives
        // 0.5 and becomes 640x480, while an 8x8 bitmap keeps scale 1.
        float scale = Math.min(1f, (float) MAX_PICTURE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is kept at least 1 pixel because createScaledBitmap rejects zero; for a 4000x2
        // image the scale is 0.16, the height rounds from 0.32 to 0 and is raised to 1.
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG at quality 80 whatever the source format, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Picked pictures go out as type 1 and camera pictures as type 2; NO_WRAP keeps the Base64
        // on one line, matching the decode in showMessage.
        send(requestCode == REQUEST_PICK_PICTURE ? 1 : 2, "image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    public void handleBackPress() {
        // Back only asks for confirmation: Yes leaves through the host's onUserLeaveChat, and No
        // just closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setMessage("Leave the chat?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UserInteractionHandler) requireActivity()).onUserLeaveChat();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
