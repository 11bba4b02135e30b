/*
 * An Action that narrows a touch's possible receivers to the views matching at least one of its
 * predicates. It then appends the prey so the prey receives the event alongside them.
 */
package se.synenia.media.reader.touch_dispatcher;

import android.view.View;

import com.google.android.gms.common.util.Predicate;

import java.util.ArrayList;
import java.util.List;

public class AcceptTogetherWithPredicates implements Action {
    private Predicate<View>[] predicates;
    private List<View> toRemove = new ArrayList<>();

    public AcceptTogetherWithPredicates(Predicate<View>... predicates) {
        this.predicates = predicates;
    }

    /**
     * With an empty predicate array this returns false for every view, so perform drops all
     * existing receivers.
     */
    private boolean allowed(View view) {
        for (Predicate<View> predicate : predicates) {
            if (predicate.apply(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void perform(View prey, List<View> possibleReceivers) {
        // toRemove is shared across calls, so it is cleared first; otherwise views collected by an
        // earlier call would be removed as well.
        toRemove.clear();
        for (View receiver : possibleReceivers) {
            if (!allowed(receiver)) {
                toRemove.add(receiver);
            }
        }

        possibleReceivers.removeAll(toRemove);
        possibleReceivers.add(prey);
    }
}
