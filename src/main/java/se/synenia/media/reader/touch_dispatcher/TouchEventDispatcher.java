package se.synenia.media.reader.touch_dispatcher;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.thread.Dispatch;

/**
 * Passes the MotionEvents received by a top view on to those of its descendants that lie under
 * the touch down point, so that views which would not get them through the normal Android event
 * propagation can still react to them.
 * <br/>
 * On touch down the view tree below the view passed to
 * {@link TouchEventDispatcher#onTouchEvent(View, MotionEvent)} is traversed. Views that handle the
 * event or have click listeners are offered to the receiverFilter, which decides whether they
 * become touch receivers. Subsequent MotionEvents are sent to the touch receivers.
 * A Runnable is used to detect a long press, provided the motion does not exceed the touch slop.
 * One callback must be provided:
 * <ul>
 *     <li>receiverFilter - to decide the eligibility of touch receivers</li>
 * </ul>
 */
public class TouchEventDispatcher {

    /**
     * Callback that decides, for each view under the touch-down point, whether it joins the touch
     * receivers; it may add the view, skip it, or change the list.
     */
    public interface ReceiverFilter {
        /**
         * Given a view, decide whether or not it should become a touch receiver and, if so, add
         * it to the provided list.
         * @param view the view
         * @param list the current touch receivers
         */
        void add(View view, List<View> list);
    }

    /**
     * Registered per view with addClickListener; takes the place of performClick for that view
     * when a tap ends inside it.
     */
    public interface OnClickListener {
        /**
         * x and y are relative to the view's top-left corner on screen.
         */
        void onPointerUp(View view, float x, float y);

        void onScreenPointerDown();
    }

    /**
     * Called by traverseViewTree for every visible view under the pointer except the root; x and y
     * are relative to that view's top-left corner on screen.
     */
    public interface OnViewCallback {
        void onView(MotionEvent event, View rootView, float x, float y);
    }

    /**
     * Optional listener for when a view is removed from a list.
     * @param <T> the item type
     */
    public interface ListItemRemovedListener<T> {
        void onItemRemoved(T item);
    }

    /**
     * Encapsulates a list that provides specific callbacks when items on it are removed.
     * @param <T> the item type
     */
    public static class ObservableList<T> extends ArrayList<T> {

        public final ListItemRemovedListener<T> listener;
        public final Class<T> clazz;

        /**
         * When listener is null the list acts as a plain ArrayList.
         */
        public ObservableList(Class<T> clazz, ListItemRemovedListener<T> listener) {
            // clazz is needed for instance-of inspection
            this.clazz = clazz;
            this.listener = listener;
        }

        /**
         * Empties the list without sending ACTION_CANCEL to the items, used at ACTION_UP when the
         * receivers have already seen the real end of the gesture.
         */
        private void clearWithoutNotification() {
            super.clear();
        }

        @Override
        public void clear() {
            if (listener != null) {
                for (T item : this) {
                    listener.onItemRemoved(item);
                }
            }
            super.clear();
        }

        @Override
        public T remove(int index) {
            if (listener != null && index >= 0 && index < size()) {
                T item = get(index);
                if (item != null) {
                    listener.onItemRemoved(item);
                }
            }
            return super.remove(index);
        }

        @Override
        public boolean remove(Object o) {
            // Notified before the removal, so the listener is called even when the object was not
            // in the list.
            if (listener != null && o != null && clazz.isInstance(o)) {
                listener.onItemRemoved(clazz.cast(o));
            }
            return super.remove(o);
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            // Every instance in the argument is reported, whether or not it was in this list, and
            // duplicates in the argument are reported more than once.
            if (listener != null) {
                for (Object o : collection) {
                    if (clazz.isInstance(o)) {
                        listener.onItemRemoved(clazz.cast(o));
                    }
                }
            }
            return super.removeAll(collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            if (listener != null) {
                for (T o : this) {
                    if (!collection.contains(o)) {
                        listener.onItemRemoved(o);
                    }
                }
            }
            return super.retainAll(collection);
        }
    }

