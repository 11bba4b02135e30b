package se.synenia.media.reader.touch_dispatcher;

import android.view.View;

import java.util.List;

/**
 * What happens to the touch receivers when a view under the touch-down point is offered to them.
 */
public interface Action {
    /**
     * @param prey the view offered
     * @param possibleReceivers the receivers so far, outermost first; the action may change it
     */
    void perform(View prey, List<View> possibleReceivers);
}
