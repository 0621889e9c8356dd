/*
 * Callback the hosting activity implements so fragments can report start, stop, leave, next and
 * report actions, read topics and set the title.
 */
package welrazo.ranchat.interfaces;

import java.util.List;

public interface UserInteractionHandler {
    void onUserStart();

    void onUserLeaveChat();

    void onUserStopSearching();

    List<String> getTopics();

    void onUserNext();

    void onReportUser();

    void updateTitle(String title);
}