    private MotionEvent currentDownEvent;
    private final float touchSlopSq;
    private float touchDownX;
    private float touchDownY;
    private ReceiverFilter receiverFilter;
    private Map<View, OnClickListener> onClickListeners = new HashMap<>();
    /**
     * Any view that leaves this list through the notifying methods gets a cancel built from the
     * last down event, so it can reset its pressed state. The callback reads currentDownEvent, so
     * nothing may be removed before the first ACTION_DOWN.
     */
    private final ObservableList<View> touchReceivers = new ObservableList<>(View.class, new ListItemRemovedListener<View>() {
        @Override
        public void onItemRemoved(View view) {
            MotionEvent clone = MotionEvent.obtain(currentDownEvent);
            clone.setAction(MotionEvent.ACTION_CANCEL);
            dispatchToView(view, clone);
        }
    });
    /**
     * Filled by retainTouchReceivers while dispatching and used afterwards by
     * doRetainTouchReceivers; it stays empty between moves.
     */
    private final List<View> toRetain = new ArrayList<>();
    private final List<View> toRemove = new ArrayList<>();
    private final int[] locationOnScreen = {0, 0};
    private boolean clickPossible = true;
    private boolean inActionMove = false;
    private boolean dispatching = false;
    private boolean retainRequested = false;
    private Matrix tmpMatrix = new Matrix(), inverseMatrix = new Matrix();


    /**
     * Class constructor
     */
    public TouchEventDispatcher(Context context, ReceiverFilter receiverFilter) {
        this.receiverFilter = receiverFilter;
        float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The slop is kept squared so distance checks need no square root; a slop of 8 px gives
        // 64.
        this.touchSlopSq = touchSlop * touchSlop;
    }

    // Fires the long click listeners of the touch receivers once the long press timeout has passed
    private final Runnable longClickJob = new Runnable() {
        // Separate from the outer toRemove so it cannot clash with doRetainTouchReceivers.
        public List<View> toRemove = new ArrayList<>();

        @Override
        public void run() {
            // A move past the slop or a second pointer stops the long press, even if this job was
            // already queued.
            if (!clickPossible) {
                return;
            }
            // Clear ahead of time in case touchReceiver.clear triggers onItemRemoved calls...
            toRemove.clear();
            // perform callbacks
            for (View touchReceiver : touchReceivers) {
                View.OnLongClickListener listener = getOnLongClickListener(touchReceiver);
                if (listener != null) {
                    toRemove.add(touchReceiver);
                    listener.onLongClick(touchReceiver);
                }
            }
            // Views whose long click fired are removed, which sends them ACTION_CANCEL and keeps
            // them out of later moves and the final click.
            touchReceivers.removeAll(toRemove);
        }
    };
    private Runnable currentLongClickJob = null;

    public void addClickListener(View view, OnClickListener listener) {
        onClickListeners.put(view, listener);
    }

    /**
     * In case of no motion and if clickPossible is still true, a click can be performed by the
     * client code.
     *
     * @return true if the current session can result in a click.
     */
    public boolean isClickPossible() {
        return clickPossible;
    }

