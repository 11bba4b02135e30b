package se.synenia.media.reader.touch_dispatcher;

import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The common actions.
 */
public enum StandardAction {
    /**
     * The view becomes a receiver along with those before it.
     */
    ACCEPT((prey, possibleReceivers) -> possibleReceivers.add(prey)),
    /**
     * The view becomes a receiver and its ancestors stop being receivers.
     */
    STEAL_FROM_PARENTS(StandardAction::stealFromParents);

    public final Action action;

    StandardAction(Action action) {
        this.action = action;
    }

    private static void stealFromParents(View prey, List<View> possibleReceivers) {
        List<View> parents = new ArrayList<>();
        for (ViewParent parent = prey.getParent(); parent != null; parent = parent.getParent()) {
            // Collects only ancestors already in the list. Parents that are not views, such as the
            // view root, are skipped.
            if (parent instanceof View && possibleReceivers.contains(parent)) {
                parents.add((View) parent);
            }
        }
        // Removes the ancestors after the walk, then appends the prey last, so it is the innermost
        // receiver.
        possibleReceivers.removeAll(parents);
        possibleReceivers.add(prey);
    }
}
