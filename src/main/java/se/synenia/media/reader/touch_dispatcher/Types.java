/*
 * A predicate that accepts a view when it is an instance of any given class; an empty class list
 * accepts nothing.
 */
package se.synenia.media.reader.touch_dispatcher;

import android.view.View;

import com.google.android.gms.common.util.Predicate;

public class Types implements Predicate<View> {

    private final Class[] types;

    public Types(Class... types) {
        this.types = types;
    }

    @Override
    public boolean apply(View input) {
        for (Class type : types) {
            // isInstance also accepts subclasses and returns false for null input.
            if (type.isInstance(input)) {
                return true;
            }
        }
        return false;
    }
}