    /**
     * Pass on call to correct method based on the action of the MotionEvent
     * @param totem the totem
     * @param event the MotionEvent (originally passed to your View.onTouch(...))
     */
    public void onTouchEvent(View totem, MotionEvent event) {
        // Raw screen coordinates are used throughout so that slop checks and hit tests do not
        // depend on the totem's own transform.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                // A copy of the event is stored and used later as the template for the cancels
                // that receivers get when they are dropped.
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(event);

                // first cancel eventual long click job running
                if (currentLongClickJob != null) {
                    Dispatch.removeCallbacks(currentLongClickJob);
                    currentLongClickJob = null;
                }

                // initialize instance variables
                touchDownX = x;
                touchDownY = y;
                // Receivers left over from an earlier gesture are cancelled here through the
                // observable list.
                touchReceivers.clear();
                clickPossible = true;

                // determine touch receiver(s) - typically 0 or 1
                traverseViewTree(event, totem, totem, new OnViewCallback() {
                    @Override
                    public void onView(MotionEvent event, View rootView, float x, float y) {
                        boolean eventForwarded = dispatchToView(rootView, currentDownEvent);
                        if (eventForwarded || hasClickListeners(rootView)) {
                            // disable built-in click event generation
                            rootView.setClickable(false);
                            rootView.setLongClickable(false);
                            // open up for more than one simultaneous touch receiver
                            receiverFilter.add(rootView, touchReceivers);
                        }
                    }
                });

                // Notify interested parties of touch down
                for (View touchReceiver : touchReceivers) {
                    OnClickListener listener = onClickListeners.get(touchReceiver);
                    if (listener == null) {
                        continue;
                    }
                    listener.onScreenPointerDown();
                }

                // start long click job
                currentLongClickJob = longClickJob;
                // If neither a move past the slop nor an up or cancel comes first, the job runs on
                // the main thread after the system long-press timeout.
                Dispatch.after(ViewConfiguration.getLongPressTimeout()).main(currentLongClickJob);

                break;

            case MotionEvent.ACTION_MOVE:
                try {
                    // Marks the window in which retainTouchReceivers may be called; the finally
                    // clears it even if a receiver throws.
                    inActionMove = true;

                    float dx = x - touchDownX;
                    float dy = y - touchDownY;
                    if (dx * dx + dy * dy >= touchSlopSq) {
                        // Cancel long click job
                        if (currentLongClickJob != null) {
                            Dispatch.removeCallbacks(currentLongClickJob);
                            currentLongClickJob = null;
                        }

                        clickPossible = false;
                    }

                    dispatchEventToTouchReceivers(event);
                } finally {
                    inActionMove = false;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger rules out a tap, but the long-press job keeps running and checks
                // clickPossible itself.
                clickPossible = false;
                dispatchEventToTouchReceivers(event);
                break;

            // First, cancel the long click job here too
            case MotionEvent.ACTION_CANCEL:
                if (currentLongClickJob != null) {
                    Dispatch.removeCallbacks(currentLongClickJob);
                    currentLongClickJob = null;
                }
                clickPossible = false;
                dispatchEventToTouchReceivers(event);
                break;

            case MotionEvent.ACTION_UP:
                // First, cancel the long click job here too
                if (currentLongClickJob != null) {
                    Dispatch.removeCallbacks(currentLongClickJob);
                    currentLongClickJob = null;
                }

                dispatchEventToTouchReceivers(event);

                float dx = x - touchDownX;
                float dy = y - touchDownY;
                // A click fires only if the up point is within the slop of the down point and
                // nothing turned clickPossible off.
                if (dx * dx + dy * dy < touchSlopSq && clickPossible) {
                    for (View receiver : touchReceivers) {
                        OnClickListener listener = onClickListeners.get(receiver);
                        if (!receiver.hasOnClickListeners() && listener == null) {
                            continue;
                        }

                        receiver.getLocationOnScreen(locationOnScreen);
                        // The up point must still lie within the receiver's current bounds; a
                        // receiver that moved away from the pointer gets no click.
                        if (isInsideView(receiver, locationOnScreen, event.getRawX(), event.getRawY())) {
                            float pointX = event.getRawX() - locationOnScreen[0];
                            float pointY = event.getRawY() - locationOnScreen[1];

                            // fire click on view
                            if (listener != null) {
                                listener.onPointerUp(receiver, pointX, pointY);
                            } else {
                                receiver.performClick();
                            }
                        }

                    }
                }

                // wipe all touch receivers
                touchReceivers.clearWithoutNotification();

                break;

            default:
                // any other action is passed on to the touch receivers as is
                dispatchEventToTouchReceivers(event);
                break;
        }
    }

    /**
     * Send the event to all current touch receivers
     * @param event
     */
    private void dispatchEventToTouchReceivers(MotionEvent event) {
        try {
            dispatching = true;
            for (View touchReceiver : touchReceivers) {
                dispatchToView(touchReceiver, event);
            }
        } finally {
            // Retain requests are applied only after the loop, so the receiver list is never
            // changed while it is being iterated.
            dispatching = false;
        }
        if (retainRequested) {
            retainRequested = false;
            doRetainTouchReceivers(event);
        }
    }

    private boolean dispatchToView(View view, MotionEvent event) {
        // A copy is made so the coordinate transform does not change the event that other
        // receivers get.
        event = MotionEvent.obtain(event);
        tmpMatrix.reset();
        transformMatrixToLocal(view, tmpMatrix);
        event.transform(tmpMatrix);
        // For a ViewGroup the event goes straight to onTouchEvent and its touch listener instead
        // of dispatchTouchEvent, so its children, which are handled as receivers of their own, do
        // not get it twice.
        if (view instanceof ViewGroup) {
            boolean result = view.onTouchEvent(event);
            View.OnTouchListener listener = getOnTouchListener(view);
            if (listener != null && listener.onTouch(view, event)) {
                result = true;
            }
            return result;
        }
        return view.dispatchTouchEvent(event);
    }

    private void doRetainTouchReceivers(MotionEvent event) {
        toRemove.clear();
        for (View touchReceiver : touchReceivers) {
            // Found before retainAll so the dropped views can first get a cancel made from the
            // current move.
            if (!toRetain.contains(touchReceiver)) {
                toRemove.add(touchReceiver);
            }
        }
        if (!toRemove.isEmpty()) {
            // wipe only those touch receivers that doesn't need to handle event anymore
            event = MotionEvent.obtain(event);
            event.setAction(MotionEvent.ACTION_CANCEL);
            for (View touchReceiver : toRemove) {
                dispatchToView(touchReceiver, event);
            }
        }
        // Make sure we only "retain" valid touch receivers
        touchReceivers.retainAll(toRetain);
        toRetain.clear();
        toRemove.clear(); // we do not need it anymore
    }

