/*
 * Callback the hosting activity implements so fragments can emit chat messages, read receipts and
 * typing signals over its socket.
 */
package welrazo.ranchat.interfaces;

import org.json.JSONObject;

public interface SocketHandler {
    void sendMessage(JSONObject jsonObject);

    void sendReadReceipt(String messageId);

    void sendTyping();
}
