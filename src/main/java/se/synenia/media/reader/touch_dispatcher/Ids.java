/*
 * A view predicate that matches when the view's id is one of the ids given at construction;
 * duplicate ids collapse in the set.
 */
package se.synenia.media.reader.touch_dispatcher;

import android.view.View;

import com.google.android.gms.common.util.Predicate;

import java.util.HashSet;
import java.util.Set;

public class Ids implements Predicate<View> {
    private final Set<Integer> ids = new HashSet<>();

    public Ids(int... ids) {
        for (int id : ids) {
            this.ids.add(id);
        }
    }

    @Override
    public boolean apply(View prey) {
        return ids.contains(prey.getId());
    }
}