    public void removeClickListener(View view) {
        this.onClickListeners.remove(view);
    }

    /**
     * Reads a private listener field of View by reflection; returns null when the field or class
     * is missing, access is denied or no listener is set.
     */
    private <T> T getListener(View view, Class<T> type, String fieldName) {
        try {
            Class viewClass = Class.forName("android.view.View");
            Field listenerInfoField = viewClass.getDeclaredField("mListenerInfo");
            if (listenerInfoField == null) {
                return null;
            }
            listenerInfoField.setAccessible(true);
            Object obj = listenerInfoField.get(view);
            Class listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field listenerField = listenerInfoClass.getDeclaredField(fieldName);
            if (listenerField != null && obj != null) {
                listenerField.setAccessible(true);
                return type.cast(listenerField.get(obj));
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private View.OnLongClickListener getOnLongClickListener(View view) {
        return getListener(view, View.OnLongClickListener.class, "mOnLongClickListener");
    }

    private View.OnTouchListener getOnTouchListener(View view) {
        return getListener(view, View.OnTouchListener.class, "mOnTouchListener");
    }

    private boolean hasClickListeners(View view) {
        return view.hasOnClickListeners() || onClickListeners.containsKey(view);
    }

    private boolean isInsideView(View view, int[] locationOnScreen, float x, float y) {
        int x1 = locationOnScreen[0];
        int y1 = locationOnScreen[1];
        int x2 = x1 + view.getWidth();
        int y2 = y1 + view.getHeight();
        // Left and top edges count as inside, right and bottom do not: a view at x 100 with width
        // 50 covers 100 up to, but not including, 150.
        return x >= x1 && x < x2 && y >= y1 && y < y2;
    }

    /**
     * Walks the visible views under the event's raw position and passes each of them, except the
     * root view, to the callback.
     * @param event the MotionEvent
     * @param rootView the view on which onTouchEvent() was called
     */
    private void traverseViewTree(MotionEvent event, View rootView, View parent, OnViewCallback cb) {
        float x = event.getRawX();
        float y = event.getRawY();
        // A hidden view's whole subtree is skipped, and so is any child outside its parent's
        // bounds, even if the child is drawn outside them.
        if (parent.getVisibility() != View.VISIBLE) {
            return;
        }
        parent.getLocationOnScreen(locationOnScreen);
        if (!isInsideView(parent, locationOnScreen, x, y)) {
            return;
        }
        float pointX = x - locationOnScreen[0];
        float pointY = y - locationOnScreen[1];
        if (parent != rootView) {
            // Parents are reported before their children, so receivers end up in depth-first
            // order, outermost first.
            cb.onView(event, parent, pointX, pointY);
        }
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                traverseViewTree(event, rootView, child, cb);
            }
        }
    }

    /**
     * Builds a screen-to-view matrix, starting from the top of the hierarchy: each ancestor's
     * scroll is added, each view's left and top offset is subtracted, and its transform is undone.
     * The view directly under the root adds no root offset, so the result works with the
     * window-relative event coordinates.
     */
    private void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToLocal(parentView, matrix);
            matrix.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (viewMatrix.isIdentity()) {
            return;
        }
        viewMatrix.invert(inverseMatrix);
        // The inverse is applied because the event has to go from parent space into the view's
        // transformed space.
        matrix.postConcat(inverseMatrix);
    }


    /**
     * Notify this TouchEventDispatcher which views should remain touch receivers; all others get
     * an ACTION_CANCEL event and no further events. This method can only be called in the context
     * of a MotionEvent.ACTION_MOVE event, i.e. inside a TouchListener for the touch totem.
     * @param touchReceivers the touch receivers to retain
     */
    public void retainTouchReceivers(View... touchReceivers) {
        // Only callable from a receiver's handler while an ACTION_MOVE is being dispatched;
        // otherwise the retained set would never be applied.
        if (!inActionMove) {
            throw new IllegalStateException("Calling TouchEventDispatcher.retainTouchReceivers() only allowed during an ACTION_MOVE event.");
        }
        if (!dispatching) {
            throw new IllegalStateException("Calling TouchEventDispatcher.retainTouchReceivers() only allowed during dispatch of an ACTION_MOVE event.");
        }

        // A second call in the same move replaces the first; passing no views drops every
        // receiver.
        toRetain.clear();
        Collections.addAll(toRetain, touchReceivers);
        retainRequested = true;
    }

}
