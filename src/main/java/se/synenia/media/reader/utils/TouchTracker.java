/*
 * Tracks the pointers of multi-touch events on a view and reports pointer down, up and move events
 * plus a combined scroll delta to listeners. onTouchEvent is the entry point. updatePointer
 * registers the event's action pointer on first sight, then updates every known pointer in the
 * event with positions offset into root-view coordinates, firing down or up when a pointer's state
 * flips. updateScrollDelta then collects the vectors of newly pressed pointers and combines their
 * largest movements on each axis. That vector list is cleared when no pointer remains down, or by
 * reset.
 */
package se.synenia.media.reader.utils;

import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchTracker {

    /**
     * Per-pointer state; wasDown holds isDown from before the latest update, so callers can detect
     * a transition.
     */
    public static class Pointer {

        public final int id;
        public boolean wasDown = false;
        public boolean isDown = false;
        public MotionTrackingVector vector = new MotionTrackingVector();

        /**
         * The id and start point come from the event's action pointer, offset by xyViewOffset.
         */
        public Pointer(MotionEvent event, float[] xyViewOffset) {
            int pointerIndex = event.getActionIndex();
            id = event.getPointerId(pointerIndex);
            vector.start(
                    xyViewOffset[0] + event.getX(pointerIndex),
                    xyViewOffset[1] + event.getY(pointerIndex)
            );
        }

        @Override
        public String toString() {
            return "ID: "+id+", "+(isDown ? "DOWN":"UP")+", "+vector.toString();
        }

        public void update(MotionEvent event, float[] xyViewOffset) {
            update(event, event.getActionIndex(), xyViewOffset);
        }

        public void update(MotionEvent event, int pointerIndex, float[] xyViewOffset) {
            // An index belonging to another pointer id leaves this pointer untouched.
            if (id != event.getPointerId(pointerIndex)) {
                return;
            }

            vector.update(
                    xyViewOffset[0] + event.getX(pointerIndex),
                    xyViewOffset[1] + event.getY(pointerIndex)
            );

            wasDown = isDown;
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the pointer whose action is reported goes down; the other pointers in a
                    // POINTER_DOWN event are just moved.
                    if (event.getActionIndex() == pointerIndex) {
                        isDown = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getActionIndex() != pointerIndex) {
                        break;
                    }
                    isDown = false;
                    break;
                // A cancel lifts every pointer it reaches, whatever its index.
                case MotionEvent.ACTION_CANCEL:
                    isDown = false;
                    break;
            }
        }
    }

    public interface Listener {
        void onPointerDown(TouchTracker tracker, int id);
        void onPointerUp(TouchTracker tracker, int id);
        void onPointerMove(TouchTracker tracker, int id);
        void onScrollDeltaChanged(TouchTracker tracker, ViewUtils.Point delta);
    }

    private static final String TAG = TouchTracker.class.getSimpleName();

    private final View view;
    /**
     * Keyed by pointer id. Lifted pointers stay here until reset, and a pointer id seen again
     * reuses its entry.
     */
    private final SparseArray<Pointer> pointers = new SparseArray<>();
    /**
     * Vectors of pointers pressed during the current gesture.
     */
    private final List<MotionTrackingVector> scrollDeltaPointers = new ArrayList<>();
    /**
     * A single instance is mutated on every event, passed to listeners and returned by
     * getScrollDelta.
     */
    private final ViewUtils.Point scrollDelta = new ViewUtils.Point();
    /**
     * Scratch offset array, reset to the origin and filled by ViewUtils.toAncestorCoords before
     * each use.
     */
    private final float[] xy = { 0, 0 };
    private String debug = "";

    public TouchTracker(View view) {
        this.view = view;
    }

    /**
     * Returns null for an index outside the event's pointers; otherwise it creates and stores the
     * pointer on its first appearance.
     */
    private Pointer getPointer(MotionEvent event, int pointerIndex) {
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
            return null;
        }

        int id = event.getPointerId(pointerIndex);
        Pointer pointer = pointers.get(id);
        if (pointer == null) {
            xy[0] = 0;
            xy[1] = 0;
            ViewUtils.toAncestorCoords(xy, view.getRootView(), view);
            pointer = new Pointer(event, xy);
            pointers.put(pointer.id, pointer);
        }
        return pointer;
    }

    private void updatePointer(MotionEvent event, Listener... listeners) {
        int pointerIndex = event.getActionIndex();
        Pointer pointer = getPointer(event, pointerIndex);
        if (pointer == null) {
            return;
        }

        xy[0] = 0;
        xy[1] = 0;
        ViewUtils.toAncestorCoords(xy, view.getRootView(), view);

        // Every tracked pointer in the event is updated, so a move event refreshes all of their
        // positions, not only the action pointer's.
        for (int i = 0; i < event.getPointerCount(); i++) {
            pointerIndex = i;
            int id = event.getPointerId(pointerIndex);
            pointer = pointers.get(id);
            if (pointer == null) {
                continue;
            }

            pointer.update(event, pointerIndex, xy);
            // Listeners are called only when the down state changed during this update.
            if (pointer.wasDown != pointer.isDown) {
                if (listeners != null) {
                    int length = listeners.length;
                    if (pointer.isDown) {
                        for (int j = 0; j < length; j++) {
                            listeners[j].onPointerDown(this, pointer.id);
                        }
                    } else {
                        for (int j = 0; j < length; j++) {
                            listeners[j].onPointerUp(this, pointer.id);
                        }
                    }
                }
            }
        }
    }

    private void updateScrollDelta(Listener... listeners) {
        // A pointer whose latest update pressed it adds its vector to the gesture list.
        for (int i = 0; i < pointers.size(); i++) {
            Pointer pointer = pointers.valueAt(i);
            if (pointer.isDown && !pointer.wasDown) {
                scrollDeltaPointers.add(pointer.vector);
            }
        }

        // Keeps the largest positive and most negative movement per axis. For dx values of +10 and
        // -4, x becomes 6; for +10 and +3, it becomes 10.
        double maxPosDeltaX = 0;
        double maxPosDeltaY = 0;
        double maxNegDeltaX = 0;
        double maxNegDeltaY = 0;
        for (MotionTrackingVector pointer : scrollDeltaPointers) {
            double dx = pointer.getDx();
            double dy = pointer.getDy();
            if (dx > 0) {
                if (dx > maxPosDeltaX) {
                    maxPosDeltaX = dx;
                }
            } else if (dx < 0) {
                if (dx < maxNegDeltaX) {
                    maxNegDeltaX = dx;
                }
            }

            if (dy > 0) {
                if (dy > maxPosDeltaY) {
                    maxPosDeltaY = dy;
                }
            } else if (dy < 0) {
                if (dy < maxNegDeltaY) {
                    maxNegDeltaY = dy;
                }
            }
        }

        scrollDelta.x = (maxNegDeltaX + maxPosDeltaX);
        scrollDelta.y = (maxNegDeltaY + maxPosDeltaY);

        if (listeners != null) {
            for (Listener listener : listeners) {
                listener.onScrollDeltaChanged(this, scrollDelta);
            }
        }
    }

    public int countPointersDown() {
        int result = 0;
        for (int i = 0; i < pointers.size(); i++) {
            Pointer pointer = pointers.valueAt(i);
            if (pointer.isDown) {
                result++;
            }
        }
        return result;
    }

    /**
     * Fills result with the vectors of down pointers until it is full. Slots beyond the number of
     * down pointers are left unchanged.
     */
    public void getPointersDown(MotionTrackingVector[] result) {
        int index = 0;
        for (int i = 0; i < pointers.size(); i++) {
            Pointer pointer = pointers.valueAt(i);
            if (pointer.isDown) {
                result[index++] = pointer.vector;
                if (index >= result.length) {
                    return;
                }
            }
        }
    }

    public ViewUtils.Point getScrollDelta() {
        return scrollDelta;
    }

    /**
     * True while at least one tracked pointer is down.
     */
    public boolean isDragging() {
        return countPointersDown() != 0;
    }

    public boolean onTouchEvent(MotionEvent event, Listener... listeners) {
        // Pointers are updated before the scroll delta, so the newly-pressed check sees this
        // event's state; the method always returns true.
        updatePointer(event, listeners);
        updateScrollDelta(listeners);

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (listeners != null) {
                    int actionIndex = event.getActionIndex();
                    // ACTION_MOVE carries no pointer index, so the action index is 0 and the move
                    // is reported only for the event's first pointer.
                    Pointer pointer = getPointer(event, actionIndex);
                    if (pointer == null) {
                        break;
                    }
                    for (Listener listener : listeners) {
                        listener.onPointerMove(this, pointer.id);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture's vectors are kept while any pointer stays down and are cleared once
                // the last one lifts.
                if (!isDragging()) {
                    scrollDeltaPointers.clear();
                }
                break;
        }
        return true;
    }

    /**
     * Drops all pointers and vectors and zeroes the shared scroll delta in place.
     */
    public void reset() {
        pointers.clear();
        scrollDeltaPointers.clear();
        scrollDelta.set(0, 0);
    }
}
