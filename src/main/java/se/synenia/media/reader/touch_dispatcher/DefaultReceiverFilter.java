/*
 * For each prey view handed to add, decides which Action edits the shared list of possible
 * receivers. It can also stop all later edits once an intercepting view has been seen. Actions are
 * looked up first by the view's id, then by the first registered type the view is an instance of,
 * then by the default chosen at construction. The registration methods fill these tables and add
 * reads them. The intercepting flag persists across calls and is reset only when add receives an
 * empty receiver list.
 */
package se.synenia.media.reader.touch_dispatcher;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.common.util.Predicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultReceiverFilter implements TouchEventDispatcher.ReceiverFilter {
    private final Action defaultAction;
    private final SparseArray<Action> idBasedActions = new SparseArray<>();
    private final List<Pair<Class, Action>> typeBasedActions = new ArrayList<>();
    private final Set<Integer> interceptingIds = new HashSet<>();
    private final Set<Class> interceptingTypes = new HashSet<>();
    private boolean intercepting = false;

    public DefaultReceiverFilter(StandardAction defaultActionType) {
        this.defaultAction = defaultActionType.action;
    }

    /**
     * Types are checked in registration order with isInstance, so subclasses match and the first
     * match wins. For example, with TextView then View registered, a Button gets the TextView
     * action.
     */
    private Action findActionForView(View prey) {
        for (Pair<Class, Action> typeActionPair : typeBasedActions) {
            if (typeActionPair.first.isInstance(prey)) {
                return typeActionPair.second;
            }
        }

        // No type based action was found
        return null;
    }

    public void acceptTogetherWith(int id, Predicate<View>... filters) {
        Action action = new AcceptTogetherWithPredicates(filters);
        actionForIds(action, id);
    }

    public void acceptTogetherWith(Class type, Predicate<View>... filters) {
        Action action = new AcceptTogetherWithPredicates(filters);
        actionForTypes(action, type);
    }

    public void actionForIds(Action action, int... ids) {
        for (int id : ids) {
            // SparseArray.put replaces, so registering an id again keeps only the latest action.
            idBasedActions.put(id, action);
        }
    }

    public void actionForIds(StandardAction action, int... ids) {
        for (int id : ids) {
            idBasedActions.put(id, action.action);
        }
    }

    public void actionForTypes(Action action, Class... types) {
        for (Class type : types) {
            // Types are appended, not replaced, so a repeated type keeps its first action, because
            // findActionForView stops at the first match.
            typeBasedActions.add(new Pair<Class, Action>(type, action));
        }
    }

    public void actionForTypes(StandardAction action, Class... types) {
        for (Class type : types) {
            typeBasedActions.add(new Pair<Class, Action>(type, action.action));
        }
    }

    @Override
    public void add(View prey, List<View> possibleReceivers) {
        // An empty receiver list is taken as a fresh start: interception left over from earlier
        // calls is cleared before the check below.
        if (possibleReceivers.isEmpty()) {
            intercepting = false;
        }

        // While intercepting, later preys are ignored and the list is left as it is.
        if (intercepting) {
            return;
        }

        Action action = idBasedActions.get(prey.getId());
        if (action == null) {
            action = findActionForView(prey);
        }

        if (action == null) {
            action = defaultAction;
        }

        // Covers the case where no id or type action matched and the default is also null; the
        // list is then left untouched for this prey.
        if (action != null) {
            action.perform(prey, possibleReceivers);
        }

        // This is checked after the action runs, so the intercepting view's own action still
        // applies. The type test uses the exact class, so unlike actionForTypes, subclasses do not
        // intercept.
        if (interceptingIds.contains(prey.getId()) || interceptingTypes.contains(prey.getClass())) {
            intercepting = true;
        }
    }

    public void setInterceptingIds(int... ids) {
        for (int id : ids) {
            interceptingIds.add(id);
        }
    }

    public void setInterceptingTypes(Class... types) {
        for (Class type : types) {
            interceptingTypes.add(type);
        }
    }
}
